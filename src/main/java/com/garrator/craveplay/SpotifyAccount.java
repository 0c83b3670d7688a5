/*
 * Connects the app to a Spotify account and turns playlists into library entries, either fetched
 * from the Spotify Web API after an OAuth sign-in with PKCE or read from a playlist file on the
 * device. One shared instance holds the UI-visible state under its monitor, and each change bumps
 * a revision that snapshot() exposes for polling. Long work runs on one worker thread or a sign-in
 * thread. Each run captures a generation number, and any later start, cancel or disconnect
 * increments it, so stale runs stop at their next check and their status updates are dropped.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All mutable state is guarded by this object's monitor, except generation and loginServer, which
 * are volatile so background threads can read them without the lock.
 */
final class SpotifyAccount {
    /**
     * Sent as client_id on the authorize and token requests; configured() accepts it only if it is
     * 16 to 128 ASCII letters or digits.
     */
    static final String CLIENT_ID = "";
    private static final String SCOPE = "playlist-read-private playlist-read-collaborative";

    private static SpotifyAccount instance;

    final Context context;
    final SpotifyTokenStore store;
    /**
     * A single thread runs loads, imports and file reads one at a time, in the order they are
     * submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * True while a refresh token is stored; it is set after a successful code exchange and cleared
     * when a refresh is rejected or on disconnect.
     */
    private boolean connected;
    private boolean fileMode;
    /**
     * Full parsed file playlists keyed by id, in file order; playlists holds only their summaries
     * for display.
     */
    private final Map<String, JSONObject> filePlaylists = new LinkedHashMap<>();
    private boolean busy;
    /**
     * Records a release requested while busy, so status() can perform it once the current run
     * finishes.
     */
    private boolean releaseFilesWhenIdle;
    private volatile int generation;
    private volatile ServerSocket loginServer;
    private String phase = "idle";
    private String message = "";
    private String error = "";
    private JSONArray playlists = new JSONArray();
    /**
     * Increases on every visible change, so a poller can skip redraws when the value is unchanged.
     */
    private long revision;

    static synchronized SpotifyAccount get(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold an activity.
        if (instance == null) instance = new SpotifyAccount(context.getApplicationContext());
        return instance;
    }

    private SpotifyAccount(Context context) {
        this.context = context;
        this.store = new SpotifyTokenStore(context);
        // The connected state survives restarts because it is derived from whether the store still
        // has a refresh token.
        connected = !store.read().optString("refresh_token").isEmpty();
    }

    boolean configured() { return CLIENT_ID.matches("[A-Za-z0-9]{16,128}"); }

