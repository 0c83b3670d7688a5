/*
 * Registers itself on the given WebView under SpotImportBridge for the open.spotify.com origin.
 * Each message passes a second origin and main-frame check before its string data, together with
 * the WebView, goes to the receiver callback.
 */
package com.garrator.craveplay;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Receives page responses over a page-lifetime WebMessageListener, accepting only messages from
 * the primary frame of https://open.spotify.com.
 */
final class SpotifyImportTransport implements WebViewCompat.WebMessageListener {
    /**
     * Assigned after construction; messages arriving while it is null are dropped.
     */
    BiConsumer<WebView, String> receiver;

    SpotifyImportTransport(WebView webView) {
        WebViewCompat.addWebMessageListener(webView, "SpotImportBridge",
                Collections.singleton("https://open.spotify.com"), this);
    }

    @Override public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean primaryFrame, JavaScriptReplyProxy replyProxy) {
        if (!primaryFrame || !"https".equals(sourceOrigin.getScheme())
                || !"open.spotify.com".equals(sourceOrigin.getHost())) return;
        // Read once into a local, so a concurrent reassignment can't turn it null between the
        // check and the call.
        BiConsumer<WebView, String> value = receiver;
        if (value != null) value.accept(view, message.getData());
    }
}
