/*
 * The update screen. It offers the policy UpdateManager passes in, or the one a manual check
 * fetches, downloads and verifies the APK through UpdateFiles on a worker thread, asks for the
 * install permission when it is missing and hands the prepared file to Android's installer through
 * UpdateApkProvider. Each step rebuilds the whole view tree in code.
 */
package com.garrator.craveplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    /** Request codes: 1 is the install-permission settings screen, 2 is Android's installer. */
    private static final int PERMISSION = 1, INSTALLER = 2;
    /** Null until a policy is offered; a manual check starts without one. */
    private UpdatePolicy policy;
    private File apk;
    /** The one running check, download or hand-over; onDestroy interrupts it. */
    private Thread work;
    /** True once the user came back from the permission screen, so a refusal reads "still disabled". */
    private boolean permissionAsked;
    private LinearLayout body;
    private TextView heading, detail;
    /** Only the busy screens have a bar; late progress posts see null and are dropped. */
    private ProgressBar bar;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(UpdateUi.SURFACE); getWindow().setNavigationBarColor(UpdateUi.SURFACE);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        if (getIntent().getBooleanExtra("manual_check", false)) { check(); return; }
        try { offer(new UpdatePolicy(getIntent().getStringExtra("available_policy"), getPackageName()), null); }
        catch (Exception invalid) { leave(); }
    }

    /** Back leaves like Close; a required update comes back at the next check. */
    @Override public void onBackPressed() { leave(); }

    @Override protected void onDestroy() {
        if (work != null) work.interrupt();
        super.onDestroy();
    }

    /** Reopens the gate with the one-minute hold on optional prompts. */
    private void leave() { UpdateManager.allow(); finish(); }

    /** Remind me later holds optional prompts back for an hour. */
    private void postpone() { event("postponed"); UpdateManager.allow(true); finish(); }

    private void event(String stage) {
        try { UpdateEvents.record("update_flow", new JSONObject().put("stage", stage)); } catch (Exception ignored) {}
    }

    private void run(Runnable task) { work = new Thread(task); work.start(); }

    private void screen(int title, String message) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UpdateUi.SURFACE);
        root.setOnApplyWindowInsetsListener((view, insets) -> { root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        int pad = UpdateUi.dp(this, 24); body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        setContentView(root);
        line(getString(R.string.up_l10n_app_update), 14);
        heading = UpdateUi.heading(this, getString(title), 26); heading.setPadding(0, UpdateUi.dp(this, 8), 0, 0);
        body.addView(heading);
        bar = null;
        if (message != null) line(message, 16);
    }

    private TextView line(String value, int sp) {
        TextView t = UpdateUi.text(this, value, sp, UpdateUi.PRIMARY);
        t.setPadding(0, UpdateUi.dp(this, 12), 0, 0); body.addView(t);
        return t;
    }

    private void button(int label, boolean primary, Runnable action) {
        TextView b = UpdateUi.heading(this, getString(label), 16); b.setGravity(Gravity.CENTER);
        b.setBackground(UpdateUi.rounded(primary ? UpdateUi.GREEN : 0x33f5f7fa, 24, this));
        b.setMinHeight(UpdateUi.dp(this, 48)); b.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = UpdateUi.dp(this, 16);
        body.addView(b, params);
    }

    /** A required update offers no postponing. */
    private void later() {
        if (!policy.required(85)) button(R.string.up_l10n_remind_me_later, false, this::postpone);
    }

    /** A screen whose heading, bar and detail line follow the worker through progress(). */
    private void busy(int title, int note) {
        screen(title, null);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(UpdateUi.GREEN)); bar.setIndeterminateTintList(ColorStateList.valueOf(UpdateUi.GREEN));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = UpdateUi.dp(this, 20);
        body.addView(bar, params);
        detail = line(getString(note), 14);
    }

    /** Called on the worker; a total of -1 or 0 leaves the bar indeterminate. */
    private void progress(int title, String note, long done, long total) {
        runOnUiThread(() -> {
            if (bar == null) return;
            heading.setText(title); detail.setText(note);
            bar.setIndeterminate(total <= 0);
            if (total > 0) bar.setProgress((int) (done * 100 / total));
        });
    }

    /** Fetches the policy now; without a fresh one, a cached offer is still shown. */
    private void check() {
        busy(R.string.up_l10n_checking_for_updates, R.string.up_l10n_please_wait_a_moment);
        Context app = getApplicationContext();
        run(() -> {
            UpdatePolicy fetched;
            try { fetched = new UpdatePolicy(UpdateFiles.fetchPolicy(app), app.getPackageName()); }
            catch (Exception error) { fetched = null; }
            UpdatePolicy fresh = fetched, cached = fetched == null ? UpdateManager.cached(app) : null;
            runOnUiThread(() -> {
                if (fresh != null && fresh.available(85)) offer(fresh, null);
                else if (cached != null && cached.available(85)) {
                    offer(cached, getString(R.string.up_l10n_unable_to_refresh_the_update_check_showing_the_last_available_update));
                } else if (fresh != null) {
                    screen(R.string.up_l10n_you_re_up_to_date, getString(R.string.up_l10n_you_have_the_latest_available_version_of_1_s, getString(R.string.up_app_name)));
                    button(R.string.up_l10n_close, true, this::leave);
                } else {
                    screen(R.string.up_l10n_unable_to_check_for_updates, getString(R.string.up_l10n_check_your_internet_connection_and_try_again));
                    button(R.string.up_l10n_check_again, true, this::check);
                    button(R.string.up_l10n_close, false, this::leave);
                }
            });
        });
    }

    private void offer(UpdatePolicy offered, String note) {
        policy = offered;
        UpdateEvents.beginFlow(this, offered);
        event("prompt_shown");
        screen(R.string.up_l10n_update_available, getString(R.string.up_l10n_version_1_s_of_2_s_is_available, offered.version, getString(R.string.up_app_name)));
        if (offered.required(85)) line(getString(R.string.up_l10n_please_update_to_continue_using_the_app), 16);
        if (note != null) line(note, 14);
        if (!offered.notes.isEmpty()) {
            TextView title = UpdateUi.heading(this, getString(R.string.up_l10n_update_details), 18);
            title.setPadding(0, UpdateUi.dp(this, 24), 0, 0); body.addView(title);
            line(offered.notes, 15);
        }
        button(R.string.up_l10n_update_now, true, this::download);
        later();
    }

    /** UpdateFiles.download returns a still-valid prepared file at once, so a retry reuses it. */
    private void download() {
        busy(R.string.up_l10n_downloading_update, R.string.up_l10n_please_wait_a_moment);
        event("download_started");
        UpdatePolicy target = policy;
        Context app = getApplicationContext();
        run(() -> {
            try {
                File file = UpdateFiles.download(app, target, new UpdateFiles.Progress() {
                    @Override public void started() { progress(R.string.up_l10n_downloading_update, getString(R.string.up_l10n_please_wait_a_moment), 0, -1); }
                    // "Downloaded 1200 of 5000 KB", or "Downloaded 1,200 KB" while the size is unknown.
                    @Override public void downloaded(long done, long total) {
                        progress(R.string.up_l10n_downloading_update, getString(R.string.up_l10n_downloaded_1_s_kb, total > 0
                                ? getString(R.string.up_l10n_1_d_of_2_d, done / 1024, total / 1024) : L10n.number(app, done / 1024)), done, total);
                    }
                    @Override public void verifying() { progress(R.string.up_update_verifying, getString(R.string.up_l10n_please_wait_a_moment), 0, -1); }
                    // A zero delay is the single fresh download after a checksum mismatch. attempt
                    // counts the failed tries, so the next one is attempt + 1.
                    @Override public void retrying(long done, int attempt, long delay) {
                        if (delay == 0) started();
                        else progress(R.string.up_update_reconnecting, getString(R.string.up_update_transfer_retrying, attempt + 1), 0, -1);
                    }
                });
                runOnUiThread(() -> { apk = file; event("download_ready"); ready(); });
            } catch (Exception error) {
                // An interrupt means the screen closed; that is no failure to show or report.
                if (Thread.currentThread().isInterrupted()) return;
                UpdateEvents.failure(app, "download", error);
                runOnUiThread(() -> failed(error));
            }
        });
    }

    private void failed(Exception error) {
        int title = R.string.up_update_download_failed, message;
        String code = null;
        if (error instanceof UpdateFiles.VerificationException) {
            title = R.string.up_update_verification_failed;
            code = ((UpdateFiles.VerificationException) error).reason;
            message = "invalid_apk".equals(code) ? R.string.up_update_verify_parser
                    : code.startsWith("signer_") ? R.string.up_update_verify_signer
                    : "checksum_mismatch".equals(code) ? R.string.up_update_verify_retry
                    : R.string.up_update_verify_target;
        } else if (error instanceof UpdateFiles.DownloadStorageException) message = R.string.up_update_storage_write_failed;
        else if (error instanceof UpdateFiles.HttpFailure) {
            message = R.string.up_l10n_the_update_could_not_be_downloaded_or_verified_please_try_again;
            code = "HTTP " + ((UpdateFiles.HttpFailure) error).status;
        } else if (error instanceof UpdateFiles.TransferLimitException) message = R.string.up_update_download_incomplete;
        else if (error instanceof UpdateFiles.RangeFailure || error instanceof EOFException) message = R.string.up_update_transfer_interrupted;
        else if (error instanceof SSLException) message = R.string.up_update_secure_connection_failed;
        else if (error instanceof IOException) message = R.string.up_l10n_check_your_internet_connection_and_try_again;
        else message = R.string.up_l10n_the_update_could_not_be_downloaded_or_verified_please_try_again;
        screen(title, getString(message));
        if (code != null) line(getString(R.string.up_update_error_code, code), 14);
        button(R.string.up_update_retry_download, true, this::download);
        later();
    }

    private void ready() {
        screen(R.string.up_l10n_the_update_is_ready_to_install, getString(R.string.up_update_ready_message));
        button(R.string.up_update_install, true, this::install);
        later();
    }

    /**
     * The flow is stored durably and pending_version is committed before the installer opens,
     * since a successful install ends this process; UpdateManager.install reads it on the next
     * start.
     */
    private void install() {
        if (!getPackageManager().canRequestPackageInstalls()) {
            screen(R.string.up_update_allow_installation, getString(permissionAsked
                    ? R.string.up_l10n_installation_permission_is_still_disabled_allow_installation_to_update_the_
                    : R.string.up_l10n_allow_this_app_to_install_updates_on_the_next_settings_screen_then_return_h));
            line(getString(R.string.up_update_permission_instructions), 14);
            button(R.string.up_update_allow_installation, true, () -> {
                event("install_permission_requested");
                try {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), PERMISSION);
                } catch (ActivityNotFoundException missing) {
                    line(getString(R.string.up_update_legacy_install_permission), 14);
                }
            });
            later();
            return;
        }
        busy(R.string.up_update_waiting_for_android, R.string.up_l10n_please_wait_a_moment);
        UpdatePolicy target = policy;
        File file = apk;
        Context app = getApplicationContext();
        run(() -> {
            UpdateEvents.beginInstall(app, target, file);
            try {
                JSONObject fields = new JSONObject().put("stage", "installer_opened");
                UpdateEvents.decorate(app, fields);
                UpdateEvents.durable(app, fields);
            } catch (Exception ignored) {}
            app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putInt("pending_version", target.latest).commit();
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/update.apk"),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                try { startActivityForResult(intent, INSTALLER); }
                catch (ActivityNotFoundException missing) {
                    UpdateEvents.failure(app, "installer", missing);
                    notInstalled(getString(R.string.up_l10n_the_device_installer_could_not_be_opened_check_that_installing_apps_is_enab));
                }
            });
        });
    }

    private void notInstalled(String note) {
        screen(R.string.up_update_check_installation, getString(R.string.up_update_install_not_completed));
        line(getString(R.string.up_update_retry_install_message), 16);
        if (note != null) line(note, 14);
        button(R.string.up_update_install, true, this::install);
        later();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PERMISSION) { permissionAsked = true; install(); return; }
        if (request != INSTALLER) return;
        // A successful self-update replaces this process, so any result that arrives means the
        // install did not finish. The installer's code -4 is INSTALL_FAILED_INSUFFICIENT_STORAGE.
        int code = data == null ? 0 : data.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
        try {
            UpdateEvents.record("update_flow", new JSONObject().put("stage", "install_result")
                    .put("result", result).put("install_result", code));
        } catch (Exception ignored) {}
        notInstalled(code == -4 ? getString(R.string.up_update_install_storage)
                : code != 0 ? getString(R.string.up_update_error_code, String.valueOf(code)) : null);
    }
}
