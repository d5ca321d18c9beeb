/*
 * Checks a remote JSON manifest for a newer build of the running app. After the user approves, it
 * downloads the APK into the cache, verifies it and hands it to the system installer. check runs
 * on the single IO thread, validates the manifest fields and posts the parsed object to
 * Listener.onCandidate. The caller passes that object back to downloadAfterApproval, which checks
 * it again, then streams and hashes the file and compares its package name, version code and
 * signers with the installed app. When install permission is missing, the file and listener are
 * parked in static fields, and the flow continues only once resumePendingInstall is called.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NativePilotUpdater {
  private static final String MANIFEST = "https://updates.example/apps/updates/android/native-pilot/manifest.json";
  /**
   * Manifest body cap of 32 KiB; check stops reading as soon as the buffered count would pass it.
   */
  private static final int MAX_MANIFEST = 32_768;
  /**
   * 120 MiB, that is 125,829,120 bytes, held as a long so the running total in the download loop
   * is compared without int overflow.
   */
  private static final long MAX_APK_BYTES = 120L * 1024L * 1024L;
  /**
   * Set only when install permission must be granted first, and cleared by resumePendingInstall;
   * being static, it holds one pending update shared by every activity.
   */
  private static File pendingInstall;
  private static Listener pendingListener;

  private NativePilotUpdater() {}

  public interface Listener {
    void onCandidate(JSONObject manifest);
    void onStatus(String stage, String message);
    void onError(String stage, String message);
  }

  /**
   * One worker thread, so check and download jobs run in submission order and never overlap, which
   * matters because every download writes the same staged file.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  /**
   * Every listener callback goes through the UI thread and is dropped if the activity is finishing
   * or destroyed.
   */
  private static void report(Activity activity, Listener listener, String stage, String message, boolean error) {
    activity.runOnUiThread(() -> {
      if (activity.isFinishing() || activity.isDestroyed()) return;
      if (error) listener.onError(stage, message); else listener.onStatus(stage, message);
    });
  }

  // Accepts only plain HTTPS URLs on the update host, either the manifest itself or an APK in the same folder.
  private static boolean trusted(String value, boolean apk) {
    Uri uri = Uri.parse(value);
    String path = uri.getPath();
    // A port of -1 means none was written, so only an absent port or 443 passes; user info or a
    // fragment rejects the URL.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || !"updates.example".equalsIgnoreCase(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
        || uri.getFragment() != null || path == null) return false;
    // The file name pattern excludes slashes, so ".../native-pilot/v2.apk" passes while
    // ".../native-pilot/sub/v2.apk" fails.
    return apk ? path.matches("/apps/updates/android/native-pilot/[A-Za-z0-9._-]+\\.apk")
        : "/apps/updates/android/native-pilot/manifest.json".equals(path);
  }

  private static HttpURLConnection connect(String url, boolean apk) throws Exception {
    if (!trusted(url, apk)) throw new SecurityException("invalid update origin");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // With redirects off, a 3xx response reaches the status check below and fails instead of being
    // followed to another location.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(10_000);
    c.setReadTimeout(25_000);
    c.setRequestProperty("Cache-Control", "no-store");
    // Identity encoding keeps the stream as the raw body, so the size limits and the hash cover
    // exactly the bytes sent.
    c.setRequestProperty("Accept-Encoding", "identity");
    int code = c.getResponseCode();
    // Any status but 200, including 304 and redirects, becomes an IOException; the connection is
    // closed here because the caller never receives it.
    if (code != HttpURLConnection.HTTP_OK) {
      c.disconnect();
      throw new IOException("HTTP " + code);
    }
    return c;
  }

  public static void check(Activity activity, int installedVersionCode, Listener listener) {
    IO.execute(() -> {
      HttpURLConnection conn = null;
      try {
        conn = connect(MANIFEST, false);
        byte[] payload;
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[4096];
          int n;
          while ((n = in.read(chunk)) != -1) {
            // The limit is tested before writing, so the buffer never exceeds 32,768 bytes: with
            // 30,000 bytes held, a 4,096-byte chunk throws.
            if (buf.size() + n > MAX_MANIFEST) throw new IOException("manifest too large");
            buf.write(chunk, 0, n);
          }
          payload = buf.toByteArray();
        }
        JSONObject m = new JSONObject(new String(payload, "UTF-8"));
        String packageName = m.optString("packageName");
        String apkUrl = m.optString("apkUrl");
        String sha256 = m.optString("sha256");
        // A missing versionCode defaults to -1 and is then rejected by the positive check below.
        int remoteCode = m.optInt("versionCode", -1);
        if (m.optInt("schema", 0) != 1) throw new SecurityException("Invalid manifest schema (expected 1)");
        if (!"native-pilot".equals(m.optString("channel"))) throw new SecurityException("Invalid update channel");
        if (!activity.getPackageName().equals(packageName)) throw new SecurityException("Package name mismatch");
        if (remoteCode <= 0) throw new SecurityException("Missing or invalid versionCode");
        if (!trusted(apkUrl, true)) throw new SecurityException("Invalid APK HTTPS URL");
        if (!sha256.matches("[a-fA-F0-9]{64}")) throw new SecurityException("Missing SHA-256 of APK");
        // Only a strictly higher remote code is offered: installed 41 with remote 42 reaches
        // onCandidate, while remote 41 reports up to date.
        if (remoteCode > installedVersionCode) {
          activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            listener.onCandidate(m);
          });
        } else {
          report(activity, listener, "check", "Demo app is up to date", false);
        }
      } catch (Exception e) {
        // Parse errors, timeouts, HTTP failures and the validation SecurityExceptions all reach
        // onError under stage "check".
        report(activity, listener, "check", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
      } finally {
        if (conn != null) conn.disconnect();
      }
    });
  }

  public static void downloadAfterApproval(Activity activity, JSONObject manifest, Listener listener) {
    IO.execute(() -> {
      HttpURLConnection conn = null;
      File staged = null;
      try {
        String apkUrl = manifest.optString("apkUrl");
        // The manifest is checked again because any JSONObject can be passed in; its versionCode
        // is compared later against the downloaded archive itself.
        if (manifest.optInt("schema", 0) != 1
            || !"native-pilot".equals(manifest.optString("channel"))
            || !manifest.optString("sha256").matches("[a-fA-F0-9]{64}")
            || !trusted(apkUrl, true)
            || !activity.getPackageName().equals(manifest.optString("packageName"))) {
          throw new SecurityException("package/update origin mismatch");
        }
        File updateDir = new File(activity.getCacheDir(), "updates");
        if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new IOException("Cannot create staging directory");
        // The fixed name means each download overwrites the previously staged file.
        staged = new File(updateDir, "native-pilot-update.apk");
        conn = connect(apkUrl, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(staged)) {
          byte[] chunk = new byte[16_384];
          int n;
          while ((n = in.read(chunk)) != -1) {
            total += n;
            // The total is tested before hashing or writing, so a chunk that crosses the limit
            // never reaches the file.
            if (total > MAX_APK_BYTES) throw new IOException("APK exceeds limit");
            sha.update(chunk, 0, n);
            out.write(chunk, 0, n);
          }
          // Syncing to disk before PackageManager parses the archive ensures it reads the complete
          // file.
          out.getFD().sync();
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff keeps each byte unsigned, giving two lowercase hex digits; the
        // comparison ignores case because the manifest may use upper case.
        for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!hex.toString().equalsIgnoreCase(manifest.optString("sha256"))) throw new SecurityException("APK hash mismatch");
        PackageManager pm = activity.getPackageManager();
        // These flags decide which field sameSigningCertificate reads: signingInfo on API 28 and
        // later, signatures before that.
        int infoFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = pm.getPackageArchiveInfo(staged.getAbsolutePath(), infoFlags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), infoFlags);
        if (downloaded == null || installed == null || !activity.getPackageName().equals(downloaded.packageName)) {
          throw new SecurityException("APK package mismatch");
        }
        int downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) downloaded.getLongVersionCode() : downloaded.versionCode;
        int installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) installed.getLongVersionCode() : installed.versionCode;
        // The archive must carry exactly the manifest's code and exceed the installed one:
        // manifest 42, archive 42 and installed 41 pass; an archive of 41 fails.
        if (downloadedCode != manifest.optInt("versionCode", -1) || downloadedCode <= installedCode) {
          throw new SecurityException("APK version code invalid");
        }
        if (!sameSigningCertificate(downloaded, installed)) {
          throw new SecurityException("Signing certificate differs. Do not uninstall.");
        }
        File installFile = staged;
        report(activity, listener, "download", activity.getString(R.string.update_verified), false);
        // A second confirmation sits between verification and the system installer; cancelling
        // leaves the verified file in the cache.
        activity.runOnUiThread(() -> {
          if (activity.isFinishing() || activity.isDestroyed()) return;
          new AlertDialog.Builder(activity)
              .setTitle(activity.getString(R.string.update_install_confirm))
              .setMessage(activity.getString(R.string.update_installer_message))
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(R.string.confirm, (d, w) -> showSystemInstaller(activity, installFile, listener))
              .show();
        });
      } catch (Exception e) {
        // A partial or rejected file is deleted so it cannot be handed to the installer later.
        if (staged != null) staged.delete();
        report(activity, listener, "download", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
      } finally {
        if (conn != null) conn.disconnect();
      }
    });
  }

  // Both signer sets must match one to one, regardless of order.
  private static boolean sameSigningCertificate(PackageInfo downloaded, PackageInfo installed) {
    Signature[] a;
    Signature[] b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (downloaded.signingInfo == null || installed.signingInfo == null) return false;
      a = downloaded.signingInfo.getApkContentsSigners();
      b = installed.signingInfo.getApkContentsSigners();
    } else {
      a = downloaded.signatures;
      b = installed.signatures;
    }
    // Empty or unequal signer arrays fail at once: two signers against one never match.
    if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
    // Each installed signer can be matched once, so a = [X, X] against b = [X, Y] fails even
    // though X appears in both.
    boolean[] used = new boolean[b.length];
    for (Signature left : a) {
      boolean found = false;
      for (int i = 0; i < b.length; i += 1) {
        if (!used[i] && left.equals(b[i])) { used[i] = true; found = true; break; }
      }
      if (!found) return false;
    }
    return true;
  }

  private static void showSystemInstaller(Activity activity, File apk, Listener listener) {
    // From API 26 the app needs its own permission to request installs; without it, the file is
    // parked and the user is sent to that app's settings page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      Intent settings = new Intent(
          android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName()));
      pendingInstall = apk;
      pendingListener = listener;
      activity.startActivity(settings);
      // This is called directly, without report, because it runs from the dialog button on the UI
      // thread.
      listener.onStatus("permission", activity.getString(R.string.update_permission));
      return;
    }
    // The content URI comes from the FileProvider whose authority is the package name plus
    // ".updates", so the cache file is never passed as a file path.
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(intent);
  }

  public static void resumePendingInstall(Activity activity) {
    File apk = pendingInstall;
    Listener listener = pendingListener;
    // Nothing parked means this call does nothing.
    if (apk == null || listener == null) return;
    // If the staged file has gone, the parked state is dropped rather than kept.
    if (!apk.isFile()) {
      pendingInstall = null;
      pendingListener = null;
      return;
    }
    // If permission is still missing, the parked state is kept so a later call can try again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) return;
    // State is cleared before the dialog is shown, so a repeated call cannot open a second dialog
    // for the same file.
    pendingInstall = null;
    pendingListener = null;
    new AlertDialog.Builder(activity)
        .setTitle(R.string.update_install_confirm)
        .setMessage(R.string.update_installer_message)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.confirm, (d, w) -> showSystemInstaller(activity, apk, listener))
        .show();
  }
}
