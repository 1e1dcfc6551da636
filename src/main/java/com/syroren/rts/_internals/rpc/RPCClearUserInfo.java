/*
 * Asks the room service to delete every info entry stored for one user in one room, and reports
 * only success or failure to a RichCompletion. The constructor stores the room, the target user id
 * and the completion, and requestObj reads them when it builds the "DeleteAllUserInfo" request for
 * the region's "channel_service_auther" service. No key set is sent. The outcome is forwarded
 * unchanged through CompletionUtils.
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

public class RPCClearUserInfo extends YYPRPC<RTSProto.PCS_ChannelServiceDeleteAllUserInfoRes> {

    private RoomId roomId;
    /**
     * The user whose info is cleared, sent as the request uid; it is supplied by the caller rather
     * than read from HMR.getMe().
     */
    private long userId;
    private RichCompletion completion;

    public RPCClearUserInfo(RoomId roomId, long userId, RichCompletion completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "DeleteAllUserInfo";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceDeleteAllUserInfoReq req = new RTSProto.PCS_ChannelServiceDeleteAllUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        // The long id is wrapped in Uint64 for the packet's unsigned field.
        req.uid = Uint64.toUInt(userId);
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceDeleteAllUserInfoRes res) {
        // The response body is ignored; the caller gets only the fact of success.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
