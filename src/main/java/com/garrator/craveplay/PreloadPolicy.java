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

    /** Cache a whole source only for the first two attempts, and never when the source is already limited. */
    static boolean fullTrack(boolean hasPreviewUrl, boolean previewMode, int attempt) {
        // Attempt 0 and attempts above 2 never cache the whole source.
        return !hasPreviewUrl && !previewMode && attempt > 0 && attempt <= 2;
    }

    static boolean limited(boolean hasPreviewUrl, boolean previewMode) {
        return hasPreviewUrl || previewMode;
    }

    static long retryDelay(int attempt) {
        // Gives 0 ms up to attempt 1, then 1 s, 3 s and 10 s, then 30 s from attempt 5 on.
        return attempt <= 1 ? 0 : attempt == 2 ? 1_000 : attempt == 3 ? 3_000 : attempt == 4 ? 10_000 : 30_000;
    }
}
