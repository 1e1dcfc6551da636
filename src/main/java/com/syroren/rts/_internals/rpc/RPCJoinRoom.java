/*
 * Joins a room over the YYP channel. The constructor keeps the room, optional extension properties
 * and a completion. requestObj builds a join request from them plus the app id and the current
 * user, and the two handlers hand either the reply's extension properties or the error to that
 * completion.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.yyp.YYPRPC;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.RoomServiceImpl;
import com.syroren.rts._internals.proto.RTSProto;

import java.util.HashMap;
import java.util.Map;

public final class RPCJoinRoom extends YYPRPC<RTSProto.PCS_ChannelServiceJoinRes> {
    private RoomId roomId;
    private Map<String, String> extendProps;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCJoinRoom(
            RoomId roomId,
            Map<String, String> extendProps,
            RichCompletionArg<Map<String, String>> completion
    ) {
        this.roomId = roomId;
        this.extendProps = extendProps;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "JoinChannelService";
    }

    @Override
    public String getServiceName() {
        // The service name is built by RoomServiceImpl from the fixed "channel_service_auther" key
        // and the room id's region, so the room's region decides which service receives the join.
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceJoinReq req = new RTSProto.PCS_ChannelServiceJoinReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // A null map is replaced with an empty HashMap so the request always carries a non-null
        // extendProps. A caller's map is put in by reference, not copied.
        if (extendProps == null) {
            req.extendProps = new HashMap<>();
        } else {
            req.extendProps = extendProps;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceJoinRes result) {
        // Success passes on the server's extendProps from the reply, not the map that was sent in
        // the request.
        CompletionUtils.dispatchSuccess(completion, result.extendProps);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
