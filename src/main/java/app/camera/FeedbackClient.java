/*
 * Sends authenticated HTTP requests to the feedback service and runs feedback submission in the
 * background. requestBytes checks consent, gets a user identity when needed and builds the URL
 * with the install id. It sends the body and install token, then maps HTTP failures to short error
 * codes. requestJson wraps it for JSON bodies. sendIfDue throttles submissions with the static
 * lastSubmitMillis and submitting flags and hands the work to the shared two-thread executor.
 */
package app.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.activation.ActivationTask;
import app.activation.Telemetry;
import app.input.CallbackDispatcher;

public abstract class FeedbackClient {
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile long lastSubmitMillis;
    public static volatile int retryCount;
    public static volatile boolean submitting;

    public static void submitAsync(JsonTask action, ErrorCallback callback) {
        executor.execute(new ActionRunnable(2, action, callback));
    }

    /**
     * The body is sent as UTF-8 JSON, and the whole response must parse as a JSON object, so an
     * empty response throws JSONException.
     */
    public static JSONObject requestJson(Context context, String path, String method, JSONObject body, String idempotencyKey) throws JSONException {
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(requestBytes(context, path, method, data, "application/json", idempotencyKey), StandardCharsets.UTF_8));
    }

    public static byte[] requestBytes(
            Context context,
            String path,
            String method,
            byte[] body,
            String contentType,
            String idempotencyKey
    ) {
        try {
            Telemetry telemetry;
            // Nothing is sent without consent.
            if (!CameraMediaUtils.isConsentAccepted(context)) throw new IllegalStateException("consent_required");
            telemetry = Telemetry.getInstance(context);
            if (telemetry.getUserId() == null) {
                // Blocks the calling thread until the activation callback releases the latch, for
                // up to 25 seconds; a timeout or a still-missing user id fails with
                // identity_unavailable.
                CountDownLatch latch = new CountDownLatch(1);
                telemetry.executor.execute(new ActivationTask(telemetry, new CallbackDispatcher(15, latch), 2));
                if (!latch.await(25, TimeUnit.SECONDS) || telemetry.getUserId() == null) throw new IllegalStateException("identity_unavailable");
            }

            // A path that already carries a query string gets install_id appended with & instead
            // of ?.
            String linker = path.contains("?") ? "&" : "?";
            // Trailing slashes are removed from the base so that joining it with the API prefix
            // does not give a double slash.
            String baseUrl = "https://www.feedback-host.example".replaceAll("/+$", "");

            URL url = new URL(baseUrl + "/api/v1/client/feedback" + path + linker + "install_id=" + URLEncoder.encode(telemetry.getInstallIdOrNull(), "UTF-8"));

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("X-MM-Install-Token",
                        CameraMediaUtils.isConsentAccepted(telemetry.context) ? telemetry.getInstallToken() : null);
                if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey);

                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(body);
                    }
                }

                int responseCode = connection.getResponseCode();
                // Any status outside 200 to 299 becomes an IOException whose message is a short
                // code rather than the response body.
                if (responseCode < 200 || responseCode >= 300) {
                    InputStream errorStream = connection.getErrorStream();
                    String safeErrorDetail = "";
                    // An unreadable error body leaves the generic HTTP error in place.
                    try (ByteArrayOutputStream errorStream2 = new ByteArrayOutputStream()) {
                        if (errorStream != null) {
                            byte[] buffer = new byte[2048];
                            int read;
                            while ((read = errorStream.read(buffer)) > 0) {
                                // The error body is read up to about 16 KiB only to pull out its
                                // detail field.
                                if (errorStream2.size() >= 16384) break;
                                errorStream2.write(buffer, 0, read);
                            }
                        }
                        JSONObject errorJson = new JSONObject(errorStream2.toString("UTF-8"));
                        safeErrorDetail = errorJson.optString("detail");
                    } catch (Exception ignored) {
                    } finally {
                        if (errorStream != null) {
                            try { errorStream.close(); } catch (Exception ignored2) {}
                        }
                    }
                    // Example: a 404 whose detail is attachment_not_found gives
                    // feedback_attachment_expired, while a 500 with any other body gives
                    // feedback_http_500.
                    String finalError = safeErrorDetail.equals("attachment_not_found") || safeErrorDetail.equals("feedback_attachment_expired")
                        ? "feedback_attachment_expired"
                        : "feedback_http_" + responseCode;
                    throw new IOException(finalError);
                }

                try (InputStream inputStream = connection.getInputStream();
                     ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        // The download stops once it passes 6 MiB (6291456 bytes).
                        if (outputStream.size() > 6291456) throw new IOException("feedback_response_too_large");
                    }
                    return outputStream.toByteArray();
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        } catch (Throwable thrown) {
            // Every failure, checked or not, reaches the caller as the original exception, not
            // wrapped, even though the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    public static void sendIfDue(Context context, boolean force, app.sheet.DispatchRunnable callback) {
        // submitting is set before the task is queued, so any later call returns at once while
        // that flag stays set.
        if (!CameraMediaUtils.isConsentAccepted(context) || submitting) return;
        // Without force, a call within 60 seconds of lastSubmitMillis does nothing; this method
        // only reads that timestamp and never updates it.
        if (!force && System.currentTimeMillis() - lastSubmitMillis < 60000L) return;
        submitting = true;
        submitAsync(new ImageStudioSettings(context.getApplicationContext()), new CallbackDispatcher(14, callback));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
