/*
 * Reads one user's properties in a room over the YYP channel. requestObj asks for the stored user
 * id in the stored room under the app id. On success the reply's extendProps map goes to the
 * completion; on failure the error does.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.Error;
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

import java.util.Map;

public class RPCUserInfo extends YYPRPC<RTSProto.PCS_ChannelServiceUserInfoRes> {
    private RoomId roomId;
    private long userId;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCUserInfo(RoomId roomId, long userId, RichCompletionArg<Map<String, String>> completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        // Reads go to the "channel_service_query" key rather than the auther key used by join and
        // the write calls, combined with the room id's region.
        return RoomServiceImpl.getServiceName("channel_service_query", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "GetUserInfo";
    }

    @Override
    public Marshallable requestObj() {
        // Unlike the by-key query, no key filter is set, so the request does not narrow which
        // properties are asked for.
        RTSProto.PCS_ChannelServiceUserInfoReq req = new RTSProto.PCS_ChannelServiceUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(userId);
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceUserInfoRes result) {
        // The reply's extendProps map is passed on as it is; this class neither copies it nor
        // checks it for null.
        CompletionUtils.dispatchSuccess(completion, result.extendProps);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
