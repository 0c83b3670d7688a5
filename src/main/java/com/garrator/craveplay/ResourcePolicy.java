/*
 * Decides how much device capacity background work may use. conserve flags low-RAM devices,
 * power-save mode or a low battery that is not charging. importReaders turns memory figures into a
 * count of parallel import readers from 1 to 6. Its Context overloads read live ActivityManager
 * data and pass it to the pure overloads. The remaining methods map a mode or reader count to
 * fixed timings and render sizes.
 */
package com.garrator.craveplay;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

final class ResourcePolicy {
    /**
     * 120,000 ms is two minutes.
     */
    static final long IDLE_BROWSER_MS = 120_000L;

    private ResourcePolicy() {}

    static boolean conserve(Context context) {
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        if (activity != null && activity.isLowRamDevice()) return true;
        PowerManager power = context.getSystemService(PowerManager.class);
        BatteryManager battery = context.getSystemService(BatteryManager.class);
        // Battery at 15% or below while not charging counts as critical.
        int percent = battery == null ? -1 : battery.getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // A missing BatteryManager yields -1, which the percent >= 0 test excludes, so an unknown
        // level never counts as critical.
        boolean critical = battery != null && !battery.isCharging()
                && percent >= 0 && percent <= 15;
        return (power != null && power.isPowerSaveMode()) || critical;
    }

    /**
     * Passing current 0 applies the stricter first-time thresholds.
     */
    static  int importReaders(boolean lowMemory, int memoryClass, long available, long low, boolean conserve) {
        return importReaders(lowMemory, memoryClass, available, low, conserve, 0);
    }

    static int  importReaders(boolean lowMemory, int memoryClass, long available, long low, boolean conserve, int current) {
        // 268,435,456 bytes is 256 MiB; available memory at or below that, or at or below twice
        // the system low threshold, forces a single reader.
        if (lowMemory || conserve || available <= Math.max(268_435_456L, low * 2)) {
            return 1;
        }
        // Scale the reader count with the memory class and available memory.
        if (memoryClass >= 256 && available >= 768L * 1_048_576L) {
            // A current count is kept with less memory than reaching it needs. Example: class 256
            // with 2,048 MiB free gives 4 from current 0, since 3,072 MiB is needed for 6. From
            // current 6 it stays at 6, since only 1,536 MiB is needed.
            int mb = current >= 6 ? 1536 : 3072;
            if (memoryClass >= 256 && available >= mb * 1_048_576L) {
                return 6;
            }
            mb = current >= 4 ? 1024 : 1536;
            if (available >= mb * 1_048_576L) {
                return 4;
            }
            return 3;
        }
        return 2;
    }

    static int importReaders(Context context) {
        return importReaders(context, 0);
    }

    static int importReaders(Context context, int current) {
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activity.getMemoryInfo(memory);
        // A low-RAM device and the system low-memory flag both count as low memory; the system
        // threshold becomes low.
        return importReaders(activity.isLowRamDevice() || memory.lowMemory,
                activity.getMemoryClass(), memory.availMem, memory.threshold, conserve(context),
                current);
    }

    /** Upper bound for the number of import readers. */
    static int maxImportReaders(boolean lowMemory, int memoryClass) {
        if (lowMemory) return 1;
        if (memoryClass < 256) return 2;
        return 6;
    }

    /** Interval between UI updates in milliseconds. */
    static long uiTick(boolean dynamic, boolean idle) {
        if (dynamic) return 500L;
        // The idle state gets the shorter one-second interval and the non-idle state five seconds.
        return idle ? 1_000L : 5_000L;
    }

    /** Render size for the given reader limit. */
    static int renderWidth(int readers) {
        // A reader count of one or less, including zero, selects the smaller 360 by 640 size; any
        // higher count selects 540 by 960.
        return readers <= 1 ? 360 : 540;
    }

    static int renderHeight(int readers) {
        return readers <= 1 ? 640 : 960;
    }
}
