package app.activation;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.camera.CameraMediaUtils;
import app.camera.SystemApiShim;

/** Crash and error diagnostics with redacted, bounded fields. */
public abstract class CrashDiagnostics {
    public static final AtomicBoolean initialized = new AtomicBoolean();
    private static final String preferencesName = "mm-client-diagnostics-v1";
    private static final String previousContextKey = "previous_context_v2";
    private static final String currentContextKey = "current_context_v2";
    private static final String pendingCrashKey = "mm-pending-crash-v1.json";
    private static final String lastExitTimestampKey = "last_exit_timestamp";
    private static final String reportedExitIdsKey = "reported_exit_ids_v1";
    private static final String exitInstallNonceKey = "exit_install_nonce_v1";
    private static final String processSessionsKey = "process_sessions_v2";
    private static final int maxPendingCrashBytes = 12 * 1024;
    private static final int maxBreadcrumbChars = 2 * 1024;
    public static final Pattern filePathPattern = Pattern.compile(
            "(?i)(?:file://)?/(?:users|private|var|tmp|data|storage|sdcard|documents)/[^\\s\\]\\[(){}]+"
    );
    public static final Pattern urlQueryPattern = Pattern.compile("(?i)(https?://[^\\s?]+)\\?[^\\s]+");
    public static final Pattern sensitiveKeyPattern = Pattern.compile(
            "(?i)([\\\"']?(?:access_?token|refresh_?token|token|secret|client_?secret|password|api_?key|private_?key|" +
                    "sign(?:ature)?|authorization|bearer|receipt|openid|unionid|cookie|session_?id|uid|user_?id|" +
                    "install_?id|device_?id)[\\\"']?\\s*[:=]\\s*)(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}\\]]+)"
    );
    public static final Pattern bearerTokenPattern = Pattern.compile("(?i)\\b(bearer\\s+)[A-Za-z0-9._~+/=-]+");
    public static final Pattern locationPattern = Pattern.compile(
            "(?i)([\\\"']?(?:latitude|longitude|lat|lng|gps|address)[\\\"']?\\s*[:=]\\s*)(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}\\]]+)"
    );
    public static final Pattern orderIdPattern = Pattern.compile(
            "(?i)([\\\"']?(?:order_?id|transaction_?id|trade_?no|out_?trade_?no)[\\\"']?\\s*[:=]\\s*)(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}\\]]+)"
    );
    public static final Pattern emailPattern = Pattern.compile(
            "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", Pattern.CASE_INSENSITIVE
    );
    public static final Pattern phonePattern = Pattern.compile(
            "(?<![\\d+])(?:\\+\\d{1,3}[- .]?(?:\\d[- .]?){6,13}\\d|(?:\\d[- .]?){9,14}\\d)(?!\\d)"
    );
    public static final Pattern ipAddressPattern = Pattern.compile(
            "(?<!\\d)(?:\\d{1,3}\\.){3}\\d{1,3}(?!\\d)"
    );
    public static final Pattern windowsPathPattern = Pattern.compile("(?i)\\b[A-Z]:\\\\(?:[^\\\\\\s]+\\\\)*[^\\s]+");
    public static final Pattern contentUriPattern = Pattern.compile("(?i)\\b(?:content|file)://[^\\s\\]\\[(){}]+");
    public static final Pattern unsafeCharPattern = Pattern.compile("[^A-Za-z0-9_.:/+-]+");

    public static volatile String contextSnapshot = "";
    public static volatile String resourceVersion;

