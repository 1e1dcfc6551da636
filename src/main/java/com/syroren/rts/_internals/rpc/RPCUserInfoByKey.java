/*
 * Reads selected properties of one user in a room over the YYP channel. The constructor keeps the
 * room, the user id, a set of wanted keys and a completion. requestObj turns these into a
 * GetUserInfoByKey request with the app id, and the handlers pass the reply's extendProps map or
 * the error to the completion.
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
import java.util.Set;

public class RPCUserInfoByKey extends YYPRPC<RTSProto.PCS_ChannelServiceUserInfoByKeyRes> {
    private RoomId roomId;
    private long userId;
    /**
     * The wanted keys. Because this is a set, a key the caller names twice is sent only once.
     */
    private Set<String> props;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCUserInfoByKey(RoomId roomId, long userId, Set<String> props, RichCompletionArg<Map<String, String>> completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.props = props;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        // Uses the same query service key and region pairing as the full user-info read.
        return RoomServiceImpl.getServiceName("channel_service_query", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "GetUserInfoByKey";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceUserInfoByKeyReq req = new RTSProto.PCS_ChannelServiceUserInfoByKeyReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(userId);
        // A null set leaves keys as the request object starts it, rather than sending an empty
        // set.
        if (this.props != null) {
            req.keys = props;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceUserInfoByKeyRes result) {
        // The result is the reply's map as received; this class does not filter it again by the
        // requested keys.
        CompletionUtils.dispatchSuccess(completion, result.extendProps);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
