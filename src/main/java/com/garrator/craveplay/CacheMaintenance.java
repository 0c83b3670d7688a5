package com.garrator.craveplay;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Bounds the artwork cache that MainActivity.cacheArtwork fills. */
final class CacheMaintenance {
    /**
     * Thirty days, as for cached lyrics; an image removed earlier is fetched again when shown.
     */
    static final long ARTWORK_MAX_AGE = 30L * 24 * 60 * 60 * 1000;

    /**
     * Oldest first, deletes images past ARTWORK_MAX_AGE, then more until the rest fit maxBytes.
     * Only "<22-character id>.jpg" files are counted or deleted; a missing folder is skipped.
     */
    static void pruneArtwork(File dir, long nowMillis, long maxBytes) {
        File[] files = dir.listFiles((folder, name) -> name.matches("[A-Za-z0-9]{22}\\.jpg"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long bytes = 0;
        for (File file : files) bytes += file.length();
        for (File file : files) {
            // Every file after this one is newer, and together they fit.
            if (nowMillis - file.lastModified() <= ARTWORK_MAX_AGE && bytes <= maxBytes) return;
            bytes -= file.length();
            file.delete();
        }
    }
}
