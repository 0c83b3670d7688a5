/*
 * Checks that MainActivity loads the catalog site in its WebView and injects a script carrying the
 * locale, the labels and the bridge name. It checks that the app's state is pushed to the page
 * once the page finishes loading. It checks that messages from the page open settings and that
 * they show and clear the browser-compatibility and browse-error notices. A second test traces
 * L10n.catalogUrl over language segments and foreign hosts.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The catalog page gets the app's script with its locale, and its messages act. */
@RunWith(RobolectricTestRunner.class)
public class CatalogPageTest {
    @Test public void pageGetsTheLocalisedScriptAndItsMessagesAct() throws Exception {
        MainActivity activity = Host.start().get();
        // The shadow records the last URL loaded, the last script evaluated and the WebViewClient
        // that was set.
        ShadowWebView page = shadowOf(activity.browser);
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://open.spotify.com/"));
        // Robolectric does not load pages, so the test calls onPageFinished itself to reach the
        // code that runs after load.
        page.getWebViewClient().onPageFinished(activity.browser, url);
        // After the script, the app's state goes to the page.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.SpotPremiumAudio&&window.SpotPremiumAudio.update({"));
        // The locale here is "en" with an empty prefix, so the labels map each phrase to itself,
        // as the next check shows.
        assertTrue(activity.browserScript.startsWith("window.__SPOT_LOCALE={locale:\"en\",prefix:\"\",labels:{"));
        assertTrue(activity.browserScript.contains("\"Popular artists\":\"Popular artists\""));
        assertTrue(activity.browserScript.contains("SpotPremiumBridge"));

        // Each message is a JSON object whose "kind" picks the action; openSettings starts
        // SettingsActivity.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "openSettings"));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.handleSpotifyMessage(new JSONObject().put("kind", "unsupportedBrowser").put("url", url));
        // The looper is idled so that anything the handler posted runs before the notice's
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.browserCompatibility.visible());
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Update browser component"));
        activity.handleSpotifyMessage(new JSONObject().put("kind", "browseError").put("url", url));
        // A browseError for the same URL adds a Try again control to the window.
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Try again"));
        activity.handleSpotifyMessage(new JSONObject().put("kind", "browseHealthy").put("url", url));
        // A browseHealthy message after the error removes that control, so find returns null.
        assertEquals(null, Host.find(activity.getWindow().getDecorView(), "Try again"));
    }

    @Test public void catalogLinksLoseAForeignLanguageSegment() {
        MainActivity activity = Host.start().get();
        // With the activity's locale "en", an intl-de segment is dropped, so .../intl-de/album/x
        // becomes .../album/x. An intl-en segment matches the locale and is kept. A URL on any
        // other host is returned unchanged.
        assertEquals("https://open.spotify.com/album/x",
                L10n.catalogUrl(activity, "https://open.spotify.com/intl-de/album/x"));
        assertEquals("https://open.spotify.com/intl-en/album/x",
                L10n.catalogUrl(activity, "https://open.spotify.com/intl-en/album/x"));
        assertEquals("https://example.com/intl-de/a", L10n.catalogUrl(activity, "https://example.com/intl-de/a"));
    }
}
