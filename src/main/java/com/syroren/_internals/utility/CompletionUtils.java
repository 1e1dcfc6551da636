/*
 * Hands the outcome of a RichCompletion to DispatchQueue.main. Each helper returns at once on the
 * calling thread, and the callback runs later on the main queue, in posting order with its other
 * tasks. It receives the request id stored in the RichCompletion, plus the result or the Error.
 */
package com.syroren._internals.utility;

import com.syroren.Error;

/**
 * Runs completions on DispatchQueue.main. A null completion, or one that wraps null, does nothing.
 */
public class CompletionUtils {

    public static void dispatchSuccess(final RichCompletion rich) {
        if (rich == null || rich.completion == null) {
            return;
        }
        // The callback is posted rather than called, so the caller's thread never runs completion
        // code and a completion can't run before the caller returns.
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                rich.completion.onSuccess(rich.requestId);
            }
        });
    }

    public static void dispatchFailure(final RichCompletion rich, final Error error) {
        if (rich == null || rich.completion == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                rich.completion.onFailed(rich.requestId, error);
            }
        });
    }

    /**
     * The Runnable captures result as it is now and delivers it after this method has returned.
     */
    public static <T> void dispatchSuccess(final RichCompletionArg<T> rich, final T result) {
        if (rich == null || rich.completion == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                rich.completion.onSuccess(rich.requestId, result);
            }
        });
    }

    public static <T> void dispatchFailure(final RichCompletionArg<T> rich, final Error error) {
        if (rich == null || rich.completion == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                rich.completion.onFailed(rich.requestId, error);
            }
        });
    }
}
