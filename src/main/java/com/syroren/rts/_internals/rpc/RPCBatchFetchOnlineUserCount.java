/*
 * Fetches online user counts for a batch of rooms that all belong to one region, and hands back a
 * map from RoomId to count. requestObj sends the app id and the room id strings to
 * "BatchGetChannelUserCount" on that region's "channel_service_query" service. handleSuccess turns
 * the reply's string-to-Uint32 map into RoomId keys built with the same region. Failures are
 * logged before being forwarded to the completion.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.yyp.YYPRPC;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.RoomServiceImpl;
import com.syroren.rts._internals.proto.RTSProto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RPCBatchFetchOnlineUserCount extends YYPRPC<RTSProto.PCS_BatchOnlineUserCountRes> {

    private final Set<String> roomIds;
    private final RichCompletionArg<Map<RoomId, Integer>> completion;
    /**
     * A single region serves the whole batch: it picks the service name and is stamped onto every
     * RoomId in the result, so rooms from different regions need separate instances.
     */
    private String region;

    public RPCBatchFetchOnlineUserCount(Set<String> roomIds, String region, RichCompletionArg<Map<RoomId, Integer>> completion) {
        this.roomIds = roomIds;
        this.region = region;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_query", region);
    }

    @Override
    public String getFunctionName() {
        return "BatchGetChannelUserCount";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_BatchOnlineUserCountReq r = new RTSProto.PCS_BatchOnlineUserCountReq();
        r.appId = Uint32.toUInt(HMRContext.appId);
        r.roomIds = roomIds;
        return r;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_BatchOnlineUserCountRes res) {
        Map<RoomId, Integer> ret = new HashMap<>();
        // An empty reply gives an empty map, not null, and a room the server leaves out is simply
        // missing from the result.
        if(res.roomIdCount.size() > 0){
            for (Map.Entry<String, Uint32> entry : res.roomIdCount.entrySet()) {
                // Example: reply entry "r1" to 5 with region "eu" becomes RoomId("r1", "eu")
                // mapped to Integer 5.
                ret.put(new RoomId(entry.getKey(), region), entry.getValue().intValue());
            }
        }
        CompletionUtils.dispatchSuccess(completion, ret);
    }

    @Override
    public void handleError(@NonNull com.syroren.Error error) {
        // The error is logged with this class and method tag, then passed to the completion
        // unchanged.
        Log.e("RPCBatchFetchOnlineUserCount", Trace.method("handleError").info("error", error));
        CompletionUtils.dispatchFailure(completion, error);
    }

}
