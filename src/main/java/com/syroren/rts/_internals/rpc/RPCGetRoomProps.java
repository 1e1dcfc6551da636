/*
 * Reads the chosen properties of one room and hands back a string map through a RichCompletionArg.
 * The constructor stores the room, the key set and the completion, and requestObj builds the
 * "GetChannelProps" request for the region's "channel_service_sinfo" service. The request carries
 * the app id, the room id, the current user's uid and the keys. The reply's extendProps map is
 * passed straight to the completion, and errors are forwarded unchanged.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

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

import java.util.Map;
import java.util.Set;

public class RPCGetRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceGetChannelPropsRes> {

    private RoomId roomId;
    /**
     * The property names to read; null is allowed and simply leaves the request's key field unset.
     */
    private Set<String> keys;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCGetRoomProps(RoomId roomId, Set<String> keys, RichCompletionArg<Map<String, String>> completion) {
        this.roomId = roomId;
        this.keys = keys;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "GetChannelProps";
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_sinfo", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceGetChannelPropsReq req = new RTSProto.PCS_ChannelServiceGetChannelPropsReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // A null set leaves req.keys as the request object initialised it, instead of assigning
        // null.
        if (keys != null) {
            req.keys = keys;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceGetChannelPropsRes res) {
        // The map returned is whatever the server put in extendProps, so a requested key it did
        // not return is simply absent.
        CompletionUtils.dispatchSuccess(completion, res.extendProps);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
