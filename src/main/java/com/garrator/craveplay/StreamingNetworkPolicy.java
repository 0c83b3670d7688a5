/*
 * Stores the user's proxy choice (automatic, always proxy, or device only) in preferences, maps
 * unknown values to automatic, and decides which route kinds a mode allows. Also detects a quick
 * five-tap gesture.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;

final class StreamingNetworkPolicy {
    static final int AUTO = 0;
    static final int ON = 1;
    static final int OFF = 2;

    static int mode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("streaming_network", Context.MODE_PRIVATE);
        return valid(prefs.getInt("proxy_mode", AUTO));
    }

    static void set(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("streaming_network", Context.MODE_PRIVATE);
        prefs.edit().putInt("proxy_mode", valid(value)).apply();
        // Turning the proxy off clears its warm state.
        if (valid(value) == OFF) DeviceProxy.clearWarm();
    }

    /**
     * AUTO accepts every route, ON accepts only "proxy", and OFF accepts everything except
     * "proxy", including a null route.
     */
    static boolean accepts(int mode, String route) {
        return mode == AUTO || (mode == ON ? "proxy".equals(route) : !"proxy".equals(route));
    }

    static String label(int mode) {
        if (mode == ON) return "On \u2014 use proxy";
        if (mode == OFF) return "Off \u2014 device network only";
        return "Automatic \u2014 device first, proxy recovery";
    }

    /**
     * Any stored or passed value other than ON or OFF reads as AUTO, so corrupt preferences fall
     * back to automatic.
     */
    static int valid(int mode) {
        return mode == ON || mode == OFF ? mode : AUTO;
    }

    // Fires on the fifth tap, each within 650 ms of the previous and all within 2.2 s of the first.
    static final class TapSequence {
        private int count;
        private long first;
        private long last;

        /**
         * For example, taps at 0, 500, 1000, 1500 and 2000 ms fire. Taps 600 ms apart reset on the
         * fifth, at 2400 ms, because it falls more than 2.2 s after the first, so that tap starts
         * a new count.
         */
        boolean tap(long now) {
            if (count == 0 || now - last > 650 || now - first > 2_200) {
                count = 0;
                first = now;
            }
            last = now;
            count++;
            if (count < 5) return false;
            count = 0;
            return true;
        }
    }

    private StreamingNetworkPolicy() {}
}
