/*
 * Drives a probe script in the sign-in WebView while a Google approval challenge page is showing,
 * to learn whether the server is still waiting for approval. watch runs about once a second on the
 * owner's handler. Once the same challenge document has been stable for STABLE_MS, it asks the
 * script whether the page is ready, then starts a probe and polls for its result every 250 ms.
 * Each cancel increments epoch and clears requestId, and the callbacks check them, so results from
 * an older page or probe are dropped. A "redirect" result refreshes the approval at once, and a
 * "waiting" result offers a refresh once the page has been stable for 15 s.
 */
package com.garrator.craveplay;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Watches the Google sign-in approval page and probes whether the approval is still waiting. */
final class SpotifyGoogleApprovalMonitor {
    // At most six probes, spaced five seconds apart, once the page has been stable for 3.5 seconds.
    static final int MAX_PROBES = 6;
    static final long INTERVAL_MS = 5000;
    static final long STABLE_MS = 3500;
    /**
     * Supplies the handler, the WebView and the sign-in flags that decide whether probing applies
     * at all.
     */
    final SpotifyWebImportActivity owner;
    String script;
    /**
     * Incremented by every cancel; async callbacks compare it with the value they captured when
     * they started.
     */
    int epoch;
    /**
     * Probes started for the current document, capped at MAX_PROBES and reset when the document
     * changes.
     */
    int attempts;
    long startedAt;
    /**
     * 0 means the page has not been timed yet, and watch sets it on its next tick.
     */
    long stableSince;
    long nextProbe;
    /**
     * document is the challenge URL being watched, verifiedGet is the one a probe confirmed, and
     * requestId is the id of the probe in flight.
     */
    String document = "", verifiedGet = "", requestId = "", lastTrace = "";
    /**
     * inFlight stops a second readiness check or probe from starting while one is pending.
     */
    boolean resumed, inFlight;
    /**
     * The runnables are kept in fields so removeCallbacks can match the same instances that were
     * posted earlier.
     */
    final Runnable watch = this::watch;
    final Runnable read = this::read;

    SpotifyGoogleApprovalMonitor(SpotifyWebImportActivity owner) { this.owner = owner; }

    /**
     * Logs only when the message changes, so repeated watch ticks don't print the same line.
     */
    void trace(String value) {
        if (value.equals(lastTrace)) return;
        lastTrace = value;
        Log.i("SpotGoogleApproval", value + " attempt=" + attempts);
    }

    void resume() { resumed = true; schedule(); }
    /**
     * Pausing keeps the document and the probe budget but restarts the stability timer on resume.
     */
    void pause() { resumed = false; cancel(false); stableSince = 0; }
    /**
     * A new navigation drops the budget and starts watching from scratch.
     */
    void navigation() { cancel(true); schedule(); }
    void close() { resumed = false; cancel(true); }

    /**
     * Removing the callback first keeps a single watch chain even when schedule is called
     * repeatedly.
     */
    void schedule() {
        owner.handler.removeCallbacks(watch);
        if (resumed && !owner.destroyed) owner.handler.post(watch);
    }

    /**
     * The page script is told to cancel only while the WebView is still on a Google sign-in page.
     * resetBudget also forgets the document, the verification and the probe count.
     */
    void cancel(boolean resetBudget) {
        if (inFlight || !document.isEmpty()) trace("cancelled");
        epoch++; inFlight = false; requestId = "";
        owner.handler.removeCallbacks(watch); owner.handler.removeCallbacks(read);
        WebView web = owner.web;
        if (web != null && !owner.destroyed && owner.googleSignInPage(web.getUrl())) {
            web.evaluateJavascript(
                    "window.__spotGoogleApprovalProbeV1&&window.__spotGoogleApprovalProbeV1.cancel()", null);
        }
        if (resetBudget) { document = ""; verifiedGet = ""; attempts = 0; stableSince = 0; nextProbe = 0; }
    }

    /**
     * Probing applies only while the monitor is resumed, the WebView is visible, sign-in is
     * pending in the signin phase and the approval refresh has not been used.
     */
    boolean current() {
        return resumed && !owner.destroyed && owner.web != null && owner.web.isShown()
                && "signin".equals(owner.phase) && owner.googleSignInEnabled
                && owner.googleSignInPending && !owner.googleApprovalRefreshUsed;
    }

    /**
     * Returns the current URL when it is an approval challenge, otherwise an empty string.
     */
    String challenge() {
        if (!current()) return "";
        String url = owner.web.getUrl();
        return SpotifySignInRecovery.challenge(Uri.parse(url == null ? "" : url)) ? url : "";
    }

    /**
     * True when a probe has already confirmed the current challenge document.
     */
    boolean verifiedCurrentGet() {
        String url = challenge();
        return !url.isEmpty() && !verifiedGet.isEmpty()
                && SpotifySignInRecovery.sameDocument(Uri.parse(url), Uri.parse(verifiedGet));
    }

    void watch() {
        if (!current()) return;
        String url = challenge();
        long now = SystemClock.elapsedRealtime();
        // Leaving the challenge page clears the watched state, but polling goes on each second.
        if (url.isEmpty()) {
            if (!document.isEmpty()) cancel(true);
            owner.handler.postDelayed(watch, 1000);
            return;
        }
        // A different document resets everything, including attempts, so each challenge page gets
        // its own budget.
        if (!SpotifySignInRecovery.sameDocument(Uri.parse(url), Uri.parse(document))) {
            cancel(true); document = url; stableSince = now; trace("watching");
        }
        if (stableSince == 0) stableSince = now;
        // Once the budget is spent, watch returns without reposting itself, so polling stops until
        // schedule runs again.
        if (attempts >= MAX_PROBES) {
            trace("exhausted");
            return;
        }
        // Example: if the page has been stable since t=0 s, a tick at t=4 s passes the 3.5 s check
        // and checks readiness, provided no probe is in flight and nextProbe has passed.
        if (!inFlight && now - stableSince >= STABLE_MS && now >= nextProbe) checkReady(url);
        owner.handler.postDelayed(watch, 1000);
    }

