/*
 * Reads every property of one room and hands the resulting string map to a RichCompletionArg.
 * requestObj builds the "GetAllChannelProps" request for the region's "channel_service_sinfo"
 * service. It carries the app id, the room id and the current user's uid from HMR.getMe(), and no
 * key filter. On success the reply's extendProps map is passed straight to the completion, and
 * errors are forwarded unchanged.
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

public class RPCGetAllRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceGetAllChannelPropsRes> {

    private RoomId roomId;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCGetAllRoomProps(RoomId roomId, RichCompletionArg<Map<String, String>> completion){
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "GetAllChannelProps";
    }

    @Override
    public String getServiceName() {
        // Reads go to "channel_service_sinfo", while the writes and deletes of the same properties
        // go to "channel_service_auther".
        return RoomServiceImpl.getServiceName("channel_service_sinfo", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceGetAllChannelPropsReq req = new RTSProto.PCS_ChannelServiceGetAllChannelPropsReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        // The uid is read from HMR.getMe() when the packet is built, so it reflects the user
        // current at send time.
        req.uid = Uint64.toUInt(HMR.getMe());
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceGetAllChannelPropsRes res) {
        // The map is handed over without any conversion or checks on its contents.
        CompletionUtils.dispatchSuccess(completion, res.extendProps);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
