/*
 * Performs one YouTube web-API call for a caller that passes everything as strings, and returns
 * the status, headers and body as one JSON string. The request is first checked against a fixed
 * set of hosts, paths and methods. It then goes through the DeviceProxy client for the profile,
 * with redirects off, caller headers filtered, size caps in both directions and timeouts that the
 * optional cancellation may shorten. When a cancellation is given, it is attached to the call for
 * its whole life and detached in finally.
 */
package com.garrator.craveplay;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Timeout;

import org.json.JSONObject;

final class YoutubeHttp {
    /**
     * Executes one allow-listed, unauthenticated YouTube API request.
     *
     * The returned JSON object contains the HTTP status, the response headers and the
     * standard-Base64 response body.
     */
    static String request(
            String leaseId,
            String urlString,
            String method,
            String headersJson,
            String bodyBase64,
            int timeoutMilliseconds,
            ProxyFallback.Cancellation cancellation)
            throws Exception {
        URI url = new URI(urlString);
        String path = url.getPath();
        if (!"https".equals(url.getScheme())
                || (!"www.youtube.com".equals(url.getHost())
                        && (!"music.youtube.com".equals(url.getHost())
                                || !"/youtubei/v1/search".equals(path)))
                || url.getUserInfo() != null
                || url.getPort() != -1
                || (!"/youtubei/v1/player".equals(path)
                        && !"/youtubei/v1/search".equals(path)
                        && !"/sw.js_data".equals(path))
                || (!"GET".equals(method) && !"POST".equals(method))) {
            throw new IOException("INVALID_YOUTUBE_API_REQUEST");
        }
        byte[] requestBody = Base64.decode(bodyBase64, Base64.DEFAULT);
        // The decoded body is capped at 256 KiB.
        if (requestBody.length > 256 * 1024) {
            throw new IOException("YOUTUBE_REQUEST_TOO_LARGE");
        }
        // Clamped to 1..8000 ms; for example, 20000 becomes 8000 and 0 becomes 1.
        int limit = Math.max(1, Math.min(8000, timeoutMilliseconds));
        int timeout = limit;
        if (cancellation != null) {
            timeout = cancellation.timeout(limit);
        }
        // Redirects are disabled, so a 3xx response is returned to the caller as-is instead of
        // being followed.
        OkHttpClient client =
                DeviceProxy.youtubeClient(leaseId)
                        .newBuilder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .build();
        Request.Builder builder = new Request.Builder().url(urlString);
        JSONObject headers = new JSONObject(headersJson);
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
            String name = names.next();
            String lower = name.toLowerCase(Locale.ROOT);
            // These headers are dropped silently; OkHttp sets them itself and only decompresses
            // bodies when it chose accept-encoding.
            if (Arrays.asList("host", "connection", "content-length", "accept-encoding",
                    "proxy-authorization").contains(lower)) {
                continue;
            }
            // Credentials cause an error rather than being dropped, so an authenticated request is
            // never sent without them.
            if (lower.equals("cookie") || lower.equals("authorization")) {
                throw new IOException("AUTHENTICATED_YOUTUBE_REQUEST_NOT_SUPPORTED");
            }
            builder.header(name, headers.getString(name));
        }
        // POST sends the body with the Content-Type header found by its exact key, defaulting to
        // application/json, while GET gets a null body as OkHttp requires.
        builder.method(
                method,
                "POST".equals(method)
                        ? RequestBody.create(
                                requestBody,
                                MediaType.parse(headers.optString("Content-Type", "application/json")))
                        : null);
        Call call = client.newCall(builder.build());
        // OkHttp's read timeout resets while bytes continue to arrive. The overall 8-second
        // cap therefore bounds slow responses as well as connect and read stalls.
        Timeout callTimeout = call.timeout();
        // The whole call is bounded by twice the limit, capped at 8000; for example, a limit of
        // 3000 allows 6000 and a limit of 5000 allows 8000.
        callTimeout.timeout(cancellation == null ? Math.min(8000, limit * 2)
                        : cancellation.timeout(Math.min(8000, limit * 2)),
                TimeUnit.MILLISECONDS);
        if (cancellation != null) {
            cancellation.attach(call);
        }
        // try-with-resources closes the response even when a size or cancellation check throws.
        try (Response response = call.execute()) {
            ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
            if (response.body() != null) {
                try (InputStream in = response.body().byteStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checking between chunks lets a cancellation stop a long download midway.
                        if (cancellation != null) cancellation.check();
                        // The 4 MiB cap is tested before writing, so the buffer never grows past
                        // it.
                        if (bodyOut.size() + read > 4 * 1024 * 1024) {
                            throw new IOException("YOUTUBE_RESPONSE_TOO_LARGE");
                        }
                        bodyOut.write(buffer, 0, read);
                    }
                }
            }
            JSONObject observed = new JSONObject();
            for (String name : response.headers().names()) {
                // response.header returns the last value, so a repeated header name keeps only one
                // value.
                observed.put(name, response.header(name));
            }
            return new JSONObject()
                    .put("status", response.code())
                    .put("headers", observed)
                    .put(
                            "body",
                            Base64.encodeToString(
                                    bodyOut.toByteArray(), Base64.NO_WRAP))
                    .toString();
        } finally {
            if (cancellation != null) {
                cancellation.detach(call);
            }
        }
    }

    private YoutubeHttp() {
    }
}
