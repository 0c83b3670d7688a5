/*
 * Drives Settings through its own views, the way a user would. It opens the screen from the main
 * screen's gear, then changes the Playback section's gapless switch and crossfade bar and the
 * Media Quality section's Wi-Fi choice. After each change it reads the stored result back through
 * MediaPreferences.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The header's settings button opens Settings, whose choices are saved for playback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void settingsSaveGaplessCrossfadeAndQuality() {
        MainActivity main = Host.start().get();
        main.settingsGear.performClick();
        // Robolectric does not launch activities itself, so the intent the gear click started is
        // taken from the shadow and built into a running SettingsActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View root = settings.getWindow().getDecorView();

        Host.tap(root, "Playback");
        // The decor view is read again after the tap so that later searches look at what the
        // Playback section now shows.
        root = settings.getWindow().getDecorView();
        Switch gapless = (Switch) Host.find(root, Switch.class);
        gapless.performClick();
        assertFalse(MediaPreferences.gapless(settings));
        android.widget.SeekBar crossfade = (android.widget.SeekBar) Host.find(root, android.widget.SeekBar.class);
        // The listener is called directly with fromUser true, as a drag would; the test expects 6
        // to be stored and the label to read "6 sec".
        shadowOf(crossfade).getOnSeekBarChangeListener().onProgressChanged(crossfade, 6, true);
        assertEquals(6, MediaPreferences.crossfade(settings));
        assertEquals("6 sec", ((android.widget.TextView) Host.find(root, "6 sec")).getText().toString());

        // Back leaves Playback for the list of sections, where Media Quality is tapped next.
        settings.onBackPressed();
        Host.tap(settings.getWindow().getDecorView(), "Media Quality");
        root = settings.getWindow().getDecorView();
        android.widget.RadioGroup wifi = (android.widget.RadioGroup) Host.find(root, android.widget.RadioGroup.class);
        // Child 2 of the Wi-Fi group is expected to store "high", and child 4 is expected to be
        // disabled.
        wifi.getChildAt(2).performClick();
        assertEquals("high", MediaPreferences.quality(settings, "wifi"));
        assertFalse(wifi.getChildAt(4).isEnabled());
    }
}