    /**
     * The asset is read once and cached, and later calls reuse script.
     */
    void loadScript() throws Exception {
        if (script != null) return;
        try (InputStream input = owner.getAssets().open("google-approval-probe.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    void checkReady(String url) {
        try {
            loadScript();
            WebView web = owner.web;
            int currentEpoch = epoch;
            inFlight = true;
            // The whole script is evaluated again and then asked about this URL's readiness; if
            // the probe object is missing, the result is null.
            String source = script + "\nwindow.__spotGoogleApprovalProbeV1?"
                    + "window.__spotGoogleApprovalProbeV1.readiness(" + JSONObject.quote(url) + "):null";
            web.evaluateJavascript(source, ready -> {
                if (!current() || web != owner.web || currentEpoch != epoch) return;
                inFlight = false;
                // evaluateJavascript returns JSON, so a string result arrives wrapped in quotes.
                if ("\"ready\"".equals(ready)) {
                    start(url);
                } else {
                    trace("waiting_for_busy_ui");
                    // A busy page gets its readiness checked again after one second.
                    nextProbe = SystemClock.elapsedRealtime() + 1000;
                }
            });
        } catch (Exception ignored) { inFlight = false; }
    }

    void start(String url) {
        try {
            loadScript();
            WebView web = owner.web;
            // An attempt counts as soon as it starts, and nextProbe holds the next one back for
            // INTERVAL_MS.
            int currentEpoch = epoch; attempts++; inFlight = true;
            nextProbe = SystemClock.elapsedRealtime() + INTERVAL_MS;
            trace("probe_get");
            startedAt = SystemClock.elapsedRealtime();
            // The id ties results to this epoch and attempt; for example, "4:2" is the second
            // probe in epoch 4.
            String id = currentEpoch + ":" + attempts;
            requestId = id;
            String source = script + "\nwindow.__spotGoogleApprovalProbeV1?"
                    + "JSON.stringify(window.__spotGoogleApprovalProbeV1.start("
                    + new JSONObject().put("id", id).put("url", url) + ")):null";
            web.evaluateJavascript(source, result -> {
                if (!valid(web, currentEpoch, id, url)) return;
                // An ineligible page gives the attempt back, so it does not use up the budget.
                if (result != null && result.contains("ineligible")) {
                    attempts--; inFlight = false; return;
                }
                // Results are collected by polling read, starting 250 ms later.
                owner.handler.postDelayed(read, 250);
            });
        } catch (Exception ignored) { inFlight = false; }
    }

    /**
     * A callback counts only if the monitor is still active, the WebView and epoch are unchanged,
     * the request id still matches and the challenge is the same document.
     */
    boolean valid(WebView web, int currentEpoch, String id, String url) {
        return current() && web == owner.web && currentEpoch == epoch && id.equals(requestId)
                && SpotifySignInRecovery.sameDocument(Uri.parse(url), Uri.parse(challenge()));
    }

    void read() {
        WebView web = owner.web; int currentEpoch = epoch; String id = requestId;
        String currentDocument = document;
        if (!valid(web, currentEpoch, id, currentDocument)) { inFlight = false; return; }
        // A probe with no result 5.5 s after it started is abandoned, and watch can start another
        // once nextProbe has passed.
        if (SystemClock.elapsedRealtime() - startedAt > 5500) {
            trace("probe_timeout");
            inFlight = false; return;
        }
        web.evaluateJavascript("window.__spotGoogleApprovalProbeV1?JSON.stringify(window.__spotGoogleApprovalProbeV1.result("
                + JSONObject.quote(id) + ")):null", value -> {
            if (!valid(web, currentEpoch, id, currentDocument)) return;
            String stage = "error";
            try {
                // The returned value is JSON text holding a JSON string, so it is unwrapped to the
                // inner string first and then parsed as an object. A parse failure or an id
                // mismatch leaves stage as "error".
                Object parsed = new JSONTokener(value).nextValue();
                JSONObject result = new JSONObject(String.valueOf(parsed));
                if (id.equals(result.optString("id"))) stage = result.optString("stage");
            } catch (Exception ignored) {}
            // A pending result keeps polling every 250 ms.
            if ("pending".equals(stage)) {
                owner.handler.postDelayed(read, 250); return;
            }
            inFlight = false;
            trace("waiting".equals(stage) ? "server_waiting"
                    : "redirect".equals(stage) ? "server_redirect" : "probe_stopped");
            // Both waiting and redirect show the server still holds this challenge, so the
            // document is recorded as verified.
            if ("waiting".equals(stage) || "redirect".equals(stage)) {
                verifiedGet = currentDocument;
                // A redirect triggers the refresh at once. A waiting result offers it only after
                // 15 s of a stable page, so a probe that finishes 9 s after the page settled just
                // records the verification.
                if ("redirect".equals(stage)) {
                    owner.refreshGoogleApproval();
                } else if (SystemClock.elapsedRealtime() - stableSince >= 15000) {
                    owner.offerGoogleApprovalRefresh();
                }
            }
        });
    }
}
