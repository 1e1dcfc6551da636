/*
 * Asks whether one user is online through the IMRPC protobuf path. buildHummerRequest puts the
 * stored user id into a CheckUserIsOnline request, and success passes the reply's isOnline flag to
 * the Boolean completion. Both error hooks send the error to that same completion.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.shared.StringChain;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren.rts._internals.proto.Signal;

public class RPCQueryUserState extends IMRPC<Signal.CheckUserIsOnlineRequest, Signal.CheckUserIsOnlineRequest.Builder, Signal.CheckUserIsOnlineResponse> {
    private final Long userId;
    private final RichCompletionArg<Boolean> completion;

    public RPCQueryUserState(
            Long userId,
            RichCompletionArg<Boolean> completion
    ) {
        this.userId = userId;
        this.completion = completion;
    }

    @Override
    public void buildHummerRequest(@NonNull Signal.CheckUserIsOnlineRequest.Builder builder) {
        // Only the uid field is set here; no app id or caller id is added by this class.
        builder.setUid(userId);
    }

    @Override
    public void handleHummerSuccess(@NonNull Signal.CheckUserIsOnlineResponse result) {
        CompletionUtils.dispatchSuccess(completion, result.getIsOnline());
    }

    @Override
    public void handleHummerError(@Nullable Signal.CheckUserIsOnlineResponse result, @NonNull Error error) {
        // Any partial response that comes with an error is ignored; only the error reaches the
        // caller.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public String getHummerFunction() {
        return "CheckUserIsOnline";
    }

    @Override
    public String describeHummerRequest(Signal.CheckUserIsOnlineRequest checkUserIsOnlineRequest) {
        // The description ignores the built request and logs the stored userId instead, with the
        // chain set to accept a null element.
        return new StringChain().acceptNullElements()
                .add("userId", userId)
                .toString();
    }

    @Override
    public void handleError(@NonNull Error error) {
        // Errors from the generic handleError path end the same way as Hummer errors, so the
        // caller cannot tell which path failed.
        CompletionUtils.dispatchFailure(completion, error);
    }
}
