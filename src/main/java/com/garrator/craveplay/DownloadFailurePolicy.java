package com.garrator.craveplay;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

/** Decides whether a download failure is worth retrying and which message to show. */
final class DownloadFailurePolicy {
    private DownloadFailurePolicy() {}

    static Throwable cause(Throwable error) {
        Throwable result = error;
        for (int i = 0; i < 8 && result.getCause() != null &&
                (result instanceof ExecutionException || result instanceof CompletionException); i++)
            result = result.getCause();
        return result;
    }

    static boolean retryable(Throwable error) {
        error = cause(error);
        return error instanceof AudioLookupException ?
                !java.util.Arrays.asList("unavailable", "restricted_content", "no_match", "no_results",
                        "candidates_rejected", "not_found", "format_unavailable")
                        .contains(((AudioLookupException) error).code) :
                error instanceof IOException || error instanceof TimeoutException ||
                        error instanceof RejectedExecutionException;
    }

    static String message(Throwable error) {
        if (retryable(error)) return "Download interrupted. Tap Retry.";
        return "Could not prepare audio for this song. Tap Retry.";
    }
}
