package com.garrator.craveplay;

/** Small, conservative transfer rules for preloading. */
final class PreloadPolicy {
    static final int PAGE_TRACKS = 6, QUEUE_TRACKS = 3, MAX_ENTRIES = 128;
    static final int WORKERS = 2;
    /**
     * 64 MiB, 2 MiB and 256 KiB respectively.
     */
    static final long MAX_ITEM_BYTES = 64L << 20, MAX_PREVIEW_BYTES = 2L << 20, HEAD_BYTES = 256L << 10;

    private PreloadPolicy() {}

    /** Short previews must be stored in full; longer tracks only need the safe startup head. */
    static long prefixBytes(long fullBytes, double duration, boolean fullReportedDuration) {
        if (fullBytes > 0 && duration > 0 && duration <= 30) return fullBytes;
        // Scales to the first 30 seconds, so 6,000,000 bytes over 180 s gives 1,000,000. An
        // unknown size with a full duration assumes 960,000 bytes.
        long byDuration = fullReportedDuration && fullBytes > 0 && duration > 0
                ? (long) Math.ceil(fullBytes * Math.min(1.0, 30.0 / duration))
                : (fullReportedDuration ? 320_000L * 3 : HEAD_BYTES);
        // Clamped between 256 KiB and 2 MiB, and never more than the full size.
        long conservative = Math.max(HEAD_BYTES, Math.min(MAX_PREVIEW_BYTES, byDuration));
        return fullBytes > 0 ? Math.min(fullBytes, conservative) : conservative;
    }

    /** Cache a whole track only for queue ranks 1 and 2, never on a limited network or while a track loads. */
    static boolean fullTrack(boolean limited, boolean loading, int rank) {
        // Rank 0, page tracks (rank -1) and ranks above 2 never cache the whole track.
        return !limited && !loading && rank > 0 && rank <= 2;
    }

    static boolean limited(boolean metered, boolean cellular) {
        return metered || cellular;
    }

    static long retryDelay(int failures) {
        // Gives 0 ms up to failure 1, then 1 s, 3 s and 10 s, then 30 s from failure 5 on.
        return failures <= 1 ? 0 : failures == 2 ? 1_000 : failures == 3 ? 3_000 : failures == 4 ? 10_000 : 30_000;
    }
}
