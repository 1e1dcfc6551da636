/*
 * Leaves a room over the YYP channel. The constructor keeps the room, optional app extras and a
 * completion. requestObj builds a leave request with the app id, room id and current user, and the
 * handlers report plain success or the error to the completion without reading the reply's
 * content.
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

public final class RPCLeaveRoom extends YYPRPC<RTSProto.PCS_ChannelServiceLeaveRes> {
    private RoomId roomId;
    private Map<String, String> appExtras;
    private RichCompletion completion;

    public RPCLeaveRoom(
            RoomId roomId,
            Map<String, String> appExtras,
            RichCompletion completion
    ) {
        this.roomId = roomId;
        this.appExtras = appExtras;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "LeaveChannelService";
    }

    @Override
    public String getServiceName() {
        // Uses the same "channel_service_auther" key as joining, combined with the room id's
        // region.
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceLeaveReq req = new RTSProto.PCS_ChannelServiceLeaveReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // Unlike the join request, a null appExtras is not replaced with an empty map, so
        // extendProps keeps the value the request object starts with.
        if (appExtras != null) {
            req.extendProps = appExtras;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceLeaveRes result) {
        // The leave reply carries nothing to the caller; only the completion of the call is
        // signalled.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
