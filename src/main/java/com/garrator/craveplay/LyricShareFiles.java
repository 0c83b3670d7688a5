/*
 * Writes a rendered card as a PNG into a private cache folder and exposes it for sharing. write
 * encodes into a .part file, renames it to its final name, then calls prune so the folder keeps at
 * most 12 cards, 24 MiB and a day of age. uri and intent hand the finished file to other apps
 * through a FileProvider with a read grant.
 */
package com.garrator.craveplay;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

final class LyricShareFiles {

    static final int MAX_FILES = 12;
    static final long MAX_BYTES = 24L * 1024L * 1024L;
    static final long TTL = 24L * 60L * 60L * 1000L;

    static File write(Context context, Bitmap image) throws IOException {
        File dir = new File(context.getCacheDir(), "lyric-shares");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create share folder");
        }
        String name = "lyrics-" + UUID.randomUUID() + ".png";
        File out = new File(dir, name);
        // Encoding goes to a temporary name, so prune and readers never see a half-written PNG
        // under a final card name.
        File part = new File(dir, name + ".part");
        try {
            try (FileOutputStream stream = new FileOutputStream(part)) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("Cannot encode image");
                }
            }
            // An interrupted caller gets InterruptedIOException before the card is published, and
            // the finally block then removes the partial file.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (!part.renameTo(out)) {
                throw new IOException("Cannot finish image");
            }
            prune(dir, out, System.currentTimeMillis());
        } finally {
            // After a successful rename the .part file is gone, so this delete only cleans up
            // failed writes.
            part.delete();
        }
        return out;
    }

    /**
     * Files are visited newest first, with keep counted against the limits up front, so the oldest
     * cards go first once a cap is hit. A card stays only while it is under a day old, fewer than
     * 12 are retained and the running total stays within 24 MiB, so a large card can go while a
     * smaller, older one stays. Names that match neither pattern are never deleted.
     */
    static void prune(File dir, File keep, long now) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long bytes = keep != null && keep.isFile() ? keep.length() : 0;
        int retained = keep != null && keep.isFile() ? 1 : 0;
        for (File file : files) {
            if (!file.isFile() || file.equals(keep)) {
                continue;
            }
            if (file.getName().endsWith(".part")) {
                // unfinished writes are left alone for ten minutes
                if (now - file.lastModified() <= 10 * 60 * 1000L) {
                    continue;
                }
            } else {
                if (!file.getName().matches("lyrics-[a-f0-9-]+\\.png")) {
                    continue;
                }
                if (now - file.lastModified() <= TTL && retained < MAX_FILES
                    && file.length() + bytes <= MAX_BYTES) {
                    retained++;
                    bytes += file.length();
                    continue;
                }
            }
            file.delete();
        }
    }

    static Uri uri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName()
            + ".lyric-shares", file);
    }

    static Intent intent(Context context, File file,
                          LyricShareCard.Snapshot track) {
        Uri image = uri(context, file);
        String text = track.title + " \u2014 " + track.artist;
        // Only ids of exactly 22 letters or digits get a track link appended to the share text.
        if (track.id.matches("[A-Za-z0-9]{22}")) {
            text += "\nhttps://open.spotify.com/track/" + track.id;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, image)
            .putExtra(Intent.EXTRA_TITLE, track.title)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the same uri, so FLAG_GRANT_READ_URI_PERMISSION applies to it as
        // well.
        intent.setClipData(ClipData.newUri(context.getContentResolver(),
            "Lyrics", image));
        return intent;
    }

}
