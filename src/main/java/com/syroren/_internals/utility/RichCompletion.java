package com.syroren._internals.utility;

import com.syroren.HMR;
import com.syroren.model.RequestId;

/**
 * A completion together with the request id it answers. The completion may be null.
 */
public class RichCompletion {
    /**
     * Package-private so CompletionUtils and ServiceProvider read them directly, without getters.
     */
    final RequestId requestId;
    final HMR.Completion completion;

    public RichCompletion(RequestId requestId, HMR.Completion completion) {
        this.requestId = requestId;
        this.completion = completion;
    }
}
