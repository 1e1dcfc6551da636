/*
 * Asks the room service to remove the named properties from one room, and reports only success or
 * failure to a RichCompletion. requestObj builds the "DeleteChannelProps" request for the region's
 * "channel_service_auther" service, with the app id, the room id, the current user's uid from
 * HMR.getMe() and the key set. The result is forwarded through CompletionUtils, and the response
 * body is not read.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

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

import java.util.Set;

public class RPCDeleteRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceDeleteChannelPropsRes> {

    private RoomId roomId;
    /**
     * The property names to remove; they may be null, in which case no keys are written into the
     * request.
     */
    private Set<String> keys;
    private RichCompletion completion;

    public RPCDeleteRoomProps(RoomId roomId, Set<String> keys, RichCompletion completion) {
        this.roomId = roomId;
        this.keys = keys;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "DeleteChannelProps";
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceDeleteChannelPropsReq req = new RTSProto.PCS_ChannelServiceDeleteChannelPropsReq();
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
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceDeleteChannelPropsRes res) {
        // Only success is reported; nothing from the response is passed on.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
