/*
 * Sends one heartbeat for the current user in a room over the YYP channel. requestObj builds an
 * online-user ping from the app id, room id, current user and an optional extension map. The
 * handlers report bare success or the error to the completion. This class sends one ping per
 * request and schedules nothing itself.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.yyp.YYPRPC;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.RoomServiceImpl;
import com.syroren.rts._internals.proto.RTSProto;

import java.util.Map;

public class RPCRoomKeepAlive extends YYPRPC<RTSProto.PCS_ChannelServiceOnlineUserPingRes> {
    private final RichCompletion completion;
    private final RoomId roomId;
    private Map<String, String> extension;

    public RPCRoomKeepAlive(
            RoomId roomId,
            Map<String, String> extension,
            RichCompletion completion
    ){
        this.roomId = roomId;
        this.extension = extension;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "OnlineUserHeartBeat";
    }

    @Override
    public String getServiceName() {
        // Unlike the other room calls, the heartbeat goes to the "channel_service_heartbeat" key,
        // still combined with the room id's region.
        return RoomServiceImpl.getServiceName("channel_service_heartbeat", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceOnlineUserPingReq req = new RTSProto.PCS_ChannelServiceOnlineUserPingReq();

        // The field here is named appId, while the other room requests name it appid.
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // A null extension leaves ext as the request object starts it. A non-null map is attached
        // by reference.
        if(extension != null) {
            req.ext = extension;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceOnlineUserPingRes result) {
        // The ping reply's content is not read.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
