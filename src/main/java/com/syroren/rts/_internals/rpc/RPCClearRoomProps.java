/*
 * Asks the room service to delete every property of one room, and reports only success or failure
 * to a RichCompletion. The request goes to "DeleteAllChannelProps" on the region's
 * "channel_service_auther" service. It carries the app id, the room id and the current user's uid,
 * so no key list is needed. Both outcomes are forwarded through CompletionUtils, and the response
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

public class RPCClearRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceDeleteAllChannelPropsRes> {

    private RoomId roomId;
    private RichCompletion completion;

    public RPCClearRoomProps(RoomId roomId, RichCompletion completion) {
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "DeleteAllChannelProps";
    }

    @Override
    public String getServiceName() {
        // This is the same service name the add, update and delete room-property calls resolve,
        // keyed by the room's region.
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceDeleteAllChannelPropsReq req = new RTSProto.PCS_ChannelServiceDeleteAllChannelPropsReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        // The acting user is always the one returned by HMR.getMe() at the moment the packet is
        // built, not at construction time.
        req.uid = Uint64.toUInt(HMR.getMe());
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceDeleteAllChannelPropsRes res) {
        // No data from the response reaches the caller; only the fact of success is reported.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
