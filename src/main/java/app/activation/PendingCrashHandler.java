/*
 * Acts as the thread's uncaught-exception handler. When the consent check passes, it writes one
 * JSON crash record into the app's files directory. Then it hands the exception to the handler it
 * was built with. The record merges fixed labels, sanitized and redacted exception details, and
 * the device and context fields gathered by CrashDiagnostics. It is saved under a fixed file name
 * through a temp file and a rename.
 */
package app.activation;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.CameraMediaUtils;

public final class PendingCrashHandler implements Thread.UncaughtExceptionHandler {
  public final Context context;
  /**
   * May be null, in which case nothing is chained after the record is written.
   */
  public final Thread.UncaughtExceptionHandler defaultHandler;

  public PendingCrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
    this.context = context;
    this.defaultHandler = defaultHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    Context appContext = context;
    // Without consent no record is written, but chaining below still happens.
    if (CameraMediaUtils.isConsentAccepted(appContext)) {
      try {
        JSONObject crash = new JSONObject();
        crash.put("severity", "fatal");
        // Built from the simple class name, so a NullPointerException yields
        // "android_uncaught_NullPointerException" before sanitizeField(96, …) is applied.
        crash.put("error_code", CrashDiagnostics.sanitizeField(96, "android_uncaught_" + (throwable == null ? "unknown" : throwable.getClass().getSimpleName())));
        crash.put("module", "app");
        crash.put("operation", "uncaught_exception");
        crash.put("message", CrashDiagnostics.redact(512, throwable == null ? "Android uncaught exception" : throwable.toString()));
        crash.put("stack_summary", throwable == null ? "" : CrashDiagnostics.stackSummary(throwable));
        crash.put("exception_type", CrashDiagnostics.sanitizeField(96, throwable == null ? "unknown" : throwable.getClass().getName()));
        crash.put("mechanism", "uncaught_exception_handler");
        crash.put("previous_launch", "true");
        crash.put("occurred_at", System.currentTimeMillis());
        crash.put("event_id", UUID.randomUUID().toString());
        crash.put("origin_app_version", "1.5.2");
        crash.put("origin_app_build", String.valueOf(1520));
        crash.put("origin_version_source", "persisted_record");
        crash.put("origin_time_kind", "exact");
        crash.put("foreground", "unknown");
        crash.put("thread", CrashDiagnostics.sanitizeField(64, thread == null ? "unknown" : thread.getName()));
        // Helper fields are collected apart and copied over the record, so any helper key matching
        // an earlier field replaces it.
        HashMap<String, Object> context2 = new HashMap<String, Object>();
        CrashDiagnostics.addDeviceState(appContext, context2);
        CrashDiagnostics.addContextFields(context2, appContext, false);
        // Put after both helpers, so this value wins over any app_build they set.
        context2.put("app_build", String.valueOf(1520));
        context2.put("resource_version", CrashDiagnostics.loadResourceVersion(appContext));
        for (Map.Entry<String, Object> entry : context2.entrySet()) {
          crash.put(entry.getKey(), entry.getValue());
        }
        File target = new File(appContext.getFilesDir(), "mm-pending-crash-v1.json");
        File temp = new File(appContext.getFilesDir(), "mm-pending-crash-v1.json.tmp");
        byte[] bytes = crash.toString().getBytes(StandardCharsets.UTF_8);
        // A record over 12288 bytes is dropped whole rather than truncated.
        if (bytes.length <= 12288) {
          try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(bytes);
            output.flush();
            // Forces the bytes to storage before the rename, so the target only ever receives the
            // complete record on this path.
            output.getFD().sync();
            // Falls back to writing the target directly when the rename fails.
            if (!temp.renameTo(target)) {
              try (FileOutputStream fallback = new FileOutputStream(target, false)) {
                fallback.write(bytes);
                fallback.flush();
              }
              // The fallback write is not synced, and the leftover temp file is removed afterward.
              temp.delete();
            }
          }
        }
      } catch (JSONException | IOException ignored) {
        // The process is already failing; the crash record is skipped.
      }
    }
    // Reached after success, skip or a caught JSON or I/O failure, so the prior handler still sees
    // every exception.
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }

}
