package com.garrator.craveplay;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpUtil;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the upstream in bounded byte ranges, one request per segment. Media hosts pace
 * open-ended requests to the stream's bitrate but serve ranges under 10 MB at full speed.
 */
final class ChunkedDataSource implements DataSource {
    /**
     * 8 MiB (8,388,608 bytes), kept under the 10 MB point where ranges are paced.
     */
    static final long SEGMENT_BYTES = 8L * 1024 * 1024;

    /**
     * Gets "started" once per open, with the range that open covers, then "complete", "error"
     * or "cancelled" for each segment, with its range, the bytes it gave and its duration.
     */
    interface SegmentListener {
        void report(String status, long start, long expected, long bytes, long durationMs, Throwable error);
    }

    private final DataSource upstream;
    private final SegmentListener listener;
    /**
     * Size of the whole resource, -1 while unknown. An unknown size is taken from the first
     * Content-Range total.
     */
    private long length;
    private DataSpec spec;
    private Uri uri;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private long position;
    private long remaining;
    private long segmentStart;
    private long segmentLength;
    private long segmentBytes;
    private long segmentAt;
    private boolean segmentOpen;
    private boolean ended;

    ChunkedDataSource(DataSource upstream, long length) {
        this(upstream, length, null);
    }

    ChunkedDataSource(DataSource upstream, long length, SegmentListener listener) {
        this.upstream = upstream;
        this.length = length;
        this.listener = listener;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Each segment then counts as its own transfer.
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        position = dataSpec.position;
        ended = false;
        // A requested length wins, then the rest of a known resource; otherwise unknown.
        remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : length > 0 ? length - position : C.LENGTH_UNSET;
        if (listener != null) listener.report("started", position, remaining, 0, 0, null);
        // The first segment opens here, so its errors and headers are seen by the caller's open.
        if (remaining != 0) openSegment();
        return remaining;
    }

    private void openSegment() throws IOException {
        segmentStart = position;
        segmentLength = remaining == C.LENGTH_UNSET ? SEGMENT_BYTES : Math.min(SEGMENT_BYTES, remaining);
        segmentBytes = 0;
        segmentAt = SystemClock.elapsedRealtime();
        segmentOpen = true;
        try {
            upstream.open(spec.buildUpon().setPosition(position).setLength(segmentLength).build());
            uri = upstream.getUri();
            headers = upstream.getResponseHeaders();
            // The total after the slash, e.g. "bytes 0-99/5000" gives 5000.
            long total = C.LENGTH_UNSET;
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if ("Content-Range".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                    total = HttpUtil.getDocumentSize(entry.getValue().get(0));
                }
            }
            if (total == C.LENGTH_UNSET) return;
            // Another size means another file; its bytes cannot continue the ones already read.
            if (length > 0 && total != length) throw new IOException("MEDIA_LENGTH_CHANGED");
            if (length <= 0) {
                length = total;
                if (remaining == C.LENGTH_UNSET) {
                    remaining = total - position;
                    segmentLength = Math.min(segmentLength, remaining);
                }
            }
        } catch (IOException error) {
            fail(error);
            throw error;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        // The next segment opens on the first read after the previous one was used up.
        if (!segmentOpen && !ended && remaining != 0) openSegment();
        if (ended || remaining == 0) {
            finishSegment();
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = upstream.read(buffer, offset, (int) Math.min(readLength, segmentLength - segmentBytes));
            // A short segment ends the stream only when its size is unknown; otherwise bytes
            // are missing.
            if (read == C.RESULT_END_OF_INPUT && remaining != C.LENGTH_UNSET) {
                throw new EOFException("Segment ended early");
            }
        } catch (IOException error) {
            fail(error);
            throw error;
        }
        if (read == C.RESULT_END_OF_INPUT) {
            ended = true;
            finishSegment();
            return read;
        }
        position += read;
        segmentBytes += read;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        if (segmentBytes == segmentLength) finishSegment();
        return read;
    }

    private void finishSegment() throws IOException {
        if (!segmentOpen) return;
        segmentOpen = false;
        upstream.close();
        report("complete", null);
    }

    private void fail(IOException error) {
        // Reported once; the caller still closes this source, which closes the upstream.
        if (!segmentOpen) return;
        segmentOpen = false;
        report("error", error);
    }

    private void report(String status, Throwable error) {
        if (listener != null) listener.report(status, segmentStart, segmentLength, segmentBytes,
                SystemClock.elapsedRealtime() - segmentAt, error);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * The headers of the latest segment, so Content-Range and ETag read after open come from the
     * first one.
     */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return headers;
    }

    @Override
    public void close() throws IOException {
        // A segment still open here was left before its end, e.g. by a seek or a stop.
        if (segmentOpen) {
            segmentOpen = false;
            report("cancelled", null);
        }
        uri = null;
        headers = Collections.emptyMap();
        upstream.close();
    }
}
