/*
 * Relays JSON requests from the web page to a fixed HTTPS exchange service and returns each
 * response as a 'forest-cloud-result' event tagged with the caller's id. request() checks its
 * input and queues the work on one worker thread, perform() makes the blocking HTTP call, and
 * finish() posts the result on the UI thread. Failures are reported as status 0 with an error
 * body, so every queued request gets exactly one answer while the exchange is open.
 */
package ru.selnolia.field;

import android.app.Activity;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CloudExchange {
  // Maximum size of a request or response body
  private static final int LIMIT = 17_825_792;
  private final Activity activity; private final WebView view;
  /**
   * One thread with a queue of four: at most five exchanges are accepted at once, one running and
   * four waiting, and a sixth is rejected.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
  private volatile boolean closed;
  CloudExchange(Activity activity, WebView view) { this.activity = activity; this.view = view; }
  /**
   * Input that fails a check is dropped with no answer. The path pattern allows only the listed
   * endpoints; body length is checked here in chars and again in perform() in UTF-8 bytes.
   */
  void request(String id, String path, String token, String body) {
    if (closed || id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || path == null
        || !path.matches("join|status|messages|send|ack|disconnect|message/[a-f0-9-]{36}")
        || token == null || !token.matches("[A-Za-z0-9_-]{0,100}") || body == null || body.length() > LIMIT) return;
    // A full queue is answered at once with status 429 instead of waiting.
    try { worker.execute(() -> perform(id, path, token, body)); }
    catch (RejectedExecutionException blocked) { finish(id, 429, "{\"error\":{\"message\":\"Дождитесь завершения передачи\"}}"); }
  }
  private void perform(String id, String path, String token, String body) {
    HttpsURLConnection connection = null; int status = 0; String answer;
    try {
      connection = (HttpsURLConnection) new URL("https://sync.field-exchange.example/field/v1/" + path).openConnection();
      connection.setConnectTimeout(20_000); connection.setReadTimeout(45_000);
      // Redirects are not followed, so a 3xx status and its body reach the page as they are.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      // An empty body sends a GET; otherwise a POST with the exact UTF-8 length as fixed-length
      // streaming.
      if (!body.isEmpty()) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8); if (bytes.length > LIMIT) throw new IOException("Size");
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
      }
      status = connection.getResponseCode();
      // Status 400 and above is read from the error stream so the server's error JSON reaches the
      // page.
      try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (in == null) throw new IOException("Empty"); byte[] buffer = new byte[32_768]; int count;
        // Reading stops once the buffer passes LIMIT (17 MiB), and the page then gets the status 0
        // error.
        while ((count = in.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > LIMIT) throw new IOException("Size"); }
        answer = new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
    } catch (Exception error) { status = 0; answer = "{\"error\":{\"message\":\"Нет связи с сервером обмена. Данные сохранены на устройстве\"}}"; }
    finally { if (connection != null) connection.disconnect(); }
    finish(id, status, answer);
  }
  /**
   * id and body are JSON-quoted so they cannot break out of the script string.
   */
  private void finish(String id, int status, String body) {
    if (closed) return; String script = "window.dispatchEvent(new CustomEvent('forest-cloud-result',{detail:{id:"
        + JSONObject.quote(id) + ",status:" + status + ",body:" + JSONObject.quote(body) + "}}))";
    activity.runOnUiThread(() -> { if (!closed) view.evaluateJavascript(script, null); });
  }
  void close() { closed = true; worker.shutdownNow(); }
}
