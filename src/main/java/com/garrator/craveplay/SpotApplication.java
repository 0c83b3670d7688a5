package com.garrator.craveplay;

import android.app.Application;
import android.content.ComponentCallbacks2;

public final class SpotApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in every process, ahead of the process check, so secondary processes get crash
        // capture too.
        CrashCapture.install(this);
        // Only the main process (no ":" suffix) starts telemetry and updates.
        if (!Telemetry.process().contains(":")) {
            Telemetry.start(this);
            UpdateManager.install(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Secondary processes skip trimming.
        if (Telemetry.process().contains(":")) return;
        // Trim for running-low and above, but not when only the UI was hidden.
        if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            PageAudioPrefetch.trimIfStarted(level);
            LocalExtractor.trimMemory();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Telemetry.process().contains(":")) return;
        // onLowMemory is treated as the most severe trim level.
        PageAudioPrefetch.trimIfStarted(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        LocalExtractor.trimMemory();
    }
}
