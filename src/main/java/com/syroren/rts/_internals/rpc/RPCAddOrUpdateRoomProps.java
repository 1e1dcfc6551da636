/*
 * Asks the room service to add or overwrite string key-value properties on one room, and reports
 * only success or failure to a RichCompletion. The constructor just stores the room, map and
 * completion, and requestObj reads them later. The request targets function
 * "AddOrUpdateChannelProps" on the "channel_service_auther" service of the room's region, and is
 * stamped with the app id from HMRContext and the current user's uid from HMR.getMe(). Both
 * outcomes go to the same completion through CompletionUtils.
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

import java.util.Map;

public class RPCAddOrUpdateRoomProps extends YYPRPC<RTSProto.PCS_ChannelServiceAddOrUpdateChannelPropsRes> {

    private RoomId roomId;
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCAddOrUpdateRoomProps(RoomId roomId, Map<String, String> infoMap, RichCompletion completion){
        this.roomId = roomId;
        this.infoMap = infoMap;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "AddOrUpdateChannelProps";
    }

    @Override
    public String getServiceName() {
        // The region comes from the RoomId, so rooms in different regions resolve to different
        // service names.
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceAddOrUpdateChannelPropsReq req = new RTSProto.PCS_ChannelServiceAddOrUpdateChannelPropsReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        // A null map leaves extendProps as the request object initialised it, instead of writing
        // null into the packet.
        if (infoMap != null) {
            req.extendProps = infoMap;
        }
        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceAddOrUpdateChannelPropsRes res) {
        // The response body is not read; the caller learns only that the call succeeded.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
