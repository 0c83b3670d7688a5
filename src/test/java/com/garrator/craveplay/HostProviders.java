package com.garrator.craveplay;

import android.app.Application;

import androidx.media3.session.MediaSession;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: Android creates the manifest's providers
 * before Application.onCreate, which SpotApplication.onCreate reaches through super.onCreate().
 * Android starts each run in a new process, where Robolectric keeps one class loader for all
 * tests: the process-wide state that the start builds (androidx.startup's initializer, WorkManager,
 * the crash handler's guard, the library view cache, the update gate, the lyrics repository,
 * Media3's sessions by id, the saved item playing) begins empty again, so each test's app gets its
 * own.
 */
@Implements(Application.class)
public class HostProviders extends ShadowApplication {
    @Implementation
    protected void onCreate() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(CrashCapture.class, "installed", false);
        ReflectionHelpers.setStaticField(LibraryViewState.class, "shared", null);
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LyricsRepository.class, "shared", null);
        ReflectionHelpers.setStaticField(PlaybackService.class, "activeOfflineKey", "");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MediaSession.class, "SESSION_ID_TO_SESSION_MAP")).clear();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.garrator.craveplay.androidx-startup");
    }
}
