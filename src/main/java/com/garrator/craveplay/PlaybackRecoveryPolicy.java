/*
 * Counts playback recovery attempts, giving a growing retry delay and clearing the count once
 * playback has run stably.
 */
package com.garrator.craveplay;

final class PlaybackRecoveryPolicy {
    static final long STALL_MS = 5_000;
    static final long STABLE_MS = 30_000;
    private int attempts;
    private long since;
    private long position;

    void reset() { attempts = 0; since = 0; position = 0; }
    /**
     * Always returns true; records when and where recovery happened.
     */
    boolean retry(long now, long at) {
        if (attempts < Integer.MAX_VALUE) attempts++;
        since = now;
        position = at;
        return true;
    }
    long delayMillis() {
        if (attempts <= 1) return 0;
        if (attempts == 2) return 500;
        if (attempts == 3) return 1_000;
        // From the fourth attempt the delay grows by 2 s each, capped at 10 s, e.g. attempt 5
        // waits 4000 ms.
        return Math.min(10_000, (attempts - 3) * 2_000L);
    }
    boolean retryOffline(long now, long at) {
        if (attempts >= 2) return false;
        return retry(now, at);
    }
    void progress(long now, long at, boolean playing) {
        if (attempts > 0 && playing && now - since >= STABLE_MS && at - position >= STABLE_MS) reset();
    }
    int attempts() { return attempts; }
}
