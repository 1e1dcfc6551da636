/*
 * Fetches the list of user ids in one room and hands them back as longs through a
 * RichCompletionArg. requestObj sends only the app id and room id to "GetUserList" on the region's
 * "channel_service_query" service, with no uid of the caller. handleSuccess converts each Uint64
 * in the reply to a long in reply order, and errors are forwarded unchanged through
 * CompletionUtils.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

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

import java.util.ArrayList;
import java.util.List;

public final class RPCFetchMembers extends YYPRPC<RTSProto.PCS_ChannelServiceUserListRes> {

    private RoomId roomId;
    private RichCompletionArg<List<Long>> completion;

    public RPCFetchMembers(RoomId roomId, RichCompletionArg<List<Long>> completion) {
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        // This uses the query service, not the "channel_service_auther" service that the write and
        // delete calls resolve.
        return RoomServiceImpl.getServiceName("channel_service_query", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "GetUserList";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceUserListReq req = new RTSProto.PCS_ChannelServiceUserListReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceUserListRes res) {
        // A reply with no users gives an empty list, not null.
        List<Long> ret = new ArrayList<>();
        for (Uint64 o : res.users) {
            // Order and duplicates follow the reply exactly; nothing is sorted or deduplicated.
            ret.add(o.longValue());
        }
        CompletionUtils.dispatchSuccess(completion, ret);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