    /** Reports a caught error together with sanitized context. */
    public static void reportError(
            Context context,
            String errorCode,
            String module,
            String operation,
            Throwable throwable,
            String cameraId,
            String profileId,
            String sessionId
    ) {
        if (!CameraMediaUtils.isConsentAccepted(context)) return;

        HashMap<String, String> fields = buildEventFields(
                "error", errorCode, module, operation, throwable.toString()
        );
        addDeviceState(context, fields);
        addContextFields(fields, context, false);
        fields.put("exception_type", sanitizeField(96, throwable.getClass().getName()));
        fields.put("stack_summary", stackSummary(throwable));

        String sanitizedCameraId = sanitizeField(96, cameraId);
        if (sanitizedCameraId != null && !sanitizedCameraId.isEmpty()) {
            fields.put("camera_id", sanitizedCameraId);
        }
        String sanitizedProfileId = sanitizeField(96, profileId);
        if (sanitizedProfileId != null && !sanitizedProfileId.isEmpty()) {
            fields.put("profile_id", sanitizedProfileId);
        }
        String sanitizedSessionId = sanitizeField(96, sessionId);
        if (sanitizedSessionId != null && !sanitizedSessionId.isEmpty()) {
            fields.put("session_id", sanitizedSessionId);
        }
        fields.put("app_build", String.valueOf(1520));
        fields.put("resource_version", loadResourceVersion(context));

        Telemetry.getInstance(context).trackBatch(Collections.singletonList(
                new TrackedEvent("app_error", fields, null, 0L)
        ));
    }

