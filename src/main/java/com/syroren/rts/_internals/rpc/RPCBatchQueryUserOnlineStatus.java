/*
 * Checks which users in a set are currently online and hands back a map that has an answer for
 * every requested id. buildHummerRequest copies all ids into the "BatchCheckUserIsOnline" request.
 * The reply lists only online uids, so handleHummerSuccess first marks every requested id false
 * and then flips the listed ones to true. Errors go to the completion, and describeHummerRequest
 * summarises a request by its uid count alone.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren._internals.shared.StringChain;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren.rts._internals.proto.Signal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RPCBatchQueryUserOnlineStatus extends
        IMRPC<Signal.BatchCheckUserIsOnlineRequest, Signal.BatchCheckUserIsOnlineRequest.Builder, Signal.BatchCheckUserIsOnlineResponse> {
    private final Set<Long> userIds;
    private final RichCompletionArg<Map<Long, Boolean>> completion;

    public RPCBatchQueryUserOnlineStatus(@NonNull final Set<Long> userIds, RichCompletionArg<Map<Long, Boolean>> completionArg) {
        this.userIds = userIds;
        this.completion = completionArg;
    }

    @Override
    public void buildHummerRequest(@NonNull Signal.BatchCheckUserIsOnlineRequest.Builder builder) {
        builder.addAllUids(userIds);
    }

    @Override
    public void handleHummerSuccess(@NonNull Signal.BatchCheckUserIsOnlineResponse response) {
        // The capacity equals the request size and the load factor is 1.0, so putting every
        // requested id in never forces a resize.
        Map<Long, Boolean> ret = new HashMap<>(userIds.size(), 1.0f);
        for (Long uid : userIds) {
            // default false
            ret.put(uid, false);
        }
        // Listed ids overwrite the false default, and an id that was not requested is still added
        // as true. Example: request {1, 2, 3} and reply [2] give {1: false, 2: true, 3: false}.
        for (Long uid : response.getOnlineUidsList()) {
            ret.put(uid, true);
        }
        CompletionUtils.dispatchSuccess(completion, ret);
    }

    @Override
    public void handleHummerError(@Nullable Signal.BatchCheckUserIsOnlineResponse response, @NonNull com.syroren.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public String getHummerFunction() {
        return "BatchCheckUserIsOnline";
    }

    @Override
    public String describeHummerRequest(Signal.BatchCheckUserIsOnlineRequest request) {
        // Only the number of uids is given, never the ids themselves.
        return new StringChain().acceptNullElements()
                .add("size", request.getUidsCount()).toString();
    }

}
