/*
 * Downloads one media item into a partial file and then moves it onto the complete path, resuming
 * an earlier run when a JSON checkpoint shows the same recording, format and length. Each pass of
 * run asks the factory for a Source and reuses an existing complete file if its checkpoint and
 * first bytes still match. Otherwise it checks any partial file's prefix against the remote bytes,
 * then streams the rest while reporting progress, writing the checkpoint before and after. The
 * cancel flag, the stopped supplier and thread interruption all reach the loop through active,
 * which throws InterruptedIOException.
 */
package com.garrator.craveplay;

import android.util.AtomicFile;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class OfflineTransfer {
    interface Progress { void update(long downloaded, long total) throws Exception; }
    /**
     * The argument is false on the first attempt and true on every retry.
     */
    interface Factory { Source open(boolean retry) throws Exception; }
    /** Source identity and the data source used to fetch the media. */
    static final class Source {
        final String recording, format;
        final android.net.Uri uri; final long length; final DataSource data;
        Source(String recording, String format, android.net.Uri uri, long length, DataSource data) {
            this.recording = recording; this.format = format; this.uri = uri; this.length = length;
            this.data = data;
        }
    }

    /**
     * Attempts 0, 1 and 2 run, so a third IOException is rethrown.
     */
    static final int IMMEDIATE_REPAIRS = 2;
    final File part, complete; final AtomicFile checkpoint;
    final BooleanSupplier stopped; final Progress progress; final Factory factory;
    /**
     * owner is the thread inside run, kept so cancel from another thread can interrupt a blocked
     * read.
     */
    private volatile boolean cancelled; private volatile Thread owner;
    /**
     * bytes counts what part holds so far. length starts as the source's length and may be derived
     * from the opened range when that is not positive.
     */
    long bytes, length;

    OfflineTransfer(File part, File complete, File checkpoint, Factory factory, BooleanSupplier stopped, Progress progress) {
        this.part = part; this.complete = complete; this.checkpoint = new AtomicFile(checkpoint);
        this.factory = factory; this.stopped = stopped; this.progress = progress;
    }

    /**
     * If run is not executing, owner is null and only the flag is set, which makes the next
     * active() call throw.
     */
    void cancel() {
        cancelled = true;
        Thread running = owner;
        if (running != null) running.interrupt();
    }

    private void active() throws InterruptedIOException {
        if (cancelled || stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Download cancelled");
        }
    }

    /**
     * A missing or unparsable checkpoint gives an empty object, which same() rejects because the
     * stored format must equal a non-empty one.
     */
    private org.json.JSONObject saved() {
        try {
            return new org.json.JSONObject(new String(checkpoint.readFully(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new org.json.JSONObject();
        }
    }

    /**
     * AtomicFile leaves either the old or the new checkpoint intact; on a write error the write is
     * abandoned and the error rethrown.
     */
    private void save(Source s, long len, String etag, boolean completed) throws Exception {
        org.json.JSONObject map = new org.json.JSONObject().put("recording", s.recording).put("format", s.format)
                .put("length", len).put("etag", etag).put("complete", completed);
        FileOutputStream out = checkpoint.startWrite();
        try {
            out.write(map.toString().getBytes(StandardCharsets.UTF_8));
            checkpoint.finishWrite(out);
        } catch (Exception e) {
            checkpoint.failWrite(out);
            throw e;
        }
    }

    /**
     * An unknown length (zero or negative) never matches, so such downloads always restart from
     * zero.
     */
    private static boolean same(Source s, org.json.JSONObject map) {
        return !s.format.isEmpty() && s.length > 0
                && s.recording.equals(map.optString("recording"))
                && s.format.equals(map.optString("format"))
                && s.length == map.optLong("length", -1);
    }

    /**
     * Names match case-insensitively; the first value is returned, or "" when the header is
     * absent.
     */
    private static String header(DataSource source, String name) {
        for (Map.Entry<String, List<String>> item : source.getResponseHeaders().entrySet()) {
            if (name.equalsIgnoreCase(item.getKey()) && !item.getValue().isEmpty()) {
                return item.getValue().get(0);
            }
        }
        return "";
    }

    /**
     * Close errors are swallowed so they cannot replace the result or the exception already in
     * flight.
     */
    private static void close(DataSource source) {
        try {
            source.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * A failed delete throws, so new bytes are never appended to stale ones.
     */
    private void resetPart() throws IOException {
        if (part.exists() && !part.delete()) throw new IOException("Could not reset partial download");
        bytes = 0;
    }

    /**
     * Compares at most the first 4096 local bytes with the remote start: a count of 100 checks 100
     * bytes, 10000 checks 4096. A stored etag that differs from the response's returns false
     * before reading.
     */
    private boolean prefixMatches(Source s, File local, long count, String etag) throws Exception {
        byte[] left = new byte[(int) Math.min(4096, count)], right = new byte[left.length];
        try (RandomAccessFile file = new RandomAccessFile(local, "r")) {
            file.readFully(left);
        }
        try {
            s.data.open(new DataSpec.Builder().setUri(s.uri).setLength(left.length).build());
            if (!etag.isEmpty() && !etag.equals(header(s.data, "ETag"))) return false;
            // Read the same-length prefix from the remote source and compare it with the local bytes.
            int offset = 0;
            while (offset < right.length) {
                active();
                int read = s.data.read(right, offset, right.length - offset);
                // A short remote body is an EOFException, so run treats it as a retryable I/O
                // failure rather than a mismatch.
                if (read < 0) throw new EOFException("Partial validation ended early");
                offset += read;
            }
            return java.util.Arrays.equals(left, right);
        } finally {
            close(s.data);
        }
    }

    File run() throws Exception {
        owner = Thread.currentThread();
        try {
            int attempt = 0;
            while (true) {
                active();
                Source s = null;
                try {
                    s = factory.open(attempt > 0);
                    active();
                    length = s.length;
                    org.json.JSONObject old = saved();
                    boolean matching = same(s, old);
                    if (matching && old.optBoolean("complete") && complete.isFile()
                            && complete.length() == length && prefixMatches(s, complete, length, old.optString("etag"))) {
                        bytes = length;
                        progress.update(bytes, length);
                        return complete;
                    }
                    // A mismatched checkpoint, or a part longer than the expected length, cannot
                    // be a valid prefix and is discarded.
                    if (!matching || part.length() > Math.max(0, length)) resetPart();
                    long offset = part.isFile() ? part.length() : 0;
                    if (offset > 0 && !prefixMatches(s, part, offset, old.optString("etag"))) {
                        resetPart();
                        offset = 0;
                    }
                    bytes = offset;
                    // resolved is the number of bytes remaining from offset, or negative when the
                    // source cannot tell.
                    long resolved = s.data.open(new DataSpec.Builder().setUri(s.uri).setPosition(offset).build());
                    // For example offset 0 and resolved 5000 give length 5000.
                    if (length <= 0 && resolved >= 0) length = offset + resolved;
                    // With length 10000 and offset 4000, resolved must be 6000; anything else
                    // means the remote size changed.
                    if (length > 0 && resolved >= 0 && resolved != length - offset) throw new IOException("MEDIA_LENGTH_CHANGED");
                    String etag = header(s.data, "ETag");
                    // Recorded as incomplete before new bytes arrive, so a crash mid-transfer
                    // leaves a resumable record with the etag to verify next time.
                    save(s, length, etag, false);
                    progress.update(bytes, length);

                    byte[] buffer = new byte[65536];
                    try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                        // Makes the file exactly offset bytes long before appending.
                        out.setLength(offset);
                        out.seek(offset);
                        int read;
                        try {
                            while ((read = s.data.read(buffer, 0, buffer.length)) != -1) {
                                active();
                                if (read == 0) continue;
                                out.write(buffer, 0, read);
                                bytes += read;
                                // Receiving more than the known length also means the remote media
                                // changed.
                                if (length > 0 && bytes > length) throw new IOException("MEDIA_LENGTH_CHANGED");
                                progress.update(bytes, length);
                            }
                            active();
                            // With an unknown length, whatever arrived before end of stream is
                            // accepted.
                            if (length > 0 && bytes != length) throw new EOFException("Download ended early");
                        } finally {
                            // Synced even on failure so written bytes survive for a later resume.
                            out.getFD().sync();
                        }
                    }
                    active();
                    // The checkpoint is marked complete only after the move; a crash in between
                    // just leads to a fresh download.
                    Files.move(part.toPath(), complete.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    save(s, length, etag, true);
                    return complete;
                } catch (Exception failure) {
                    // A length change clears both the partial file and the checkpoint, so the
                    // retry starts from zero.
                    if ("MEDIA_LENGTH_CHANGED".equals(failure.getMessage())) {
                        resetPart();
                        checkpoint.delete();
                    }
                    // Cancellation takes precedence, so a failure during cancel surfaces as
                    // InterruptedIOException.
                    active();
                    // Only I/O failures are retried, a limited number of times.
                    if (attempt >= IMMEDIATE_REPAIRS || !(failure instanceof IOException)) throw failure;
                    attempt++;
                } finally {
                    // The source is closed after each attempt, whether it returned or failed.
                    if (s != null) close(s.data);
                }
            }
        } finally {
            owner = null;
        }
    }
}
