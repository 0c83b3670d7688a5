/*
 * Forwards opens and reads to the current route's DataSource. It tracks the absolute byte cursor
 * and the bytes remaining. When open or read throws, repair closes the route, asks Refresh for a
 * new one under a cancellation token and requires the same total length. It then reopens at the
 * cursor. Observer receives the states started, resolved, resumed, failed and cancelled. close may
 * be called from another thread, which is why the fields close and repair share are volatile.
 */
package com.garrator.craveplay;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Resumes an audio transfer on a refreshed route after a connection failure. */
final class ResumableAudioDataSource implements DataSource {
    /**
     * Repair attempts allowed before the transfer fails; the count resets once reads have been
     * stable.
     */
    static final int MAX_REPAIRS = 2;

    interface Refresh {
        /**
         * Must return a route for the same resource; the token is cancelled when close runs during
         * the refresh.
         */
        Route get(ProxyFallback.Cancellation cancellation) throws Exception;
    }

    interface Observer {
        void report(String state, int attempts, long position, String session, IOException error);
    }
    /**
     * Together with 262,144 bytes (256 KiB) read, this much time since the last repair restores
     * the repair budget.
     */
    private static final long STABLE_WINDOW_MS = 30_000L;

    static final class Route {
        final DataSource source;
        final Uri uri;
        final long length;
        final String session;

        Route(DataSource source, Uri uri, long length, String session) {
            this.source = source;
            this.uri = uri;
            this.length = length;
            this.session = session;
        }
    }

    private final List<TransferListener> listeners = new ArrayList<>();
    private final Refresh refresh;
    private final Observer observer;
    private Route route;
    /**
     * Kept so a resumed request can be rebuilt with the caller's flags and headers at a new
     * position.
     */
    private DataSpec original;
    /**
     * Total resource length in bytes; zero or less means unknown, which disables repair entirely.
     */
    private long expectedLength;
    private long cursor;
    /**
     * Bytes still expected, or C.LENGTH_UNSET when the length is open-ended.
     */
    private long remaining;
    private int repairs;
    private long stableAt;
    private long stableBytes;
    private boolean resumedPending;
    /**
     * Published so close can cancel a refresh that is blocking inside repair.
     */
    private volatile ProxyFallback.Cancellation cancellation;
    private volatile boolean closed;
    /**
     * True from "started" until resumed, failed or cancelled, so close reports cancellation only
     * while a repair is in progress.
     */
    private volatile boolean repairActive;

    ResumableAudioDataSource(Route route, Refresh refresh, Observer observer) {
        this.route = route;
        this.refresh = refresh;
        this.observer = observer;
        expectedLength = route.length;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        // Kept so every replacement route gets the same listeners attached.
        listeners.add(listener);
        route.source.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        original = dataSpec;
        cursor = dataSpec.position;
        closed = false;
        // Holds the requested length in case the first open fails and repair must reopen with it.
        remaining = dataSpec.length;
        resumedPending = false;
        try {
            remaining = route.source.open(dataSpec.buildUpon().setUri(route.uri).build());
            // Takes the total after the last slash, so "bytes 0-99/5000" gives 5000; a "*" total
            // fails to parse and leaves the length unknown.
            if (expectedLength <= 0) for (Map.Entry<String, List<String>> entry
                    : route.source.getResponseHeaders().entrySet()) {
                if ("Content-Range".equalsIgnoreCase(entry.getKey())
                        && !entry.getValue().isEmpty()) {
                    String value = entry.getValue().get(0);
                    int slash = value.lastIndexOf('/');
                    if (slash >= 0) try { expectedLength = Long.parseLong(value.substring(slash + 1)); }
                    catch (NumberFormatException ignored) {}
                }
            }
            return remaining;
        } catch (IOException error) {
            // A failed first open is repaired like a failed read; the returned length comes from
            // the reopened route.
            repair(error);
            return remaining;
        }
    }

    private void report(String state, IOException error) {
        if (state.equals("started")) repairActive = true;
        else if (state.equals("resumed") || state.equals("failed") || state.equals("cancelled")) repairActive = false;
        if (observer != null) {
            // Observer runtime exceptions are swallowed so reporting cannot break the transfer.
            try { observer.report(state, repairs, cursor, route.session, error); }
            catch (RuntimeException ignored) {}
        }
    }

