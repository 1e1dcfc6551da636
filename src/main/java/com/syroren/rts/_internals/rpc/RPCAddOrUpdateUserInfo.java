/*
 * Asks the room service to add or overwrite string properties attached to one user inside one
 * room, and reports only success or failure to a RichCompletion. The constructor stores the room,
 * the target user id, the map and the completion; requestObj reads them when the packet is built.
 * The request goes to "AddOrUpdateUserInfo" on the region's "channel_service_auther" service, and
 * its result is forwarded unchanged through CompletionUtils.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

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

public class RPCAddOrUpdateUserInfo extends YYPRPC<RTSProto.PCS_ChannelServiceAddOrUpdateUserInfoRes> {

    private RoomId roomId;
    /**
     * The user whose info is written, sent as the request uid; unlike the room-property calls, the
     * uid does not come from HMR.getMe(), so any user id can be targeted.
     */
    private long userId;
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCAddOrUpdateUserInfo(RoomId roomId, long userId, Map<String, String> infoMap, RichCompletion completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.infoMap = infoMap;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "AddOrUpdateUserInfo";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceAddOrUpdateUserInfoReq req = new RTSProto.PCS_ChannelServiceAddOrUpdateUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(userId);
        // With a null map, extendProps keeps its initial value rather than being set to null.
        if (infoMap != null) {
            req.extendProps = infoMap;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceAddOrUpdateUserInfoRes res) {
        // The response carries nothing the caller receives; only success is dispatched.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
