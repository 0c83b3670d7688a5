/*
 * Counts consecutive failures that made no progress and turns them into a retry delay, or into -1
 * to stop.
 */
package com.garrator.craveplay;

/** Decides whether an update transfer is worth another attempt. */
final class UpdateTransferRetryBudget {
    static final int MAX_ATTEMPTS = 8;
    static final long MAX_INACTIVE_MS = 10 * 60_000L;
    private int stagnant;

    void progressed() {
        stagnant = 0;
    }

    /**
     * Trace: a first failure without progress gives 1000, a second gives 2000 and a third gives
     * -1; any failure whose committed exceeds previous resets the count. Attempt 8 always stops.
     */
    long afterFailure(int attempt, long previous, long committed) {
        stagnant = committed > previous ? 0 : stagnant + 1;
        if (attempt >= MAX_ATTEMPTS || stagnant >= 3) return -1;
        return stagnant <= 1 ? 1_000L : 2_000L;
    }

    /**
     * True only when more than 10 minutes have passed since the last progress.
     */
    static boolean inactive(long now, long lastProgress) {
        return now - lastProgress > MAX_INACTIVE_MS;
    }
}
