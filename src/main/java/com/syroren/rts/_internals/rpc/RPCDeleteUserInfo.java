/*
 * Asks the room service to remove the named info entries of one user in one room, and reports only
 * success or failure to a RichCompletion. The constructor stores the room, user id, key set and
 * completion, and requestObj reads them when it builds the "DeleteUserInfo" request for the
 * region's "channel_service_auther" service. The outcome is forwarded unchanged through
 * CompletionUtils.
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

import java.util.Set;

public class RPCDeleteUserInfo extends YYPRPC<RTSProto.PCS_ChannelServiceDeleteUserInfoRes> {

    private RoomId roomId;
    private long userId;
    /**
     * The names of the entries to delete; this field is sent as the request's keys and may be
     * null.
     */
    private Set<String> props;
    private RichCompletion completion;

    public RPCDeleteUserInfo(RoomId roomId, long userId, Set<String> props, RichCompletion completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.props = props;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "DeleteUserInfo";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceDeleteUserInfoReq req = new RTSProto.PCS_ChannelServiceDeleteUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        // The uid is the user passed to the constructor, not the current user, so another member's
        // entries can be addressed.
        req.uid = Uint64.toUInt(userId);
        // When props is null, req.keys keeps its initial value rather than being set to null.
        if (props != null) {
            req.keys = props;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceDeleteUserInfoRes res) {
        // The response is not read; only success is reported.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