    private void repair(IOException error) throws IOException {
        while (!closed && !Thread.currentThread().isInterrupted() && expectedLength > 0
                && repairs < MAX_REPAIRS) {
            // A length mismatch from a previous iteration stops the loop at once instead of
            // spending more attempts.
            if ("MEDIA_LENGTH_CHANGED".equals(error.getMessage())) {
                // A replacement that cannot continue at the current byte would
                // corrupt the already decoded stream. Fail the transfer instead.
                report("failed", error);
                throw error;
            }
            // Counted before the attempt, so a refresh that fails also uses up budget.
            repairs++;
            report("started", error);
            try {
                route.source.close();
            } catch (IOException ignored) {
            }
            ProxyFallback.Cancellation token = new ProxyFallback.Cancellation();
            cancellation = token;
            try {
                Route replacement = refresh.get(token);
                // A close or interrupt during the refresh discards the new route and ends with an
                // interrupted error.
                if (closed || Thread.currentThread().isInterrupted()) {
                    replacement.source.close();
                    throw new InterruptedIOException("Audio loading cancelled");
                }
                if (replacement.length != expectedLength) {
                    replacement.source.close();
                    // The next loop iteration sees this message and fails the transfer.
                    throw new IOException("MEDIA_LENGTH_CHANGED");
                }
                route = replacement;
                for (TransferListener listener : listeners) {
                    route.source.addTransferListener(listener);
                }
                // Example: total 10,000, cursor 4,000 and remaining unset gives a 6,000-byte
                // request.
                long length = remaining == C.LENGTH_UNSET
                        ? expectedLength - cursor : remaining;
                long opened = route.source.open(original.buildUpon()
                        .setUri(route.uri)
                        .setPosition(cursor)
                        .setLength(length)
                        .build());
                // The server must grant exactly the requested span, or the bytes would not line up
                // with what was already delivered.
                if (opened != length) throw new IOException("MEDIA_LENGTH_CHANGED");
                remaining = opened;
                // "resumed" is reported on the first byte actually read from the new route.
                resumedPending = true;
                stableAt = SystemClock.elapsedRealtime();
                stableBytes = 0;
                report("resolved", null);
                return;
            } catch (Exception replacementError) {
                // Non-I/O errors are wrapped so the loop and the final throw deal only with
                // IOException.
                error = replacementError instanceof IOException
                        ? (IOException) replacementError
                        : new IOException("Audio connection refresh failed", replacementError);
            } finally {
                cancellation = null;
            }
        }
        // Reached when the budget runs out, the length is unknown, or the source was closed or
        // interrupted.
        report(closed ? "cancelled" : "failed", error);
        throw error;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length read returns 0 without touching the route.
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        while (true) {
            try {
                int read = route.source.read(buffer, offset, length);
                // With a known remaining count, an early end of input is turned into an error so
                // it goes through repair; with LENGTH_UNSET the end passes through.
                if (read == C.RESULT_END_OF_INPUT && remaining > 0) {
                    throw new EOFException("Audio transfer ended early");
                }
                if (read > 0) {
                    cursor += read;
                    if (remaining != C.LENGTH_UNSET) remaining -= read;
                    if (resumedPending) {
                        resumedPending = false;
                        report("resumed", null);
                    }
                    // Reset the repair budget once the transfer has been
                    // stable for enough bytes and time.
                    stableBytes += read;
                    // stableAt is set by each successful repair, and the check only runs while
                    // repairs is above zero.
                    if (repairs > 0 && stableBytes >= 262_144
                            && SystemClock.elapsedRealtime() - stableAt
                            >= STABLE_WINDOW_MS) {
                        repairs = 0;
                    }
                }
                return read;
            } catch (IOException error) {
                // Returns only after a route was reopened, and then the loop retries the read;
                // repair throws when it gives up.
                repair(error);
            }
        }
    }

    @Override
    public Uri getUri() {
        // Reports the caller's URI, not the route's, once a request has been opened.
        return original == null ? route.uri : original.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return route.source.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Set first so a repair loop on another thread stops retrying.
        closed = true;
        ProxyFallback.Cancellation token = cancellation;
        if (token != null) token.cancel();
        // Reports only when a repair was mid-flight, so an ordinary close sends no state.
        if (repairActive) report("cancelled", null);
        route.source.close();
    }
}
