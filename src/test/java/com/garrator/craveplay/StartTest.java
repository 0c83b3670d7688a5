/*
 * Starts the main activity through the shared test host, collects the texts its first screen shows
 * and saves a PNG snapshot of its window, then requires Home and Search among those texts and a
 * bound playback service.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: the app as its launcher starts it. Prints what the first screen shows and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void startsToTheCatalogWithPlayerBound() throws Exception {
        MainActivity activity = Host.start().get();
        View root = activity.getWindow().getDecorView();
        List<String> texts = Host.visibleTexts(root);
        System.out.println("First screen: " + texts);
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid-out root with zero
        // size still gets a 1x1 bitmap.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The message carries every text seen, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.contains("Home") && texts.contains("Search"));
        assertNotNull(activity.playbackService);
    }
}
