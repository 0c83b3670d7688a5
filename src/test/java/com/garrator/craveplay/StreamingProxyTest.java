package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Create tapped five times opens the streaming-proxy dialog. On, a song's lookup and its
 * stream go through a lease from proxy-config and the forward proxy it names; Off, the next song
 * (prefetched through the proxy while On) never goes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingProxyTest {
    static final String GATE = "gate.proxy-config.example CONNECT ";

    @Test public void hiddenDialogRoutesSongsThroughTheProxy() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        long mark = Host.requestsMark();
        Host.streamingProxy(activity, "On \u2014 use proxy");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Streaming proxy: On"));
        Host.playTrack(activity, "cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale");
        String on = Host.requestsSince(mark);
        assertTrue(on, on.contains("proxy-config.example POST /api/android/proxy-session - 200"));
        assertTrue(on, on.contains(GATE + "www.youtube.com:443 - 200"));
        assertTrue(on, on.contains(GATE + "rr5---sn-4g5e6nsz.googlevideo.com:443 - 200"));
        assertEquals("proxy", Host.service.currentData.getString("route"));

        mark = Host.requestsMark();
        Host.streamingProxy(activity, "Off \u2014 device network only");
        Host.playTrack(activity, "cpTrkPaperLanterns0002", "Paper Lanterns", "Nora Vale");
        String off = Host.requestsSince(mark);
        assertFalse(off, off.contains(GATE));
        assertEquals("device", Host.service.currentData.getString("route"));
    }
}
