/*
 * Downloads an app update APK into app-private storage with resume support and returns a file that
 * has passed verification. download first tries prepared to reuse an existing file, then resumes
 * or restarts a partial file whose identity is kept in a sidecar metadata file, fetching bytes
 * through connection with Range requests under a retry budget. Every candidate file goes through
 * verify, which checks the SHA-256 against the policy and then the package name, version code,
 * debuggable flag and signer set against the installed app. Exception subclasses let download tell
 * retryable network errors from storage, size and verification failures.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateFiles {
  /**
   * Cap of 150 MiB (157,286,400 bytes), applied to the partial file on disk, to server-declared
   * lengths and to bytes counted while streaming.
   */
  private static final long MAX_BYTES = 150L * 1024L * 1024L;

  private UpdateFiles() {}

  /**
   * reason is a short code such as "checksum_mismatch"; download retries only that code, and only
   * once. Being a SecurityException, it passes through download's IOException handler untouched.
   */
  static final class VerificationException extends SecurityException {
    final String reason;

    VerificationException(String reason) {
      super(reason);
      this.reason = reason;
    }
  }

  /**
   * Wraps local write or open failures; download rethrows these at once instead of retrying.
   */
  static final class DownloadStorageException extends IOException {
    DownloadStorageException(IOException error) {
      super("Cannot save update", error);
    }
  }

  /**
   * The status is kept so download can drop the partial file on 416 and log the event as "http_"
   * plus the code.
   */
  static final class HttpFailure extends IOException {
    final int status;

    HttpFailure(int status) {
      super("Update server HTTP " + status);
      this.status = status;
    }
  }

  /**
   * Size and stall limits; download never retries these.
   */
  static final class TransferLimitException extends IOException {
    TransferLimitException(String message) { super(message); }
  }

  /**
   * Raised when a 206 response's Content-Range disagrees with the requested offset or its own
   * numbers; download then deletes the partial file.
   */
  static final class RangeFailure extends IOException {
    RangeFailure() { super("Invalid update range"); }
  }

  static HttpURLConnection connection(String endpoint) throws Exception {
    return connection(endpoint, false);
  }

  static HttpURLConnection connection(
      String endpoint, boolean binaryRedirect) throws Exception {
    return connection(endpoint, binaryRedirect, 0L);
  }

  /**
   * Redirects are followed by hand, only when binaryRedirect is true, and at most five times; each
   * Location is resolved against the current URL and passed through UpdatePolicy.trustedUrl again.
   * Returns an open connection on 200, or on 206 when offset is positive; the caller must
   * disconnect it.
   */
  static HttpURLConnection connection(
      String endpoint, boolean binaryRedirect, long offset) throws Exception {
    int redirects = 0;
    for (;;) {
      HttpURLConnection connection =
          (HttpURLConnection) UpdatePolicy.trustedUrl(endpoint).openConnection();
      // Automatic redirects are off so that every hop's target goes through the trustedUrl call
      // below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(10000);
      connection.setUseCaches(false);
      // Identity encoding keeps Content-Length and Range offsets in terms of the stored file
      // bytes.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (offset > 0) {
        // For example, offset 1048576 sends "bytes=1048576-"; a zero offset sends no Range header,
        // so the request asks for the whole file.
        connection.setRequestProperty("Range", "bytes=" + offset + "-");
      }
      connection.setRequestProperty("User-Agent", "SpotifyPremium-Android-Updater/1");
      connection.setRequestProperty("Cache-Control", "no-cache");
      try {
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK
            || (offset > 0 && status == HttpURLConnection.HTTP_PARTIAL)) return connection;
        // redirects counts hops already followed, so a sixth redirect response throws HttpFailure
        // with that redirect status.
        if (!binaryRedirect || redirects >= 5 || (status != 301 && status != 302
            && status != 303 && status != 307 && status != 308)) {
          throw new HttpFailure(status);
        }
        String location = connection.getHeaderField("Location");
        if (location == null) throw new IOException("Missing download redirect");
        endpoint = UpdatePolicy.trustedUrl(new URL(connection.getURL(), location).toString()).toString();
      } catch (Exception error) {
        connection.disconnect();
        throw error;
      }
      // The redirect response is closed before reconnecting; offset and its Range header carry
      // over to the new endpoint.
      connection.disconnect();
      redirects += 1;
    }
  }

  static String fetchPolicy(Context context) throws Exception {
    return UpdateEvents.fetchPolicy(context);
  }

  static File preparedFile(Context context) {
    return new File(context.getFilesDir(), "app-update/update.apk");
  }

  /**
   * Returns the file in files dir if it verifies, deleting it otherwise, then falls back to the
   * cache-dir location, moving a verified copy into files dir. Returns null when nothing verifies
   * or the rename fails; errors other than SecurityException propagate.
   */
  static File prepared(Context context, UpdatePolicy policy) throws Exception {
    File target = preparedFile(context);
    if (target.exists()) {
      try {
        verify(context, target, policy);
        return target;
      } catch (SecurityException ignored) {
        target.delete();
      }
    }
    File legacy = new File(context.getCacheDir(), "app-update/update.apk");
    if (!legacy.exists()) return null;
    try {
      verify(context, legacy, policy);
      File parent = target.getParentFile();
      // DownloadStorageException is an IOException, so it escapes the SecurityException catch
      // below.
      if (!parent.exists() && !parent.mkdirs()) {
        throw new DownloadStorageException(new IOException("Cannot prepare download"));
      }
      return legacy.renameTo(target) ? target : null;
    } catch (SecurityException ignored) {
      return null;
    }
  }

  private static FileOutputStream partialOutput(File file, boolean append)
      throws DownloadStorageException {
    try {
      return new FileOutputStream(file, append);
    } catch (IOException error) {
      throw new DownloadStorageException(error);
    }
  }

  /**
   * Four newline-separated fields: package name, target version, lowercased hash and URL. Any
   * change in these means saved partial bytes belong to another release.
   */
  private static String binding(Context context, UpdatePolicy policy) {
    return context.getPackageName() + '\n' + policy.latest + '\n'
        + policy.sha256.toLowerCase(Locale.ROOT) + '\n' + policy.url;
  }

  /**
   * The bytes are forced to storage with sync before returning; both open and write failures
   * surface as DownloadStorageException.
   */
  private static void writeBinding(File meta, String binding) throws IOException {
    try (FileOutputStream output = partialOutput(meta, false)) {
      try {
        output.write(binding.getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      } catch (IOException error) {
        throw new DownloadStorageException(error);
      }
    }
  }

  /**
   * Same hashing as verify but returns a boolean, letting download spot a complete partial file
   * without the package checks. Each byte becomes two lowercase hex digits, for example -1 masked
   * with 255 gives "ff".
   */
  private static boolean matchingHash(File file, String expected) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    StringBuilder actual = new StringBuilder();
    for (byte value : digest.digest()) {
      actual.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    return actual.toString().equalsIgnoreCase(expected);
  }

  /**
   * done and total are byte counts, with total -1 when the size is unknown; retrying receives
   * bytes kept, the next attempt number and the delay in milliseconds.
   */
  public interface Progress {
    default void started() {}
    void downloaded(long done, long total);
    default void verifying() {}
    default void retrying(long done, int attempt, long delay) {}
  }

  static synchronized File download(
      Context context,
      UpdatePolicy policy,
      Progress progress) throws Exception {
    File reusable = prepared(context, policy);
    if (reusable != null) return reusable;
    File directory = new File(context.getFilesDir(), "app-update");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new DownloadStorageException(new IOException("Cannot prepare download"));
    }
    File partial = new File(directory, "update.part");
    File meta = new File(directory, "update.part.meta");
    File target = preparedFile(context);
    // A partial file whose hash already matches holds every byte, for instance when an earlier
    // call wrote it all but did not reach the rename, so it is promoted without a network request.
    if (partial.isFile() && partial.length() > 0 && partial.length() <= MAX_BYTES
        && matchingHash(partial, policy.sha256)) {
      progress.verifying();
      try {
        verify(context, partial, policy);
      } catch (SecurityException error) {
        partial.delete();
        meta.delete();
        throw error;
      }
      // The old target is removed before the rename, and a failed delete stops the download as a
      // storage error.
      if (target.exists() && !target.delete()) {
        throw new DownloadStorageException(new IOException("Cannot replace cached update"));
      }
      if (!partial.renameTo(target)) {
        throw new DownloadStorageException(new IOException("Cannot finish download"));
      }
      meta.delete();
      return target;
    }
    String identity = binding(context, policy);
    // saved stays empty when meta is missing, unreadable or over 16 KiB; identity always contains
    // newlines, so it never equals empty and the partial data is then discarded.
    String saved = "";
    if (meta.isFile()) {
      try (InputStream in = new FileInputStream(meta); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] data = new byte[4096];
        int count;
        while ((count = in.read(data)) != -1) {
          if (out.size() + count > 16 * 1024) throw new IOException("Invalid partial metadata");
          out.write(data, 0, count);
        }
        saved = out.toString("UTF-8");
      } catch (IOException ignored) {}
    }
    // On mismatch or oversize the partial bytes are discarded; meta is rewritten either way so it
    // describes the current release.
    if (!identity.equals(saved) || partial.length() > MAX_BYTES) {
      partial.delete();
      meta.delete();
    }
    writeBinding(meta, identity);
    progress.started();

    final int maxAttempts = UpdateTransferRetryBudget.MAX_ATTEMPTS;
    long lastProgressAt = SystemClock.elapsedRealtime();
    UpdateTransferRetryBudget retryBudget = new UpdateTransferRetryBudget();
    boolean verificationRetried = false;
    IOException lastError = null;
    for (int attempt = 0; attempt < maxAttempts; attempt++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update cancelled");
      // lastProgressAt is refreshed only when bytes arrive, so attempts that keep failing without
      // data eventually end here.
      if (UpdateTransferRetryBudget.inactive(SystemClock.elapsedRealtime(), lastProgressAt)) {
        throw new TransferLimitException("Download stopped making progress");
      }
      // The partial length is the resume point, e.g. 3 MiB on disk requests from byte 3145728.
      long offset = partial.isFile() ? partial.length() : 0L;
      HttpURLConnection connection = null;
      try {
        connection = connection(policy.url, true, offset);
        int status = connection.getResponseCode();
        long expected = -1L;
        long rangeStart = 0L;
        long rangeEnd = -1L;
        // Example: "bytes 100-199/500" with offset 100 gives start 100, end 199 and expected 500.
        // The start must equal offset, the end must not precede it, and the full size must exceed
        // the end and fit MAX_BYTES.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          String contentRange = connection.getHeaderField("Content-Range");
          Matcher match = Pattern
              .compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
              .matcher(contentRange == null ? "" : contentRange);
          if (!match.matches()) throw new RangeFailure();
          try {
            rangeStart = Long.parseLong(match.group(1));
            rangeEnd = Long.parseLong(match.group(2));
            expected = Long.parseLong(match.group(3));
          } catch (NumberFormatException error) { throw new RangeFailure(); }
          if (rangeStart != offset || rangeEnd < rangeStart
              || expected <= rangeEnd || expected > MAX_BYTES) {
            throw new RangeFailure();
          }
        } else {
          // A full response rewrites the partial file from the start.
          offset = 0L;
          // A missing or unparsable Content-Length leaves expected at -1, which skips the length
          // check after the transfer and leaves the hash to decide.
          String declared = connection.getHeaderField("Content-Length");
          if (declared != null) {
            try { expected = Long.parseLong(declared); } catch (NumberFormatException ignored) {}
          }
        }
        if (expected > MAX_BYTES) throw new TransferLimitException("Update too large");
        // The first attempt already reported started before the loop; later attempts report it
        // again before restarting progress.
        if (attempt > 0) progress.started();
        progress.downloaded(offset, expected);
        // total starts at offset, so it tracks the file size and compares directly with expected,
        // which for 206 is the whole size.
        long total = offset;
        long reported = total;
        // Appends only when resuming; a 200 response truncates the file.
        try (InputStream in = connection.getInputStream();
            FileOutputStream out = partialOutput(partial, offset > 0)) {
          byte[] buffer = new byte[64 * 1024];
          int count;
          while ((count = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update cancelled");
            total += count;
            lastProgressAt = SystemClock.elapsedRealtime();
            // Checked before writing so the file never grows past the cap.
            if (total > MAX_BYTES) throw new TransferLimitException("Update too large");
            try {
              out.write(buffer, 0, count);
            } catch (IOException error) {
              throw new DownloadStorageException(error);
            }
            // Progress is reported at most about once per 256 KiB.
            if (total - reported >= 256L * 1024L) {
              progress.downloaded(total, expected);
              reported = total;
            }
          }
          try {
            out.getFD().sync();
          } catch (IOException error) {
            throw new DownloadStorageException(error);
          }
        }
        // For 206 the file must end exactly at rangeEnd+1, e.g. range 100-199 needs total 200;
        // more is a range error that discards the file, fewer is an EOF whose next attempt resumes
        // from the written length.
        if (status == HttpURLConnection.HTTP_PARTIAL && total > rangeEnd + 1L) {
          throw new RangeFailure();
        }
        if (status == HttpURLConnection.HTTP_PARTIAL && total < rangeEnd + 1L) {
          throw new EOFException("Update range interrupted");
        }
        // This also applies to 206, where expected is the whole size: with "100-199/500", total
        // 200 differs from 500, so the next attempt resumes at 200.
        if (expected >= 0 && total != expected) {
          throw new EOFException("Update transfer incomplete");
        }
        progress.verifying();
        // Only a checksum mismatch is retried, once, from an empty file; any other reason is
        // thrown.
        try {
          verify(context, partial, policy);
        } catch (VerificationException error) {
          partial.delete();
          meta.delete();
          if (!"checksum_mismatch".equals(error.reason)
              || verificationRetried || attempt + 1 >= maxAttempts) throw error;
          verificationRetried = true;
          // The budget is told of progress only when this attempt wrote bytes; meta was deleted
          // above, so it is rewritten before continuing, and the continue uses up an attempt.
          if (total > offset) retryBudget.progressed();
          writeBinding(meta, identity);
          progress.retrying(0L, attempt + 1, 0L);
          continue;
        }
        if (target.exists() && !target.delete()) {
          throw new DownloadStorageException(new IOException("Cannot replace cached update"));
        }
        if (!partial.renameTo(target)) {
          throw new DownloadStorageException(new IOException("Cannot finish download"));
        }
        meta.delete();
        return target;
      } catch (IOException error) {
        lastError = error;
        // A bad range or a 416 means the saved offset is unusable, so the next attempt starts from
        // zero.
        if (error instanceof RangeFailure
            || (error instanceof HttpFailure && ((HttpFailure) error).status == 416)) {
          partial.delete();
        }
        // Cancellation, limits and storage errors are final.
        if (Thread.currentThread().isInterrupted()
            || error instanceof TransferLimitException
            || error instanceof DownloadStorageException) throw error;
        int retryAttempt = attempt + 1;
        // afterFailure receives the attempt number, the offset this attempt began at and the
        // current partial length; a negative delay means give up, checked only after the event is
        // recorded so the final failure is logged too.
        long delay = retryBudget.afterFailure(retryAttempt,offset,partial.length());
        try {
          JSONObject event = new JSONObject().put("stage", "retry");
          String errorName = error instanceof HttpFailure
              ? "http_" + ((HttpFailure) error).status : error.getClass().getSimpleName();
          UpdateEvents.record("update_transfer",
              event.put("name",errorName).put("attempt",retryAttempt)
                  .put("bytes",partial.length()));
        } catch (JSONException ignored) {}
        if (delay < 0) throw error;
        // Disconnecting before the sleep frees the connection during the delay; nulling it stops
        // the finally block from disconnecting twice.
        if (connection != null) {
          connection.disconnect();
          connection = null;
        }
        progress.retrying(partial.length(), retryAttempt, delay);
        try { Thread.sleep(delay); }
        catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Update cancelled");
        }
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    // Reached after the last attempt fails in a way the budget still allowed to retry.
    throw lastError == null ? new IOException("Update transfer failed") : lastError;
  }

  /**
   * Checks run in order: SHA-256 against policy.sha256, matching package name, version code equal
   * to policy.latest and above the installed one, not debuggable, then equal non-empty signer
   * sets. Each failure throws VerificationException with a reason code; errors from the package
   * manager itself propagate unchanged.
   */
  public static void verify(
      Context context,
      File file,
      UpdatePolicy policy) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    StringBuilder actual = new StringBuilder();
    for (byte value : digest.digest()) {
      actual.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    if (!actual.toString().equalsIgnoreCase(policy.sha256)) {
      throw new VerificationException("checksum_mismatch");
    }

    PackageManager pm = context.getPackageManager();
    // On API 28+ both flags are requested so signers can come from signingInfo or, failing that,
    // the legacy signatures.
    int flags = Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
        : PackageManager.GET_SIGNATURES;
    PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
    if (update == null) throw new VerificationException("invalid_apk");
    if (!installed.packageName.equals(update.packageName)) {
      throw new VerificationException("package_mismatch");
    }

    long updateVersion = Build.VERSION.SDK_INT >= 28
        ? update.getLongVersionCode() : update.versionCode;
    long installedVersion = Build.VERSION.SDK_INT >= 28
        ? installed.getLongVersionCode() : installed.versionCode;
    // Example: policy.latest 42 with installed 41 accepts only version 42; if version 42 is
    // already installed, it is rejected.
    if (updateVersion != policy.latest || updateVersion <= installedVersion) {
      throw new VerificationException("version_mismatch");
    }
    // A missing applicationInfo is rejected as well, since the flag cannot be checked.
    if (update.applicationInfo == null
        || (update.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      throw new VerificationException("debuggable_apk");
    }

    Set<String> updateSigners = signers(update);
    Set<String> installedSigners = signers(installed);
    if (updateSigners.isEmpty() || installedSigners.isEmpty()) {
      throw new VerificationException("signer_unavailable");
    }
    // Set equality ignores order and duplicates but requires exactly the same signers on both
    // sides.
    if (!updateSigners.equals(installedSigners)) {
      throw new VerificationException("signer_mismatch");
    }
  }

  /**
   * Prefers getApkContentsSigners on API 28+ and falls back to the legacy signatures when that is
   * null or empty. Each signer is added as its toCharsString form, and the result is empty when
   * neither source has any.
   */
  private static Set<String> signers(PackageInfo info) {
    Signature[] values = null;
    if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
      values = info.signingInfo.getApkContentsSigners();
    }
    if ((values == null || values.length == 0)) {
      @SuppressWarnings("deprecation")
      Signature[] legacy = info.signatures;
      values = legacy;
    }
    Set<String> result = new HashSet<>();
    if (values != null) for (Signature value : values) result.add(value.toCharsString());
    return result;
  }
}
