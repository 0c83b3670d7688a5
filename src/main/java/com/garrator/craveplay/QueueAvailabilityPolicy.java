/*
 * Maps a lookup failure to a code that counts as final, and bounds the time allowed for playback
 * to start.
 */
package com.garrator.craveplay;

import java.util.Arrays;

final class QueueAvailabilityPolicy {
    static final int CONFIRMATIONS = 2;

    private QueueAvailabilityPolicy() {
    }

    static String terminalCode(Throwable error) {
        Throwable cause = DownloadFailurePolicy.cause(error);
        if (!(cause instanceof AudioLookupException)) return "";
        String code = ((AudioLookupException) cause).code;
        // Any code outside this fixed set, including a null one, yields an empty string.
        return Arrays.asList("unavailable", "restricted_content", "no_match", "no_results",
                "candidates_rejected", "not_found", "format_unavailable").contains(code) ? code : "";
    }

    static long startupBudget(long startupMs) {
        // Triples the startup time, clamped to 6000..15000: 1500 gives 6000, 3000 gives 9000, 7000
        // gives 15000.
        return Math.max(6000, Math.min(15000, startupMs * 3));
    }
}
