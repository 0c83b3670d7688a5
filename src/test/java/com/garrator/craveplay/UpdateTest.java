package com.garrator.craveplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The update check, the required-update gate, the download, its verification and the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.MappedApk.class)
public class UpdateTest {
    /** The update stand-in's folder (stubs/servers/updates.py): its releases, key and policy. */
    static final File SERVER = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "updates");

    /**
     * Android's APK signature verifier reads the archive through mmap, which the JVM under
     * Robolectric cannot: the device's part, the same bytes read from the file. Its checks all run.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedApk {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            FileChannel file = new FileInputStream(fd).getChannel();
            while (bytes.hasRemaining() && file.read(bytes, start + bytes.position()) >= 0) {}
            bytes.flip();
            Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        }
    }

    @Before public void installedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed app carries the developer's certificate, the one the releases are signed with,
        // and the user has let it install apps.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Files.readAllBytes(new File(SERVER, "release.der").toPath()))};
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void serverAsStarted() {
        new File(SERVER, "policy.json").delete();
        new File(SERVER, "releases/craveplay-86-tampered.apk").delete();
    }

    @Test public void requiredUpdateHoldsTheAppUntilDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        offer("craveplay-86.apk", 86);
        // The device has been up a while: checks are at least 15 seconds apart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ActivityController<MainActivity> main = Host.start();
        Intent shown = started(main.get(), UPDATE);
        List<String> received = Files.readAllLines(new File(SERVER, "received.jsonl").toPath());
        JSONObject identity = new JSONObject(received.get(received.size() - 1));
        assertEquals("direct", identity.getString("campaign"));
        assertEquals(85, identity.getInt("version_code"));
        // Past the gate the app does nothing: a page message is dropped.
        main.get().handleSpotifyMessage(new JSONObject().put("kind", "openSettings"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.pause();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, shown).setup().get();
        View screen = update.getWindow().getDecorView();
        List<String> texts = Host.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Version 1.14 of CravePlay is available.")
                && texts.contains("Please update to continue using the app."));
        assertFalse(texts.contains("Remind me later"));
        Host.tap(screen, "Update now");
        until(() -> Host.find(screen, "Install"));
        assertTrue(Host.visibleTexts(screen).contains("The update has been downloaded and verified."));
        Host.tap(screen, "Install");
        Intent installer = started(update, intent -> Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()));
        assertEquals("content://com.garrator.craveplay.updates/update.apk", installer.getDataString());
        // What Android's installer reads through that URI is the signed release.
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.garrator.craveplay.updates");
        try (InputStream in = update.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(SERVER, "releases/craveplay-86.apk").toPath()),
                    in.readAllBytes());
        }

        // Leaving the update screen does not free the app: the next resume stops again.
        update.onBackPressed();
        main.resume();
        started(main.get(), UPDATE);
        assertTrue(UpdateManager.blocked());
    }

    @Test public void manualCheckFindsNothingNewThenATamperedReleaseFailsVerification() throws Exception {
        MainActivity main = Host.start().get();
        UpdateManager.checkNow(main);
        View screen = open(started(main, UPDATE));
        until(() -> Host.find(screen, "You're up to date"));
        assertTrue(Host.visibleTexts(screen).contains("You have the latest available version of CravePlay."));
        Host.tap(screen, "Close");

        // Release 86 changed after signing (a byte of its first entry's header); the policy's
        // checksum is of what is served, so only the signature can tell.
        byte[] apk = Files.readAllBytes(new File(SERVER, "releases/craveplay-86.apk").toPath());
        apk[10] ^= 1;
        Files.write(new File(SERVER, "releases/craveplay-86-tampered.apk").toPath(), apk);
        offer("craveplay-86-tampered.apk", 1);
        // An optional update's notice is due until it has been shown for that version.
        UpdatePolicy optional = new UpdatePolicy(Files.readString(new File(SERVER, "policy.json").toPath()),
                main.getPackageName());
        assertTrue(optional.show(85, 85));
        assertFalse(optional.show(85, 86));
        UpdateManager.checkNow(main);
        View offered = open(started(main, UPDATE));
        until(() -> Host.find(offered, "Update now"));
        Host.tap(offered, "Update now");
        until(() -> Host.find(offered, "The update could not be verified."));
        List<String> texts = Host.visibleTexts(offered);
        assertTrue(texts.toString(), texts.contains("The downloaded file is not a valid app package.")
                && texts.contains("Retry download") && texts.contains("Remind me later"));
        assertFalse(texts.contains("Install"));
        assertFalse(UpdateFiles.preparedFile(main).exists());
    }

    /** Writes the policy the stand-in answers: version 86 (1.14) in this release file. */
    static void offer(String release, int minimum) throws Exception {
        byte[] apk = Files.readAllBytes(new File(SERVER, "releases/" + release).toPath());
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        Files.writeString(new File(SERVER, "policy.json").toPath(), new JSONObject()
                .put("schemaVersion", 1).put("packageName", "com.garrator.craveplay").put("enabled", true)
                .put("latestVersionCode", 86).put("minimumVersionCode", minimum).put("latestVersionName", "1.14")
                .put("apkUrl", "https://updates.example/releases/updates/" + release).put("sha256", sha256)
                .toString());
    }

    /** The host opens the activity the app started. */
    static View open(Intent intent) {
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    static final Predicate<Intent> UPDATE = intent -> intent.getComponent() != null
            && UpdateActivity.class.getName().equals(intent.getComponent().getClassName());

    /** The next activity start of this kind, once the app's worker thread has posted it. */
    static Intent started(Activity from, Predicate<Intent> kind) throws Exception {
        return until(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && kind.test(next) ? next : null;
        });
    }

    /** Runs the main thread until what the app's worker threads post has arrived. */
    static <T> T until(Supplier<T> awaited) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        for (;;) {
            ShadowLooper.idleMainLooper();
            T value = awaited.get();
            if (value != null) return value;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
