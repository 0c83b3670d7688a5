package com.garrator.craveplay;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds an Authorization-bearing credential only in process memory behind an opaque lease. */
final class DeviceProxy {
    private static final okhttp3.ConnectionPool pool = new okhttp3.ConnectionPool(12, 30, TimeUnit.SECONDS);
    private static final okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
    private static final OkHttpClient directClient = new OkHttpClient.Builder()
        .connectionPool(pool).dispatcher(dispatcher).proxy(Proxy.NO_PROXY).retryOnConnectionFailure(false).build();
    private static final LinkedHashMap<String, Lease> leases =
            new LinkedHashMap<>(64, 0.75f, true);
    private static final ThreadPoolExecutor warmWorkers = warmPool();
    private static final ArrayDeque<Warm> warm = new ArrayDeque<>();
    private static final java.util.Set<ProxyFallback.Cancellation> warmJobs = new HashSet<>();

    private static ThreadPoolExecutor warmPool() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(4));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static String fingerprint(JSONObject config) throws Exception {
        String username = config.getString("username").replace(config.getString("session_id"), "{session}");
        String identity = new JSONArray().put(config.getString("host")).put(config.getInt("port"))
            .put(username).put(config.getString("password")).put(config.optLong("revision")).toString();
        return android.util.Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
            identity.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
    }

    static void clearWarm() {
        synchronized (warm) {
            warm.clear();
            for (ProxyFallback.Cancellation job : warmJobs) job.cancel();
        }
    }

    static void offerWarm(String leaseId, String fingerprint, String network, long elapsed) {
        synchronized (warm) {
            if (warm.size() < 2) warm.addLast(new Warm(leaseId, fingerprint, network, elapsed));
        }
    }

    static String takeWarm(String fingerprint, String network, long elapsed) {
        synchronized (warm) {
            while (!warm.isEmpty()) {
                Warm item = warm.removeFirst();
                if (elapsed >= item.at && elapsed - item.at < 25_000 && item.fingerprint.equals(fingerprint)
                    && item.network.equals(network) && !network.isEmpty()) return item.id;
            }
        }
        return "";
    }

    static void prewarm(Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (StreamingRouteMemory.effectiveMode(applicationContext) != StreamingNetworkPolicy.ON) return;
        final String network = StreamingRouteMemory.network(applicationContext);
        if (network.isEmpty()) return;
        final boolean constrained = ResourcePolicy.conserve(applicationContext);
        final int targetWarm = constrained ? 1 : 2, maxJobs = constrained ? 1 : 4;
        synchronized (warm) {
            long elapsed = SystemClock.elapsedRealtime();
            warm.removeIf(item -> elapsed < item.at || elapsed - item.at >= 25_000
                || !network.equals(item.network));
            while (warm.size() < targetWarm && warmJobs.size() < maxJobs) {
                final ProxyFallback.Cancellation cancellation = new ProxyFallback.Cancellation();
                warmJobs.add(cancellation);
                warmWorkers.execute(() -> {
                    JSONObject configuration = null; String leaseId = "";
                    try {
                        cancellation.deadlineAt = SystemClock.elapsedRealtime() + 2_000;
                        configuration = configuration(applicationContext, "audio", "", cancellation, false);
                        leaseId = new JSONObject(remember(configuration)).getString("lease_id");
                        JSONObject result = new JSONObject(YoutubeHttp.request(leaseId,
                            "https://www.youtube.com/sw.js_data", "GET", "{\"User-Agent\":\"Mozilla/5.0\"}",
                            "", 1200, cancellation));
                        cancellation.check();
                        if (result.optInt("status") == 200 && StreamingRouteMemory.effectiveMode(applicationContext)
                            == StreamingNetworkPolicy.ON
                            && network.equals(StreamingRouteMemory.network(applicationContext))) {
                            offerWarm(leaseId, fingerprint(configuration), network, SystemClock.elapsedRealtime());
                            synchronized (warm) { if (warm.size() >= targetWarm)
                                for (ProxyFallback.Cancellation job : warmJobs) if (job != cancellation) job.cancel(); }
                        }
                    } catch (Exception ignored) {
                    } finally { synchronized (warm) { warmJobs.remove(cancellation); } }
                });
            }
        }
    }

    /** Returns a proxy lease for the given kind, preferring a prewarmed one for fast media attempts. */
    static String issue(Context context, String kind, String sourceJson,
                        ProxyFallback.Cancellation cancellation) throws Exception {
        JSONObject config = configuration(context, kind, sourceJson, cancellation, false);
        JSONObject response = null;
        if (cancellation != null && cancellation.fastMedia && !cancellation.attemptId.isEmpty()
            && (kind.equals("audio") || kind.equals("resolve_track"))) {
            String id = takeWarm(fingerprint(config), StreamingRouteMemory.network(context),
                SystemClock.elapsedRealtime());
            synchronized (leases) { Lease hit = leases.get(id); if (hit != null && hit.expires > System.currentTimeMillis())
                    response = new JSONObject().put("url", hit.url).put("lease_id", hit.id)
                        .put("session_id", hit.session).put("warmed_proxy", true); }
        }
        if (response == null) response = new JSONObject(remember(config));
        if (config.optJSONObject("cached_match") != null)
            response.put("cached_match", config.getJSONObject("cached_match"));
        return response.toString();
    }

    /** Returns the cached match as a JSON string, or the string "null" when there is none. */
    static String lookupMatch(Context context, String sourceJson,
                              ProxyFallback.Cancellation cancellation) throws Exception {
        JSONObject config = configuration(context, "resolve_track", sourceJson, cancellation, true);
        JSONObject match = config.optBoolean("lookup_only") ? config.optJSONObject("cached_match") : null;
        return match == null ? "null" : match.toString();
    }

    private static JSONObject configuration(Context context, String kind, String sourceJson,
                                            ProxyFallback.Cancellation cancellation, boolean lookupOnly)
            throws Exception {
        JSONObject call = SpotAffiliateTracker.telemetryIdentity(context)
                .put("kind", kind)
                .put("request_id", UUID.randomUUID().toString());
        if ((kind.equals("match") || kind.equals("resolve_track")) && !sourceJson.isEmpty()) {
            JSONObject source = new JSONObject(sourceJson);
            JSONObject safeSource = new JSONObject().put("id", source.optString("id"));
            if (source.optJSONArray("exclude") != null)
                safeSource.put("exclude", source.getJSONArray("exclude"));
            call.put("value", safeSource.toString());
        }
        if (lookupOnly) call.put("lookup_only", true);
        int timeout = lookupOnly ? 400 : 5000;
        if (cancellation != null) timeout = cancellation.timeout(timeout);
        OkHttpClient client = directClient.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS)
            .followRedirects(false).build();
        Call pending = client.newCall(new Request.Builder()
            .url("https://proxy-config.example/api/android/proxy-session")
            .header("User-Agent", "SpotPremium-Fallback/2").post(RequestBody.create(call.toString(),
                MediaType.parse("application/json"))).build());
        pending.timeout().timeout(timeout, TimeUnit.MILLISECONDS);
        if (cancellation != null) cancellation.attach(pending);
        try (Response response = pending.execute()) {
            if (response.code() != 200) throw new IOException("PROXY_CONFIG_HTTP_" + response.code());
            if (response.body() == null) throw new IOException("INVALID_PROXY_CONFIGURATION");
            try (java.io.InputStream input = response.body().byteStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancellation != null) cancellation.check();
                    if (output.size() + read > 16_384) throw new IOException("INVALID_PROXY_CONFIGURATION");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { if (cancellation != null) cancellation.detach(pending); }
    }

    static String remember(JSONObject config) throws Exception {
        Lease lease = new Lease(config);
        synchronized (leases) {
            long now = System.currentTimeMillis();
            leases.entrySet().removeIf(entry -> entry.getValue().expires < now);
            leases.put(lease.id, lease);
            while (leases.size() > 256)
                leases.remove(leases.keySet().iterator().next());
        }
        return new JSONObject().put("url", lease.url).put("lease_id", lease.id)
                .put("session_id", lease.session).toString();
    }

    static boolean available(JSONObject source) {
        String id = source.optString("proxy_lease");
        if (id.isEmpty()) return true;
        synchronized (leases) {
            Lease lease = leases.get(id);
            return lease != null && lease.expires > System.currentTimeMillis();
        }
    }

    static OkHttpClient youtubeClient(String id) throws IOException {
        if (id.isEmpty()) return directClient;
        synchronized (leases) {
            Lease lease = leases.get(id);
            if (lease != null && lease.expires > System.currentTimeMillis()) return lease.client;
        }
        throw new IOException("PROXY_SESSION_EXPIRED");
    }

    private static final DataSource.Factory EXPIRED = () -> new DataSource() {
        public long open(DataSpec s) throws IOException { throw new IOException("PROXY_SESSION_EXPIRED"); }
        public int read(byte[] b, int o, int l) throws IOException { throw new IOException("PROXY_SESSION_EXPIRED"); }
        public void addTransferListener(TransferListener l) {} public void close() {} public android.net.Uri getUri() { return null; }
    };

    static DataSource.Factory transport(JSONObject source, int timeout, String userAgent) throws Exception {
        // Authorization headers are dropped; proxy credentials come only from the lease client.
        java.util.Map<String, String> headers = new HashMap<>();
        JSONObject received = source.optJSONObject("headers");
        if (received != null) for (java.util.Iterator<String> keys = received.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!name.equalsIgnoreCase("Proxy-Authorization") && !name.equalsIgnoreCase("Authorization"))
                headers.put(name, received.getString(name));
        }
        String id = source.optString("proxy_lease");
        if (id.isEmpty()) return new OkHttpDataSource.Factory(directClient.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).build())
            .setUserAgent(userAgent).setDefaultRequestProperties(headers);
        java.net.URI uri = new java.net.URI(source.getString("url"));
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !host.endsWith(".googlevideo.com")
            || uri.getUserInfo() != null) throw new IOException("INVALID_PROXY_MEDIA_URL");
        Lease lease;
        synchronized (leases) { lease = leases.get(id); }
        if (lease == null || lease.expires < System.currentTimeMillis()) return EXPIRED;
        return new OkHttpDataSource.Factory(lease.client).setUserAgent(userAgent).setDefaultRequestProperties(headers);
    }

    private static final class Warm {
        final String id, fingerprint, network; final long at;
        Warm(String id, String fingerprint, String network, long at) {
            this.id = id; this.fingerprint = fingerprint; this.network = network; this.at = at;
        }
    }

    private static final class Lease {
        final String id, session, url; final OkHttpClient client; final long expires;
        Lease(JSONObject config) throws Exception {
            String host = config.getString("host"), username = config.getString("username"),
                    password = config.getString("password");
            int port = config.getInt("port"); id = config.getString("lease_id"); session = config.getString("session_id");
            expires = config.getLong("expires_at") * 1000;
            if (!"http".equals(config.getString("scheme")) || !host.matches("[A-Za-z0-9.-]{1,253}") ||
                    port < 1 || port > 65535 || !id.matches("[0-9a-f]{32}") ||
                    !session.matches("[0-9a-f]{24}") || username.isEmpty() || password.isEmpty())
                throw new IOException("INVALID_PROXY_CONFIGURATION");
            String encodedUsername = java.net.URLEncoder.encode(username, "UTF-8").replace("+", "%20");
            String encodedPassword = java.net.URLEncoder.encode(password, "UTF-8").replace("+", "%20");
            url = "http://" + encodedUsername + ":" + encodedPassword + "@" + host + ":" + port;
            String header = Credentials.basic(username, password, StandardCharsets.UTF_8);
            client = new OkHttpClient.Builder().connectionPool(pool).dispatcher(dispatcher)
                .proxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)))
                .proxyAuthenticator((route, response) -> {
                    if (response.request().header("Proxy-Authorization") != null) return null;
                    return response.request().newBuilder().header("Proxy-Authorization", header).build();
                }).authenticator(Authenticator.NONE)
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).followRedirects(true).followSslRedirects(false).build();
        }
    }
}
