package com.syroren._internals.utility;

import com.syroren.HMR;
import com.syroren.model.RequestId;

/**
 * A completion with a result, together with the request id it answers. The completion may be
 * null.
 */
public class RichCompletionArg<T> {
    /**
     * Read directly by CompletionUtils, which passes the request id and result to onSuccess.
     */
    final RequestId requestId;
    final HMR.CompletionArg<T> completion;

    public RichCompletionArg(RequestId requestId, HMR.CompletionArg<T> completion) {
        this.requestId = requestId;
        this.completion = completion;
    }
}
