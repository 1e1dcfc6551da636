/*
 * Writes room properties over the YYP channel. The constructor keeps the room, a property map and
 * a completion. requestObj puts the map into a SetChannelProps request sent as the current user
 * with the app id, and the handlers report bare success or the error.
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

public class RPCSetRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceSetChannelPropsRes> {
    private RoomId roomId;
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCSetRoomProps(RoomId roomId, Map<String, String> infoMap, RichCompletion completion) {
        this.roomId = roomId;
        this.infoMap = infoMap;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "SetChannelProps";
    }

    @Override
    public String getServiceName() {
        // Goes to the same "channel_service_auther" key as join and leave, combined with the room
        // id's region.
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceSetChannelPropsReq req = new RTSProto.PCS_ChannelServiceSetChannelPropsReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // A null map leaves extendProps as the request object starts it, instead of being replaced
        // with an empty map as joining does. A non-null map goes in by reference, so edits made to
        // it before requestObj runs are sent.
        if (infoMap != null) {
            req.extendProps = infoMap;
        }

        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceSetChannelPropsRes result) {
        // No properties come back; the reply is not read.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
