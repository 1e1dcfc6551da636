/*
 * Writes a user's properties in a room over the YYP channel. requestObj builds a SetUserInfo
 * request from the stored room, user id and property map, plus the app id. The handlers hand bare
 * success or the error to the completion.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.Error;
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

public class RPCSetUserInfo extends YYPRPC<RTSProto.PCS_ChannelServiceSetUserInfoRes> {
    private RoomId roomId;
    /**
     * The uid sent is this explicit id, not the current user as in join, leave and set-room-props,
     * so the caller chooses whose info is written.
     */
    private long userId;
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCSetUserInfo(RoomId roomId, long userId, Map<String, String> infoMap, RichCompletion completion) {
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
        return "SetUserInfo";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceSetUserInfoReq req = new RTSProto.PCS_ChannelServiceSetUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(userId);
        // A null map is left out, so extendProps keeps the request's starting value.
        if (infoMap != null) {
            req.extendProps = infoMap;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceSetUserInfoRes result) {
        // Nothing from the reply is passed on to the caller.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
