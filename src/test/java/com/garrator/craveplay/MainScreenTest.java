/*
 * Starts MainActivity and taps the Search tab, then checks the JavaScript sent to the WebView.
 * When the page answers false, the app loads the search URL itself. Finally it marks the network
 * as lost and checks that the offline screen replaces the hidden browser.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** What MainActivity shows by itself: the tabs, the offline home when the network goes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test public void searchTabBrowsesTheCatalogAndOfflineHomeTakesOverWithoutNetwork() {
        MainActivity activity = Host.start().get();
        View root = activity.getWindow().getDecorView();
        Host.tap(root, "Search");
        // Advancing the looper one second lets the tab's script call reach the WebView.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowWebView page = shadowOf(activity.browser);
        // The tab first asks the page to navigate itself. The double negation turns the page's
        // answer into a boolean, so a missing navigate function gives false.
        assertEquals("!!(window.SpotPremiumNavigate && window.SpotPremiumNavigate(\"\\/search\"))",
                page.getLastEvaluatedJavascript());
        // A page without the script's navigation answers false; the app loads the page itself.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith("open.spotify.com/search"));

        Host.online(false);
        // The connection is marked offline before onLost is invoked directly, so the activity
        // finds no network when the callback runs.
        activity.networkCallback.onLost(null);
        ShadowLooper.idleMainLooper();
        assertNotNull(Host.find(root, "You're offline"));
        assertEquals(View.GONE, activity.browser.getVisibility());
    }
}
