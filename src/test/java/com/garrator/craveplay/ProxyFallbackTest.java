/*
 * Switches the streaming proxy on, then creates a marker file while one track plays, under which
 * the lease request gets a 503. The marker is deleted in finally. The request log since the mark
 * must show the failed lease, a successful fallback request and no gate CONNECT. The service must
 * still record the proxy route and the expected audio id.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The streaming proxy's broker: with the proxy On but the lease service down, the fallback broker
 * matches the song and finds its audio, and it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyFallbackTest {
    @Test public void brokerAnswersWhenNoLeaseCanBeHad() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        Host.streamingProxy(activity, "On \u2014 use proxy");
        File down = new File(Host.STUBS, "proxy-config.down");
        long mark = Host.requestsMark();
        // The marker exists only during playTrack.
        down.createNewFile();
        try {
            Host.playTrack(activity, "cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale");
        } finally {
            // Deleting in finally keeps a failed playTrack from leaving the lease endpoint down
            // for later tests.
            down.delete();
        }
        String log = Host.requestsSince(mark);
        assertTrue(log, log.contains("proxy-config.example POST /api/android/proxy-session - 503"));
        assertTrue(log, log.contains("fallback.example POST /api/fallback/v9/request - 200"));
        // With no lease issued, no CONNECT may go to the gate host.
        assertFalse(log, log.contains("gate.proxy-config.example CONNECT "));
        // The route still reads proxy even though the broker answered instead of a lease.
        assertEquals("proxy", Host.service.currentData.getString("route"));
        assertEquals("GlsHrbrAud1", Host.service.currentData.getString("id"));
    }
}
