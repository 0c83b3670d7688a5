package com.garrator.craveplay;

import android.app.Application;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part that Robolectric leaves out: Android creates the manifest's providers
 * before Application.onCreate, which SpotApplication.onCreate reaches through super.onCreate().
 */
@Implements(Application.class)
public class HostProviders extends ShadowApplication {
    @Implementation
    protected void onCreate() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.garrator.craveplay.androidx-startup");
    }
}
