/*
 * Gates app use on a signed lease from a license server, checked against a device identifier
 * hashed from ANDROID_ID and a public key read from assets. The constructor restores a saved lease
 * from LicenseStorage, while request and perform fetch a new one over HTTPS on a single worker
 * thread and report back through activity.licenseChanged on the UI thread. A trusted time is
 * carried forward by advance from wall clock, elapsed realtime and boot count, and allowed
 * compares it with both the lease end and the license end. Shared fields are guarded by this
 * object's monitor, and close stops further work.
 */
package ru.selnolia.field;

import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Активация приложения ключом и сохранённый допуск для работы без связи. */
final class AppLicense {
    private final FieldActivity activity;
    private final LicenseProtocol protocol;
    private final LicenseStorage storage;
    /**
     * One worker thread runs network checks one after another; the busy flag also keeps a second
     * check from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Formed as "FR1-" plus 64 uppercase hex digits of a SHA-256 digest; it is sent to the server
     * and given to LicenseProtocol.
     */
    final String machine;
    private String license = "", id = "", customer = "",
            message = "Введите ключ FRK. Для первой активации нужен интернет.";
    /**
     * Holds the raw lease response, its nonce, the license text, the clock fields and an optional
     * denied flag; while it is null, allowed returns false.
     */
    private JSONObject checkpoint;
    /**
     * trusted, until and expires are epoch milliseconds; wall, tick and boot are the readings
     * taken at the last advance; lastAttempt is elapsedRealtime at the last request and starts at
     * 0.
     */
    private long trusted, wall, tick, until, expires, lastAttempt;
    private int boot;
    private boolean busy, closed, clockFailed;