    /**
     * Builds a fresh object on each call; the checked JSONException from put is rethrown unchecked
     * because these keys and values are always valid.
     */
    synchronized JSONObject snapshot() {
        try {
            return new JSONObject().put("configured", configured()).put("connected", connected)
                .put("busy", busy).put("phase", phase).put("message", message).put("error", error)
                .put("revision", revision).put("fileMode", fileMode).put("playlists", playlists);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private synchronized void status(String phase, String message, String error, boolean busy) {
        this.phase = phase; this.message = message; this.error = error; this.busy = busy;
        // Every status change counts as a revision, even if the text is the same as before.
        revision++;
        // Runs while still holding the lock, so a deferred release happens atomically with the
        // transition to idle.
        if (!busy && releaseFilesWhenIdle) releaseFilePreview();
    }

    synchronized void releaseFilePreview() {
        // A running import may still read filePlaylists, so clearing is postponed until the run
        // ends.
        if (busy) {
            releaseFilesWhenIdle = true;
            return;
        }
        if (fileMode) {
            filePlaylists.clear();
            playlists = new JSONArray();
            fileMode = false;
            revision++;
        }
        releaseFilesWhenIdle = false;
    }

    private synchronized void statusFor(int runGeneration, String phase, String message,
            String error, boolean busy) {
        // A run whose generation is out of date loses its status updates, so a cancelled load
        // cannot overwrite the "Cancelled" message.
        if (runGeneration == generation) status(phase, message, error, busy);
    }

    private void check(int runGeneration) throws InterruptedIOException {
        // Throwing an IOException subtype lets cancellation travel through the same catch blocks
        // as network failures; those blocks then see the changed generation and stay silent.
        if (runGeneration != generation) throw new InterruptedIOException("Import cancelled");
    }

    synchronized void cancel() {
        // Incrementing invalidates every running load, import and sign-in at once; closing the
        // socket frees the login listener's port right away.
        generation++;
        closeLogin();
        status("idle", "Cancelled. Playlists already imported are still in My Library.", "", false);
    }

    synchronized void disconnect() {
        cancel();
        // Tokens are cleared after cancel(), so a sign-in that was cancelled cannot write new
        // tokens, because saveTokens checks the generation under the same lock.
        store.clear();
        connected = false;
        fileMode = false;
        filePlaylists.clear();
        playlists = new JSONArray();
        status("idle", "Spotify disconnected. Your imported playlists are still in My Library.", "", false);
    }

    private void closeLogin() {
        ServerSocket socket = loginServer;
        // Clears the field before closing, so listen's finally, which compares loginServer with
        // its own socket, never clears a newer login's server.
        loginServer = null;
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    private static String random() {
        // 32 bytes encode to 43 URL-safe characters without padding, within the 43 to 128
        // character range that PKCE allows for a verifier.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String challenge(String verifier) throws Exception {
        // S256 challenge: the SHA-256 of the verifier's ASCII bytes, in unpadded URL-safe Base64,
        // matching code_challenge_method below.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns the authorize URL for the caller to open in a browser, while a background thread
     * waits for the browser to come back to a loopback address.
     */
    synchronized Uri beginLogin() throws Exception {
        if (!configured()) throw new IOException("Spotify sign-in is not available in this build yet.");
        if (busy) throw new IOException("Please finish or cancel the current import first.");
        // Starting a sign-in invalidates any earlier run, so only this attempt can update the
        // status.
        int runGeneration = ++generation;
        String state = random(), verifier = random();
        // Loopback listener that receives the OAuth redirect.
        ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // Port 0 lets the system choose a free port; the 2-second accept timeout wakes the
        // listener regularly so it can notice a cancel or the deadline.
        socket.setSoTimeout(2000);
        loginServer = socket;
        // The token exchange in listen sends this exact string again, because the code is only
        // accepted with the same redirect_uri.
        String redirect = "http://127.0.0.1:" + socket.getLocalPort() + "/spotify/callback";
        status("signin", "Finish signing in on Spotify, then return here.", "", true);
        // A dedicated thread is used because the listener can block for up to ten minutes and
        // would otherwise hold up the single worker.
        new Thread(() -> listen(socket, redirect, state, verifier, runGeneration), "spotify-oauth").start();
        return Uri.parse("https://accounts.spotify.com/authorize").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", redirect)
            .appendQueryParameter("scope", SCOPE)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("code_challenge", challenge(verifier)).build();
    }

    private void listen(ServerSocket socket, String redirect, String state, String verifier,
            int runGeneration) {
        try {
            // The browser has ten minutes to come back; after that the loop exits and the timeout
            // message is shown.
            long deadline = SystemClock.elapsedRealtime() + 10 * 60_000L;
            while (SystemClock.elapsedRealtime() < deadline) {
                check(runGeneration);
                try (Socket connection = socket.accept()) {
                    // A client that stalls for 3 seconds raises SocketTimeoutException, which the
                    // same catch as the accept timeout swallows, so the listener keeps waiting for
                    // the real callback.
                    connection.setSoTimeout(3000);
                    // Only the HTTP request line is needed.
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    // Reads byte by byte up to the first newline, stopping at 8192 bytes. For
                    // example "GET /spotify/callback?code=c&state=s HTTP/1.1\r" becomes three
                    // parts after trim removes the carriage return.
                    for (int value; line.size() < 8192
                            && (value = connection.getInputStream().read()) != -1 && value != '\n';) {
                        line.write(value);
                    }
                    String[] request = line.toString("UTF-8").trim().split(" ");
                    // A line that reached 8192 bytes may be cut off, so it is rejected even if it
                    // splits into three parts.
                    if (request.length != 3 || !"GET".equals(request[0]) || line.size() >= 8192) {
                        reply(connection, false); continue;
                    }
                    Uri callback = Uri.parse(request[1]);
                    // Only a request on the callback path that carries this attempt's state value
                    // counts; anything else, such as a favicon request, gets the failure page and
                    // the loop keeps waiting.
                    if (!"/spotify/callback".equals(callback.getPath())
                            || !state.equals(callback.getQueryParameter("state"))) {
                        reply(connection, false); continue;
                    }
                    String cancelled = callback.getQueryParameter("error"),
                        code = callback.getQueryParameter("code");
                    // An error parameter or an empty code ends the attempt; the user has to start
                    // sign-in again.
                    if (cancelled != null || code == null || code.isEmpty()) {
                        status("idle", "", "Spotify sign-in was cancelled. You can try again.", false);
                        reply(connection, false);
                        return;
                    }
                    // The PKCE verifier proves this app started the request; saveTokens checks the
                    // generation under the lock, so a cancelled attempt stores nothing.
                    saveTokens(http("https://accounts.spotify.com/api/token", "POST", null,
                        form("grant_type", "authorization_code", "code", code,
                            "redirect_uri", redirect, "client_id", CLIENT_ID,
                            "code_verifier", verifier)), "", runGeneration);
                    // Marking the account connected under the lock after a final check keeps a
                    // cancel or disconnect that happened during the exchange from being undone.
                    synchronized (this) { check(runGeneration); connected = true; }
                    reply(connection, true);
                    // Loading is queued with the same generation and busy stays true, so sign-in
                    // moves straight into loading playlists.
                    worker.execute(() -> load(runGeneration));
                    return;
                } catch (SocketTimeoutException ignored) {}
            }
            throw new IOException("Spotify sign-in timed out. Please try again.");
        } catch (Exception error) {
            // Errors from stale runs, including the IOException caused by closing the socket, are
            // dropped.
            if (runGeneration == generation) status("idle", "", friendly(error), false);
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
            // Clears the field only if no newer login has replaced it.
            if (loginServer == socket) loginServer = null;
        }
    }

    /**
     * Sends a small HTML page that tells the user the result, with a link that opens this app by
     * its package name through an intent URI.
     */
    private void reply(Socket socket, boolean ok) throws IOException {
        String body = ok
            ? "Spotify is connected. Return to SpotPremium to import your playlists."
            : "Sign-in could not finish. Return to SpotPremium and try again.";
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<title>SpotPremium</title><body style='background:#121212;color:white;"
            + "font:18px system-ui;padding:36px'><h1>" + (ok ? "You're connected" : "Return to SpotPremium")
            + "</h1><p>" + body + "</p><a style='display:inline-block;background:#1ed760;color:#000;"
            + "padding:16px 24px;border-radius:30px;text-decoration:none' href='intent://spotify/import#Intent;"
            + "scheme=spotpremium;package=" + context.getPackageName() + ";end'>Continue to "
            + "SpotPremium</a></body>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        OutputStream output = socket.getOutputStream();
        // Content-Length is the UTF-8 byte count of the page, not its character count, and the
        // connection is closed after one response.
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
            + "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n"
            + "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'\r\n"
            + "Connection: close\r\nContent-Length: " + bytes.length + "\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        output.write(bytes);
        output.flush();
    }

    /**
     * Does nothing while another run is active or when no account is connected; otherwise it
     * reloads from Spotify and leaves any file preview.
     */
    synchronized void refresh() {
        if (busy || !connected) return;
        // Reloading from Spotify leaves file mode, and the file's summaries go with it.
        if (fileMode) playlists = new JSONArray();
        fileMode = false;
        filePlaylists.clear();
        int runGeneration = ++generation;
        status("loading", "Loading your Spotify playlists…", "", true);
        worker.execute(() -> load(runGeneration));
    }

    /**
     * Shared by sign-in and refresh; the status is set here too so the phase is right when loading
     * follows sign-in.
     */
    private void load(int runGeneration) {
        try {
            check(runGeneration);
            statusFor(runGeneration, "loading", "Loading your Spotify playlists…", "", true);
            // The progress callback checks the generation on every page, so a cancel stops paging
            // between requests.
            JSONArray loaded = api(runGeneration).playlists((fetched, total) -> {
                check(runGeneration);
                statusFor(runGeneration, "loading",
                    "Found " + fetched + " of " + total + " playlists", "", true);
            });
            // Checked under the lock so a cancelled load cannot replace the list. The Spotify list
            // replaces a file preview, so file mode ends with it.
            synchronized (this) { check(runGeneration); playlists = loaded; fileMode = false; filePlaylists.clear(); }
            statusFor(runGeneration, "ready", "Choose the playlists you want in My Library.", "", false);
        } catch (Exception error) {
            if (runGeneration == generation) status("idle", "", friendly(error), false);
        }
    }

    /**
     * Imports only the summaries whose id is in the set; ids with no match are ignored, and if
     * nothing matches no run starts.
     */
    synchronized void importSelected(Set<String> ids) {
        if (busy || (!connected && !fileMode) || ids.isEmpty()) return;
        // The source is captured now so a later change of mode cannot switch a running import
        // between file and Spotify data.
        boolean fromFile = fileMode;
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.optJSONObject(i);
            if (playlist != null && ids.contains(playlist.optString("id"))) selected.add(playlist);
        }
        if (selected.isEmpty()) return;
        int runGeneration = ++generation;
        status("importing", "Starting playlist import…", "", true);
        worker.execute(() -> {
            List<String> errors = new ArrayList<>();
            int imported = 0, tracks = 0, skipped = 0;
            for (JSONObject playlist : selected) {
                // A cancel stops the import before the next playlist, silently, because cancel()
                // has already set the status.
                if (runGeneration != generation) return;
                try {
                    JSONObject content;
                    if (fromFile) {
                        content = filePlaylists.get(playlist.getString("id"));
                    } else content = api(runGeneration).tracks(playlist.getString("id"), (done, total) -> {
                        check(runGeneration);
                        statusFor(runGeneration, "importing", playlist.optString("title")
                            + " · " + done + " / " + total + " items", "", true);
                    });
                    // The library write happens under the lock after a final check, so once
                    // cancel() returns, this run writes nothing more.
                    synchronized (this) {
                        check(runGeneration);
                        if (fromFile) {
                            MusicLibrary.importFilePlaylist(context, playlist, content.getJSONArray("tracks"));
                        } else {
                            MusicLibrary.importSpotifyPlaylist(context, playlist, content.getJSONArray("tracks"));
                        }
                    }
                    // Totals add up over playlists. For example, 10 and 5 tracks with 1 skipped
                    // give "Imported 2 playlists · 15 songs. Skipped 1 …".
                    tracks += content.getJSONArray("tracks").length();
                    skipped += content.getInt("skipped");
                    imported++;
                } catch (Exception error) {
                    // A failure in one playlist is recorded with its title and the loop moves on
                    // to the next one.
                    if (runGeneration != generation) return;
                    errors.add(playlist.optString("title") + ": " + friendly(error));
                }
            }
            if (runGeneration != generation) return;
            String result = "Imported " + imported + " playlist" + (imported == 1 ? "" : "s")
                + " · " + tracks + " songs.";
            if (skipped > 0) {
                result += " Skipped " + skipped + " unavailable songs, local files or podcast episodes.";
            }
            // Per-playlist errors are joined with newlines into the error field, shown next to the
            // success summary.
            statusFor(runGeneration, "done", result, String.join("\n", errors), false);
        });
    }

    /**
     * Reads a playlist file on the worker and turns it into a preview: full content goes in
     * filePlaylists, summaries in playlists.
     */
    synchronized void openFile(Uri uri, String name) {
        if (busy) return;
        // A new file supersedes any pending release of the old preview.
        releaseFilesWhenIdle = false;
        int runGeneration = ++generation;
        status("loading", "Reading playlist file on your device…", "", true);
        worker.execute(() -> {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Could not open this playlist file.");
                // Limits the value passed to PlaylistFile to one eighth of the heap, kept between
                // 4 and 32 MiB. A 256 MiB heap gives 32 MiB, a 64 MiB heap gives 8 MiB, and a 16
                // MiB heap gives 4 MiB.
                long budget = Math.max(4L * 1024 * 1024,
                    Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8));
                JSONArray parsed = new PlaylistFile(budget).read(input, name);
                synchronized (this) {
                    check(runGeneration);
                    // The previous preview, or the Spotify list, is replaced in one locked step,
                    // so a poller never sees a mix of the two.
                    filePlaylists.clear(); playlists = new JSONArray(); fileMode = true;
                    for (int i = 0; i < parsed.length(); i++) {
                        JSONObject playlist = parsed.getJSONObject(i);
                        filePlaylists.put(playlist.getString("id"), playlist);
                        playlists.put(new JSONObject().put("id", playlist.getString("id"))
                            .put("title", playlist.getString("title"))
                            .put("total", playlist.getInt("total")).put("fileImport", true));
                    }
                }
                statusFor(runGeneration, "ready",
                    "Choose the playlists to import. Your file stays on this device.", "", false);
            } catch (Exception error) {
                if (runGeneration == generation) statusFor(runGeneration, "idle", "",
                    friendly(error), false);
            }
        });
    }

    private SpotifyApi api(int runGeneration) {
        // Each SpotifyApi gets a fetcher bound to this run's generation, so every page request can
        // be cancelled.
        return new SpotifyApi(url -> request(url, runGeneration));
    }

    private JSONObject request(String url, int runGeneration) throws Exception {
        URI uri = new URI(url);
        // Only HTTPS to api.spotify.com on the default port is allowed, so the bearer token is
        // never sent to another host even if a page link points elsewhere.
        if (!"https".equals(uri.getScheme()) || !"api.spotify.com".equals(uri.getHost())
                || uri.getPort() != -1) throw new IOException("Invalid Spotify request");
        boolean refreshed = false;
        // Allows at most four attempts: one forced token refresh after a 401, and waits of up to
        // 30 seconds after a 429 on the first three attempts. For example, 429 three times then
        // 429 again throws on the fourth.
        for (int attempt = 0; attempt < 4; attempt++) {
            check(runGeneration);
            try {
                return http(url, "GET", token(runGeneration, refreshed), null);
            } catch (ApiError response) {
                if (response.code == 401 && !refreshed) refreshed = true;
                else if (response.code == 429 && response.retrySeconds <= 30 && attempt < 3) {
                    statusFor(runGeneration, phase, "Spotify is busy. Retrying in "
                        + response.retrySeconds + " seconds…", "", true);
                    // Waits in 200 ms slices so a cancel takes effect during a long Retry-After
                    // pause.
                    long deadline = SystemClock.elapsedRealtime() + response.retrySeconds * 1000L;
                    while (SystemClock.elapsedRealtime() < deadline) {
                        check(runGeneration); Thread.sleep(200);
                    }
                } else throw response;
            }
        }
        // Reached when the attempts run out without success, for example when the last attempt
        // gets a 401 after three waits for 429.
        throw new IOException("Spotify is busy. Please try again shortly.");
    }

    private String token(int runGeneration, boolean forceRefresh) throws Exception {
        JSONObject tokens = store.read();
        check(runGeneration);
        // A stored token is reused only while more than 60 seconds remain before it expires; a
        // forced refresh skips this.
        if (!forceRefresh && tokens.optLong("expires_at") > System.currentTimeMillis() + 60_000)
            return tokens.getString("access_token");
        String refresh = tokens.optString("refresh_token");
        if (refresh.isEmpty()) throw new IOException("Please connect your Spotify account again.");
        try {
            JSONObject response = http("https://accounts.spotify.com/api/token", "POST", null,
                form("grant_type", "refresh_token", "refresh_token", refresh,
                    "client_id", CLIENT_ID));
            saveTokens(response, refresh, runGeneration);
            return response.getString("access_token");
        } catch (ApiError response) {
            // A 400 or 401 on refresh means the refresh token is no longer accepted, so the stored
            // tokens are dropped and the user must sign in again.
            if (response.code == 400 || response.code == 401) {
                synchronized (this) {
                    check(runGeneration);
                    store.clear(); connected = false;
                }
                throw new IOException("Your Spotify connection expired. Please sign in again.");
            }
            throw response;
        }
    }

    private synchronized void saveTokens(JSONObject response, String previousRefresh,
            int runGeneration) throws Exception {
        check(runGeneration);
        String access = response.getString("access_token");
        // The refresh response may leave out refresh_token, in which case the previous one is
        // kept.
        String refresh = response.optString("refresh_token", previousRefresh);
        if (access.isEmpty() || refresh.isEmpty())
            throw new IOException("Spotify did not complete sign-in. Please try again.");
        store.write(new JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_at", System.currentTimeMillis() + response.optLong("expires_in", 3600) * 1000L));
    }

    /**
     * Takes alternating names and values and URL-encodes each one; an odd number of arguments
     * throws on the missing value.
     */
    static String form(String... values) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(values[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(values[i + 1], "UTF-8"));
        }
        return body.toString();
    }

    private static JSONObject http(String url, String method, String bearer, String body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Authorization header is only ever sent to the URL
        // given.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
        c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = c.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Any non-2xx status becomes an ApiError carrying the status code and a Retry-After
            // value in seconds.
            if (code < 200 || code >= 300) {
                int retrySeconds = 5;
                try {
                    // A missing or non-numeric Retry-After makes the parse fail, leaving the
                    // 5-second default; a value of 0 becomes 1.
                    retrySeconds = Math.max(1, Integer.parseInt(c.getHeaderField("Retry-After")));
                } catch (Exception ignored) {}
                throw new ApiError(code, retrySeconds);
            }
            try (InputStream stream = c.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    // The size is checked before writing, so no more than 8 MiB of a response is
                    // ever buffered.
                    if (data.size() + read > 8 * 1024 * 1024)
                        throw new IOException("Spotify returned an oversized page");
                    data.write(buffer, 0, read);
                }
                return new JSONObject(data.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Carries the HTTP status and retry delay so request(), token() and friendly() can branch on
     * them.
     */
    private static final class ApiError extends IOException {
        final int code, retrySeconds;
        ApiError(int code, int retrySeconds) { this.code = code; this.retrySeconds = retrySeconds; }
    }

    /**
     * Turns an exception into a message for the user; ApiError codes come first because ApiError
     * is also an IOException.
     */
    private static String friendly(Exception error) {
        if (error instanceof ApiError) {
            int code = ((ApiError) error).code;
            if (code == 403) return "Spotify did not allow access. You may need approval to use this connection; only playlists you own or collaborate on can be imported.";
            if (code == 401) return "Please reconnect your Spotify account.";
            if (code == 429) return "Spotify's request limit was reached. Please try again later.";
            return "Spotify could not complete this request (" + code + "). Please try again.";
        }
        if (error instanceof SocketTimeoutException || error instanceof UnknownHostException)
            return "Could not reach Spotify. Check your connection and try again.";
        // Other IOExceptions already carry the messages written in this class for the user, so
        // they are shown as they are.
        if (error instanceof IOException) return error.getMessage();
        return "Could not import this playlist. Please try again.";
    }
}