    /** Builds the common, bounded event fields. */
    public static HashMap<String, String> buildEventFields(
            String severity,
            String errorCode,
            String module,
            String operation,
            String message
    ) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("severity", sanitizeField(16, severity));
        fields.put("error_code", sanitizeField(96, errorCode));
        fields.put("module", sanitizeField(64, module));
        fields.put("operation", sanitizeField(96, operation));
        fields.put("message", redact(512, message));
        return fields;
    }

    // Replaces runs of unexpected characters with '_' and trims to maxChars.
    public static String sanitizeField(int maxChars, String value) {
        if (value == null) return "";
        String cleaned = unsafeCharPattern.matcher(value.trim()).replaceAll("_");
        return cleaned.substring(0, Math.min(cleaned.length(), maxChars));
    }

    /** Adds power saving, thermal and memory state. */
    public static void addDeviceState(Context context, HashMap<String, ? super String> fields) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        if (powerManager != null) {
            fields.put("low_power_mode", powerManager.isPowerSaveMode() ? "true" : "false");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fields.put("thermal_state", String.valueOf(powerManager.getCurrentThermalStatus()));
            }
        }
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            fields.put("memory_state", memoryInfo.lowMemory ? "low" : "normal");
        }
    }

    /**
     * Keeps the previously saved context, reports a pending crash record and
     * abnormal process exits, records the process session and registers the
     * crash handler once per process.
     */
    public static void captureLaunchDiagnostics(ContextWrapper activity, Telemetry telemetry) {
        Context appContext = activity.getApplicationContext();
        if (!CameraMediaUtils.isConsentAccepted(appContext)) return;
        boolean firstLaunch = initialized.compareAndSet(false, true);
        if (firstLaunch) {
            SharedPreferences preferences = appContext.getSharedPreferences(
                    preferencesName, Context.MODE_PRIVATE
            );
            String currentContext = preferences.getString(currentContextKey, "");
            SharedPreferences.Editor editor = preferences.edit();
            if (currentContext != null && !currentContext.isEmpty()) {
                editor.putString(previousContextKey, currentContext);
            }
            editor.putString(currentContextKey, "{\"capture_stage\":\"app_active\"}")
                    .commit();
        }

        // Report and remove a crash record left by an earlier process.
        long pendingCrashTime = 0;
        File pendingCrash = new File(appContext.getFilesDir(), pendingCrashKey);
        if (pendingCrash.isFile() && pendingCrash.length() > 0
                && pendingCrash.length() <= maxPendingCrashBytes) {
            try (FileInputStream input = new FileInputStream(pendingCrash);
                 ByteArrayOutputStream output = new ByteArrayOutputStream(
                         (int) pendingCrash.length()
                 )) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) >= 0
                        && output.size() <= maxPendingCrashBytes) {
                    output.write(buffer, 0, read);
                }
                JSONObject pending = new JSONObject(
                        output.toString(StandardCharsets.UTF_8.name())
                );
                HashMap<String, String> pendingFields = new HashMap<>();
                for (String key : new String[]{
                        "severity", "error_code", "module", "operation", "message",
                        "stack_summary", "exception_type", "mechanism", "previous_launch",
                        "foreground", "camera_id", "profile_id", "session_id",
                        "app_build", "resource_version", "capture_stage", "render_path",
                        "lens_facing", "orientation", "aspect_ratio", "realtime_preview",
                        "low_power_mode", "thermal_state", "memory_state",
                        "network_state", "breadcrumbs", "origin_app_version",
                        "origin_app_build", "origin_version_source", "origin_time_kind"
                }) {
                    String value = pending.optString(key, "");
                    if (!value.isEmpty()) pendingFields.put(key, value);
                }
                pendingCrashTime = pending.optLong("occurred_at", 0);
                String pendingEventId = pending.optString("event_id", "");
                telemetry.trackBatch(Collections.singletonList(new TrackedEvent(
                        "app_crash",
                        pendingFields,
                        pendingEventId.isEmpty() ? null : pendingEventId,
                        pendingCrashTime / 1000L
                )));
                pendingCrash.delete();
                // -2 marks a reported crash record without a usable timestamp.
                if (pendingCrashTime <= 0) pendingCrashTime = -2;
            } catch (IOException | JSONException ignored) {
                pendingCrashTime = 0;
                if (ignored instanceof JSONException
                        || pendingCrash.length() > maxPendingCrashBytes) {
                    pendingCrash.delete();
                }
            }
        } else if (pendingCrash.length() > maxPendingCrashBytes) {
            pendingCrash.delete();
        }

        // Report crashes and ANRs from Android's exit history that were not reported yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager activityManager = appContext.getSystemService(ActivityManager.class);
            if (activityManager != null) {
                SharedPreferences preferences = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                long storedLastExit = preferences.getLong(lastExitTimestampKey, 0);
                JSONArray reportedExitIds;
                try {
                    reportedExitIds = new JSONArray(
                            preferences.getString(reportedExitIdsKey, "[]")
                    );
                } catch (JSONException ignored) {
                    reportedExitIds = new JSONArray();
                }
                String installNonce = preferences.getString(exitInstallNonceKey, null);
                if (installNonce == null) {
                    installNonce = UUID.randomUUID().toString();
                    preferences.edit()
                            .putString(exitInstallNonceKey, installNonce)
                            .commit();
                }
                boolean unmatchedPendingCrashConsumed = false;
                for (ApplicationExitInfo exit :
                        (java.util.List<ApplicationExitInfo>) SystemApiShim.historicalExitReasons(
                                activityManager, appContext.getPackageName()
                        )) {
                    long timestamp = exit.getTimestamp();
                    if (timestamp <= storedLastExit) continue;
                    int reason = exit.getReason();
                    boolean crash = reason == ApplicationExitInfo.REASON_CRASH
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
                    boolean anr = reason == ApplicationExitInfo.REASON_ANR;
                    if (crash || anr) {
                        // The exit id is derived from a per-install nonce and the
                        // exit's timestamp, pid and reason.
                        String exitId = UUID.nameUUIDFromBytes(
                                (installNonce + ":" + timestamp + ":"
                                        + exit.getPid() + ":" + reason)
                                        .getBytes(StandardCharsets.UTF_8)
                        ).toString();
                        boolean alreadyReported = false;
                        for (int index = 0; index < reportedExitIds.length(); index++) {
                            if (exitId.equals(reportedExitIds.optString(index))) {
                                alreadyReported = true;
                                break;
                            }
                        }
                        if (alreadyReported) continue;
                        // A crash already reported from the pending crash record is
                        // only marked as reported.
                        boolean alreadyReportedAsJavaCrash = crash
                                && pendingCrashTime > 0
                                && Math.abs(timestamp - pendingCrashTime) <= 5000;
                        boolean legacyMarkerMatch = crash
                                && pendingCrashTime == -2
                                && !unmatchedPendingCrashConsumed;
                        if (alreadyReportedAsJavaCrash || legacyMarkerMatch) {
                            reportedExitIds.put(exitId);
                            if (legacyMarkerMatch) unmatchedPendingCrashConsumed = true;
                            continue;
                        }
                        HashMap<String, String> exitFields = buildEventFields(
                                crash ? "fatal" : "error",
                                crash ? "android_process_crash" : "android_process_anr",
                                "app",
                                "previous_process_exit",
                                "Android process exit reason=" + reason
                                        + " status=" + exit.getStatus()
                                        + " description=" + redact(256, exit.getDescription())
                        );
                        addDeviceState(appContext, exitFields);
                        addContextFields(exitFields, appContext, true);
                        exitFields.put("previous_launch", "true");
                        exitFields.put("mechanism", "application_exit_info");
                        exitFields.put(
                                "exception_type",
                                crash ? "native_or_process_crash" : "anr"
                        );
                        exitFields.put("origin_time_kind", "exact");
                        int exactPid = exit.getPid();
                        JSONObject matchedSession = new JSONObject();
                        try {
                            JSONArray sessions = new JSONArray(
                                    preferences.getString(processSessionsKey, "[]")
                            );
                            for (int index = sessions.length() - 1; index >= 0; index--) {
                                JSONObject session = sessions.optJSONObject(index);
                                if (session == null) continue;
                                if (session.optLong("started", Long.MAX_VALUE) > timestamp) continue;
                                long started = session.optLong("started", Long.MAX_VALUE);
                                int pid = session.optInt("pid", -1);
                                if (started <= timestamp && pid == exactPid) {
                                    matchedSession = session;
                                }
                                // Only the latest session started before the exit is considered.
                                break;
                            }
                        } catch (JSONException ignored) {
                        }
                        exitFields.put("origin_app_version", matchedSession.optString("version", ""));
                        exitFields.put("origin_app_build", matchedSession.optString("build", ""));
                        exitFields.put(
                                "origin_version_source",
                                matchedSession.length() > 0 ? "process_session" : "unknown"
                        );
                        String stackSummary = "";
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace != null) {
                                ByteArrayOutputStream traceBytes = new ByteArrayOutputStream(4096);
                                byte[] buffer = new byte[1024];
                                int read;
                                while (traceBytes.size() < 4096
                                        && (read = trace.read(buffer, 0,
                                        Math.min(buffer.length, 4096 - traceBytes.size()))) >= 0) {
                                    if (read > 0) traceBytes.write(buffer, 0, read);
                                }
                                stackSummary = redact(4096, traceBytes.toString(StandardCharsets.UTF_8.name()));
                            }
                        } catch (IOException | RuntimeException ignored) {
                            stackSummary = "";
                        }
                        if (!stackSummary.isEmpty()) {
                            exitFields.put("stack_summary", stackSummary);
                        }
                        byte[] processSummary = exit.getProcessStateSummary();
                        if (processSummary != null && processSummary.length > 0) {
                            String existing = exitFields.get("breadcrumbs");
                            String addition = "process_state:" + redact(
                                    256, new String(processSummary, StandardCharsets.UTF_8)
                            );
                            exitFields.put("breadcrumbs", redact(2048,
                                    existing == null || existing.isEmpty()
                                            ? addition
                                            : existing + "\n" + addition
                            ));
                        }
                        telemetry.trackBatch(Collections.singletonList(
                                new TrackedEvent(
                                        "app_abnormal_termination",
                                        exitFields,
                                        exitId,
                                        timestamp / 1000
                                )
                        ));
                        reportedExitIds.put(exitId);
                    }
                }
                JSONArray boundedExitIds = new JSONArray();
                int firstId = Math.max(0, reportedExitIds.length() - 64);
                for (int index = firstId; index < reportedExitIds.length(); index++) {
                    boundedExitIds.put(reportedExitIds.optString(index));
                }
                preferences.edit()
                        .putString(reportedExitIdsKey, boundedExitIds.toString())
                        .apply();
            }
        }

        if (!firstLaunch) return;

        // Only record a process session once per process.
        SharedPreferences preferences = appContext.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE
        );
        JSONArray recentSessions;
        try {
            recentSessions = new JSONArray(preferences.getString(processSessionsKey, "[]"));
        } catch (JSONException ignored) {
            recentSessions = new JSONArray();
        }
        JSONArray boundedSessions = new JSONArray();
        int first = Math.max(0, recentSessions.length() - 15);
        for (int index = first; index < recentSessions.length(); index++) {
            JSONObject session = recentSessions.optJSONObject(index);
            if (session != null) boundedSessions.put(session);
        }
        JSONObject currentSession = new JSONObject();
        try {
            currentSession.put("started", System.currentTimeMillis());
            currentSession.put("pid", android.os.Process.myPid());
            currentSession.put("version", "1.5.2");
            currentSession.put("build", String.valueOf(1520));
            boundedSessions.put(currentSession);
            preferences.edit()
                    .putString(processSessionsKey, boundedSessions.toString())
                    .commit();
        } catch (JSONException ignored) {
        }

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new PendingCrashHandler(appContext, previous)
        );
    }

    public static void addContextFields(
            HashMap<String, ? super String> fields, Context context, boolean previous
    ) {
        String current = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .getString(previous ? previousContextKey : currentContextKey, "");
        JSONObject context_;
        if (current == null || current.isEmpty()) {
            context_ = new JSONObject();
        } else {
            try {
                context_ = new JSONObject(current);
            } catch (JSONException ignored) {
                context_ = new JSONObject();
            }
        }
        for (String key : new String[]{
                "camera_id", "profile_id", "session_id", "capture_stage",
                "render_path", "lens_facing", "orientation", "aspect_ratio",
                "realtime_preview", "breadcrumbs"
        }) {
            String value = context_.optString(key, "");
            if (!value.isEmpty()) {
                fields.put(key, redact(key.equals("breadcrumbs") ? maxBreadcrumbChars : 96, value));
            }
        }
    }

    /** Puts the sanitized value when it is not blank. */
    public static void putSanitized(String name, String value, JSONObject destination) {
        if (value == null || value.trim().isEmpty()) return;
        try {
            destination.put(name, sanitizeField(96, value));
        } catch (JSONException ignored) {
        }
    }

    // Uses the first 16 characters of the bundled manifest's tree hash and
    // caches the result.
    public static String loadResourceVersion(Context context) {
        String cached = resourceVersion;
        if (cached != null) return cached;
        String value;
        try (InputStream input = context.getAssets().open("MMResourceMirrorManifestV1.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream(2048)) {
            byte[] buffer = new byte[1024];
            int read;
            while (output.size() < 8192
                    && (read = input.read(buffer, 0, Math.min(buffer.length, 8192 - output.size()))) >= 0) {
                if (read > 0) output.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            value = manifest.optString("treeSha256", "");
            if (value.length() >= 16) value = value.substring(0, 16);
        } catch (IOException | JSONException ignored) {
            value = "bundle-1520";
        }
        resourceVersion = value;
        return value;
    }

    public static String stackSummary(Throwable throwable) {
        StringBuilder builder = new StringBuilder(redact(512, throwable.toString()));
        StackTraceElement[] frames = throwable.getStackTrace();
        for (int index = 0; index < Math.min(frames.length, 24); index++) {
            builder.append('\n').append(frames[index]);
            if (builder.length() >= 4096) break;
        }
        return redact(4096, builder.toString());
    }

    // Removes NUL characters, redacts sensitive values and then trims to maxChars.
    public static String redact(int maxChars, String value) {
        if (value == null) return "";
        String redacted = value.replace("\u0000", "");
        redacted = urlQueryPattern.matcher(redacted).replaceAll("$1?[redacted]");
        redacted = filePathPattern.matcher(redacted).replaceAll("<redacted-path>");
        redacted = windowsPathPattern.matcher(redacted).replaceAll("<redacted-path>");
        redacted = contentUriPattern.matcher(redacted).replaceAll("<redacted-uri>");
        redacted = bearerTokenPattern.matcher(redacted).replaceAll("$1<redacted>");
        redacted = sensitiveKeyPattern.matcher(redacted).replaceAll("$1<redacted>");
        redacted = locationPattern.matcher(redacted).replaceAll("$1<redacted-location>");
        redacted = orderIdPattern.matcher(redacted).replaceAll("$1<redacted-id>");
        redacted = emailPattern.matcher(redacted).replaceAll("<redacted-email>");
        redacted = ipAddressPattern.matcher(redacted).replaceAll("<redacted-ip>");
        redacted = phonePattern.matcher(redacted).replaceAll("<redacted-phone>");
        return redacted.substring(0, Math.min(redacted.length(), maxChars));
    }
}