    AppLicense(FieldActivity context) throws Exception {
        activity = context;
        storage = new LicenseStorage(context);
        String android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null, empty or this one fixed value make the constructor throw, so no instance is
        // created.
        if (android == null || android.isEmpty() || "9774d56d682e549c".equals(android))
            throw new IllegalStateException("Не удалось определить устройство");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("forest:android:v1:" + android).getBytes(StandardCharsets.UTF_8));
        machine = "FR1-" + hex(digest).toUpperCase(Locale.ROOT);
        try (InputStream keyAsset = context.getAssets().open("license-public.txt")) {
            // The key asset is capped at 1024 bytes by read and trimmed before use.
            String key = new String(read(keyAsset, 1024), StandardCharsets.US_ASCII);
            protocol = new LicenseProtocol(key.trim(), machine);
        }
        try {
            String stored = storage.read();
            if (!stored.isEmpty()) {
                checkpoint = new JSONObject(stored);
                // The stored response is verified again with the nonce saved alongside it, so an
                // edited checkpoint fails here and falls into the catch.
                JSONObject lease = protocol.lease(checkpoint.getString("lease"),
                        checkpoint.getString("nonce"), null);
                if (!lease.getBoolean("allowed")) throw new IllegalArgumentException("Denied lease");
                acceptLicense(lease, checkpoint.getString("license"));
                trusted = checkpoint.getLong("trusted");
                wall = checkpoint.getLong("wall");
                tick = checkpoint.getLong("tick");
                boot = checkpoint.getInt("boot");
                // A saved trusted time earlier than the lease's own server time marks the record
                // as inconsistent.
                if (trusted < LicenseProtocol.time(lease, "server_time"))
                    throw new IllegalArgumentException("Clock checkpoint");
                // Moves trusted from the saved readings up to now before the expiry date goes into
                // the message.
                advance();
                message = "Лицензия: " + customer + ". Допуск без связи до " +
                        Instant.ofEpochMilli(until);
                // Серверное отклонение переживает перезапуск.
                if (checkpoint.optBoolean("denied", false)) until = 0;
            }
        } catch (Exception cause) {
            // Any failure while parsing, verifying or advancing the clock drops the saved lease;
            // clockFailed stays set until perform accepts a new lease.
            checkpoint = null;
            until = 0;
            clockFailed = true;
            message = "Сохранённый допуск недействителен. Нужна проверка через интернет.";
        }
    }

    private int boot() {
        // Returns -1 when the setting is absent; the value is passed to LicenseClock together with
        // the previous one.
        return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private void advance() {
        long nowWall = System.currentTimeMillis(), nowTick = SystemClock.elapsedRealtime();
        int nowBoot = boot();
        // Uses the old wall, tick and boot values, so they must be overwritten only after this
        // call; the next advance then measures from these readings.
        trusted = LicenseClock.advance(trusted, wall, tick, boot, nowWall, nowTick, nowBoot);
        wall = nowWall;
        tick = nowTick;
        boot = nowBoot;
    }

    synchronized boolean allowed() {
        // Refuses before reading any clock.
        if (closed || clockFailed || checkpoint == null) return false;
        try {
            advance();
            // Допуск и срок лицензии проверяются одновременно.
            if (trusted >= until || trusted >= expires) {
                // The message is kept when until is 0, so after a server denial, which sets until
                // to 0 and makes trusted >= until true, the server's text stays visible.
                if (until > 0) message = "Допуск или срок лицензии закончился. " +
                        "Подтвердите лицензию через интернет. Данные сохранены.";
                return false;
            }
            return true;
        } catch (RuntimeException cause) {
            // A runtime failure from LicenseClock sticks until a successful online check clears
            // clockFailed.
            clockFailed = true;
            message = cause.getMessage();
            return false;
        }
    }

    synchronized String message() {return message;}
    synchronized boolean busy() {return busy;}

    synchronized void pulse() {
        if (allowed()) try {
            // Clock readings are saved only while the lease is valid.
            persist();
        } catch (Exception cause) {
            clockFailed = true;
            message = "Не удалось сохранить допуск. Повторите проверку лицензии.";
        }
        // Продление лицензии не чаще раза в шесть часов.
        if (!license.isEmpty() && SystemClock.elapsedRealtime() - lastAttempt > 6L * 3_600_000L) request("");
    }

    /** Проверяет лицензию вместе с допуском и запоминает их сроки. */
    private void acceptLicense(JSONObject lease, String licenseText) throws Exception {
        // Fields are assigned only after every check passes, so a throw leaves the previous
        // license state unchanged.
        String licenseId = lease.getString("license_id");
        JSONObject entitlement = protocol.entitlement(lease, licenseText);
        long licenseExpires = LicenseProtocol.time(entitlement, "expires_at");
        long leaseUntil = LicenseProtocol.time(lease, "lease_expires_at");
        // A lease may not run past the license, so checking both ends in allowed stays consistent.
        if (leaseUntil > licenseExpires) throw new IllegalArgumentException("Lease exceeds license");
        id = licenseId;
        license = licenseText;
        customer = entitlement.getString("customer");
        expires = licenseExpires;
        until = leaseUntil;
    }

    private void persist() throws Exception {
        // Needs a non-null checkpoint; callers reach this only after allowed or a checkpoint
        // check.
        checkpoint.put("trusted", trusted).put("wall", wall)
                .put("tick", tick).put("boot", boot);
        storage.write(checkpoint.toString());
    }

    synchronized void request(String key) {
        if (closed || busy) return;
        String activation = key.trim();
        // Spaces and hyphens are removed and letters uppercased before matching FRK plus 32
        // characters from A–Z and 2–7, but the trimmed key as typed is what gets sent.
        if (!activation.isEmpty() && (activation.length() > 200 || !activation.replaceAll("[\\s-]", "")
                .toUpperCase(Locale.ROOT).matches("FRK[A-Z2-7]{32}"))) {
            message = "Проверьте ключ: после FRK нужны 32 символа.";
            activity.licenseChanged();
            return;
        }
        // An empty key means renewing the stored license, which is impossible when none exists.
        if (activation.isEmpty() && license.isEmpty()) {
            message = "Введите ключ активации FRK.";
            activity.licenseChanged();
            return;
        }
        // busy and lastAttempt are set under the lock before handing off, so pulse and refresh
        // cannot start a duplicate.
        busy = true;
        lastAttempt = SystemClock.elapsedRealtime();
        message = "Проверка лицензии…";
        activity.licenseChanged();
        worker.execute(() -> perform(activation));
    }

    private void perform(String key) {
        HttpsURLConnection connection = null;
        try {
            // A fresh 32-byte nonce, 64 hex characters, which protocol.lease checks against the
            // response.
            byte[] nonceBytes = new byte[32];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = hex(nonceBytes);
            JSONObject request = new JSONObject().put("nonce", nonce).put("machine", machine);
            final String existing;
            // license and id are read under the lock because UI-thread calls can change them while
            // this runs.
            synchronized (this) {
                // The previous license id is passed only for a renewal; an activation passes null.
                existing = key.isEmpty() ? id : null;
                if (key.isEmpty()) request.put("license", Base64.getEncoder()
                        .encodeToString(license.getBytes(StandardCharsets.UTF_8)));
                else request.put("activation_key", key);
            }
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) new URL("https://updates.license.example/v1/check").openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are refused, so only this endpoint's own response is read.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            try (OutputStream upload = connection.getOutputStream()) {
                upload.write(body);
            }
            // Any status other than 200 goes to the catch, which keeps the saved lease.
            if (connection.getResponseCode() != 200) throw new IOException("License server response");
            final String response;
            try (InputStream download = connection.getInputStream()) {
                // Ответ ограничен и по размеру, и по общему времени получения.
                response = new String(read(download, 16_384), StandardCharsets.UTF_8);
            }
            JSONObject lease = protocol.lease(response, nonce, existing);
            synchronized (this) {
                // When close happened during the request, the result is dropped; finally still
                // clears busy.
                if (closed) return;
                if (!lease.getBoolean("allowed")) {
                    // With a checkpoint, the denied flag is saved so the constructor zeroes until
                    // again after a restart; without one, storage is cleared.
                    until = 0;
                    if (checkpoint != null) {
                        checkpoint.put("denied", true);
                        persist();
                    } else storage.clear();
                    message = lease.getString("message");
                } else {
                    // The server may return license text in Base64, for example after an
                    // activation; otherwise the current text is checked again.
                    acceptLicense(lease, lease.has("license")
                            ? new String(Base64.getDecoder().decode(lease.getString("license")),
                            StandardCharsets.UTF_8) : license);
                    // Trusted time restarts from the server's time, and the local readings are
                    // taken now so later advances measure from this point.
                    trusted = LicenseProtocol.time(lease, "server_time");
                    wall = System.currentTimeMillis();
                    tick = SystemClock.elapsedRealtime();
                    boot = boot();
                    // The raw response is stored rather than the parsed lease, so the constructor
                    // can verify it again with this nonce.
                    checkpoint = new JSONObject().put("lease", response).put("nonce", nonce)
                            .put("license", license);
                    persist();
                    clockFailed = false;
                    message = "Лицензия: " + customer + ". Допуск без связи до " +
                            Instant.ofEpochMilli(until);
                }
            }
        } catch (Exception ignored) {
            synchronized (this) {
                // allowed also advances the clock, so the date shown reflects the saved lease.
                if (allowed()) message = "Сервер недоступен. Сохранённый допуск действует до " +
                        Instant.ofEpochMilli(until);
                else message = "Лицензия не подтверждена. Проверьте интернет и ключ; данные сохранены на телефоне.";
            }
        } finally {
            if (connection != null) connection.disconnect();
            synchronized (this) {busy = false;}
            // Posted to the UI thread; closed is checked again there because close may come first.
            activity.runOnUiThread(() -> {if (!closed) activity.licenseChanged();});
        }
    }

    synchronized void refresh() {
        // Limits renewals triggered here to one per 60 seconds.
        if (!license.isEmpty() && !busy && SystemClock.elapsedRealtime() - lastAttempt > 60_000L) request("");
    }

    synchronized void close() {
        closed = true;
        // shutdownNow interrupts a running check, and closed makes perform discard its result.
        worker.shutdownNow();
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Masking with 255 makes each byte unsigned, so -1 becomes "ff" rather than a negative
        // value.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    private static byte[] read(InputStream input, int limit) throws Exception {
        // The 20-second deadline is checked only after each chunk arrives, so it does not
        // interrupt a read that is blocked.
        long deadline = SystemClock.elapsedRealtime() + 20_000L;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
            result.write(buffer, 0, count);
            // The size is checked after each write, so exactly limit bytes pass and limit plus one
            // fails.
            if (result.size() > limit || SystemClock.elapsedRealtime() > deadline)
                throw new IOException("License response limit");
        }
        return result.toByteArray();
    }
}
