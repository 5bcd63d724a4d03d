/*
 * Checks a release manifest, downloads a newer APK in the background, verifies it against the
 * installed app and hands it to the Android package installer, reporting every step to the web
 * page. request() starts the work on a single worker thread. status() stores phase, message and
 * percent under the object lock and pushes a JSON snapshot both to FieldActivity and to a
 * 'forest-update-state' DOM event. The busy flag lets only one update run at a time and is cleared
 * on every terminal outcome: up to date, error, permission denied or installer result. The
 * activity must pass its results for PERMISSION and INSTALL to onResult() to resume or finish the
 * flow.
 */
package ru.selnolia.field;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * Request codes given to startActivityForResult; onResult() matches on them to tell the
   * unknown-sources settings screen apart from the installer.
   */
  static final int PERMISSION = 201, INSTALL = 202;
  private final Activity activity;
  private final WebView view;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * True from request() until a terminal outcome; compareAndSet in request() drops repeated calls
   * while an update is in flight.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private String phase = "idle", message = "", availableVersion = "";
  private int percent;
  /**
   * Release that passed verification, kept so that once install permission is granted the cached
   * APK can be checked again and installed without a new download.
   */
  private UpdateRelease pending;
  /**
   * Set by close(); volatile because worker and UI threads both read it to stop reporting to a
   * finished activity.
   */
  private volatile boolean closed;
  AppUpdates(Activity activity, WebView view) { this.activity = activity; this.view = view; }
  private PackageInfo installed() throws Exception { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags()); }
  /**
   * API 28 and later fill signing certificates, older versions the legacy signatures array;
   * signers() reads whichever field this flag fills.
   */
  private static int signatureFlags() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }
  private static long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
  /**
   * A missing or empty signer list throws, so verify() never treats two empty sets as a matching
   * signature.
   */
  private static Set<Signature> signers(PackageInfo info) throws IOException {
    Signature[] items = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
    if (items == null || items.length == 0) throw new IOException("Не удалось проверить подпись APK");
    return new HashSet<>(Arrays.asList(items));
  }
  /**
   * Any exception, such as a failed package lookup, is ignored and leaves only the keys already
   * put.
   */
  synchronized String snapshot() {
    JSONObject item = new JSONObject();
    try {
      item.put("phase", phase);
      item.put("message", message);
      item.put("percent", percent);
      item.put("version", installed().versionName);
      item.put("availableVersion", availableVersion);
    } catch (Exception ignored) { }
    return item.toString();
  }
  private synchronized void status(String nextPhase, String nextMessage, int nextPercent) {
    phase = nextPhase; message = nextMessage; percent = nextPercent;
    // The snapshot is taken while the lock is held, so the page gets one consistent phase, message
    // and percent even if the worker changes state before the UI runnable runs; closed is checked
    // again on the UI thread.
    if (closed) return; final String item = snapshot(); activity.runOnUiThread(() -> { if (!closed) {
      ((FieldActivity) activity).licenseUpdateStatus(item); view.evaluateJavascript("window.dispatchEvent(new CustomEvent('forest-update-state',{detail:" + item + "}))", null); } });
  }
  void request() {
    // Ignored after close() or while another check is running.
    if (closed || !busy.compareAndSet(false, true)) return;
    status("checking", "Проверяем обновления…", 0);
    worker.execute(() -> {
      try {
        UpdateRelease release = new UpdateRelease(UpdateDownload.manifest());
        // Recorded before the version comparison so the page shows the offered version even when
        // nothing needs installing.
        synchronized (this) { availableVersion = release.version; }
        // busy is cleared before the status goes out, so the page can start a new check as soon as
        // it sees this state.
        if (release.code <= code(installed())) { busy.set(false); status("current", "Установлена последняя доступная версия", 0); return; }
        if (release.minSdk > Build.VERSION.SDK_INT)
          throw new IOException("Новая версия требует Android API " + release.minSdk + ". Текущая версия продолжит работать");
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Не удалось открыть кеш обновления");
        // Drop partial downloads of other releases
        File[] old = directory.listFiles((folder, name) -> name.matches("[a-f0-9]{64}\\.part") && !name.equals(release.sha256 + ".part"));
        if (old != null) for (File item : old) item.delete();
        // Only the bytes missing from this release's partial file need room. For example, a 50 MiB
        // release with 20 MiB already cached needs 30 + 32 = 62 MiB free. max(0) covers a partial
        // file longer than the release.
        long remaining = release.size - new File(directory, release.sha256 + ".part").length();
        // Keep 32 MiB of free space in reserve beyond the remaining download
        if (directory.getUsableSpace() < Math.max(0L, remaining) + 32L * 1024L * 1024L)
          throw new IOException("Недостаточно свободного места для обновления");
        status("downloading", "Скачиваем версию " + release.version + "…", 0);
        // A one-element array because the lambda cannot assign a local; starting at -1 makes the
        // first callback, even at 0%, report, and later callbacks report only when the whole
        // percent changes.
        final int[] lastPercent = { -1 };
        File downloaded = UpdateDownload.download(release, directory, (read, total) -> { int value = (int) (read * 100L / total);
          if (lastPercent[0] != value) { lastPercent[0] = value; status("downloading", "Скачиваем версию " + release.version + "…", value); } });
        status("verifying", "Проверяем целостность и подпись APK…", 100);
        // pending is set before the install runs, and the install is posted to the UI thread
        // because it launches activities.
        verify(downloaded, release); pending = release; activity.runOnUiThread(() -> install(downloaded));
      } catch (Exception error) { failure(error); }
    });
  }
  /**
   * Checks in order: not cancelled; exact size and SHA-256 from the manifest; the archive is this
   * package with the announced version code and name and is newer than the installed app; it
   * supports this Android level; its signer set equals the installed one. Any mismatch throws an
   * IOException whose message failure() shows.
   */
  private void verify(File file, UpdateRelease release) throws Exception {
    if (closed) throw new IOException("Обновление прервано");
    if (file.length() != release.size || !UpdateDownload.sha256(file).equals(release.sha256))
      throw new IOException("APK повреждён. Повторите обновление");
    PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
    PackageInfo current = installed();
    if (archive == null || !activity.getPackageName().equals(archive.packageName) || code(archive) != release.code
        || code(archive) <= code(current) || !release.version.equals(archive.versionName))
      throw new IOException("APK не соответствует новой версии КлёстAR");
    if (archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
      throw new IOException("APK не поддерживает эту версию Android");
    if (!signers(current).equals(signers(archive)))
      throw new IOException("Подпись APK отличается от установленного приложения. Обновление отклонено");
  }
  /**
   * Without permission to install unknown apps it opens that settings screen and returns with busy
   * still set; onResult(PERMISSION) continues the flow.
   */
  private void install(File file) {
    if (closed) { busy.set(false); return; }
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        status("permission", "Разрешите КлёстAR устанавливать обновления. После разрешения установка продолжится", 100);
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())), PERMISSION);
        return;
      }
      // Read access is granted by flag and by ClipData so the installer can open the content URI;
      // EXTRA_RETURN_RESULT makes the installer return a result code for onResult(INSTALL).
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, UpdateApkProvider.URI)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
      intent.setClipData(ClipData.newRawUri("КлёстAR", UpdateApkProvider.URI));
      status("installing", "Подтвердите обновление в системном окне Android. Ваши данные сохранятся", 100);
      activity.startActivityForResult(intent, INSTALL);
    } catch (Exception error) { failure(new IOException("Не удалось открыть установку Android. Повторите обновление", error)); }
  }
  /**
   * Returns true only for this class's request codes, so the caller knows the result was handled.
   */
  boolean onResult(int request, int result) {
    if (request == PERMISSION) {
      if (pending == null || !activity.getPackageManager().canRequestPackageInstalls()) {
        busy.set(false); status("permission", "Разрешение не предоставлено. Нажмите кнопку, чтобы повторить", 100);
      } else worker.execute(() -> { try { File file = new File(activity.getCacheDir(), "updates/update.apk");
        verify(file, pending); activity.runOnUiThread(() -> install(file)); } catch (Exception error) { failure(error); } });
      return true;
    }
    if (request == INSTALL) {
      // Any installer result ends the flow; RESULT_OK only changes the message.
      busy.set(false); status("ready", result == Activity.RESULT_OK
          ? "Установка завершена. Откройте обновлённое приложение"
          : "Установка не завершена. Нажмите кнопку, чтобы повторить", 100);
      return true;
    }
    return false;
  }
  /**
   * IOException messages are shown as written, socket, timeout and TLS errors get a connectivity
   * message, and anything else a generic one; percent keeps its last value.
   */
  private void failure(Exception error) {
    busy.set(false); String item = error instanceof IOException && error.getMessage() != null ? error.getMessage()
        : "Не удалось проверить или скачать обновление. Проверьте интернет и повторите";
    status("error", error instanceof SocketException || error instanceof SocketTimeoutException
        || error instanceof SSLException
        ? "Нет связи с сервером обновлений. Проверьте интернет и повторите; данные сохранены" : item, percent);
  }
  /**
   * Stops all later status updates and interrupts any running download.
   */
  void close() { closed = true; worker.shutdownNow(); }
}
