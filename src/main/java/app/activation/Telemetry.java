/*
 * Queues activation and device-report POST requests, keeps them in memory and in a JSON file, and
 * sends them to baseUrl with exponential backoff. Activation requests go to the front of the
 * queue. Until a 2xx activation response yields a uid, drainQueue sends only activation requests
 * and holds the others back. Install-referrer results are parsed into a download id, an
 * attribution token and click ids, which are stored in prefs and folded into the next activation
 * body. Nearly every path first checks CameraMediaUtils.isConsentAccepted and does nothing, or
 * returns null or an empty value, without it.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.camera.CameraMediaUtils;
import app.camera.CameraPhotoUtils;
import app.camera.IdentifierLoader;
import app.camera.SettingsHolder;

import app.slider.SliderRow;

import identifiers.ImportResult;

import app.editor.ActionRunnable;
import app.editor.StyleEntry;

import logging.ReferrerLog;

import app.channel.ChannelFrame;
import referrer.ReferrerServiceConnection;

import support.ReferrerBundle;
import Messages.ShapeFactory;

/* 事件采集与同步模块 —— 遥测引擎
 *
 * 采集、缓存、推送客户端遥测事件（激活、设备上报、行为事件）。 */

public final class Telemetry {
    private static final String PRODUCT_ID = "com.mm.camera";
    private static final String DISTRIBUTION = "domestic";
    private static final String PREFS = "mm-telemetry-v1";
    /**
     * Candidate server root; the constructor accepts it only with an http or https scheme and
     * strips its trailing slashes before storing it in baseUrl.
     */
    private static final String DEFAULT_FALLBACK_BASE_URL = "https://app.example";

    private static final String PREF_INSTALL_ID = "installId";
    private static final String PREF_DOWNLOAD_ID = "downloadId";
    private static final String PREF_ATTRIBUTION_TOKEN = "attributionToken";
    private static final String PREF_CLICK_IDS = "clickIds";
    private static final String PREF_USER_ID = "userId";
    private static final String PREF_ACTIVATION_KEY_V2 = "activationKeyV2";
    private static final String PREF_ACTIVATION_COMPLETE_V2 = "activationCompleteV2";
    private static final String PREF_INSTALL_REFERRER = "installReferrer";
    private static final String PREF_INSTALL_REFERRER_RESOLVED = "installReferrerResolved";
    /**
     * Referrer click and install-begin times, kept in seconds as read from the referrer bundle and
     * echoed in buildIdentifiers.
     */
    private static final String PREF_REFERRER_CLICK_SECONDS = "referrerClickSeconds";
    private static final String PREF_REFERRER_INSTALL_SECONDS = "referrerInstallSeconds";

    /**
     * Queue cap. enqueue and loadQueue evict the oldest non-activation entries to stay under it.
     * Activation entries are never evicted, so a queue holding only activation entries makes
     * enqueue drop the new request.
     */
    private static final int MAX_QUEUE_SIZE = 1000;
    /**
     * Backoff base. scheduleRetry doubles it per attempt, so a request's first retry comes about 2
     * s later and its second about 4 s later.
     */
    private static final long BASE_BACKOFF_MS = 2_000L;

    /**
     * Optional hook read by buildIdentifiers on every call; while it is null, no oaid fields are
     * added.
     */
    public static volatile IdentifierLoader oaidProvider;
    /**
     * Volatile, so the unlocked fast path in getInstance sees a fully built instance.
     */
    public static volatile Telemetry instance;

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Single worker thread for batch tasks, the referrer timeout, referrer fetches and scheduled
     * flushes; tasks submitted here run one at a time.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final File queueFile;
    /**
     * In-memory queue, filled from queueFile by loadQueue and written back by persistQueue after
     * each change. Order matters because drainQueue sends the first eligible entry.
     */
    public final ArrayList<PendingRequest> queue = new ArrayList<>();
    public final String baseUrl;
    public final CopyOnWriteArraySet<SettingsHolder> listeners = new CopyOnWriteArraySet<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Flipped once by onInstallReferrerResult, so only the first of the connection callback, the
     * timeout or the failure path is processed. It is never reset on this instance.
     */
    public final AtomicBoolean referrerResolving = new AtomicBoolean();
    /**
     * Pending flush from scheduleNextFlush; drainQueue cancels it on entry and a new one is
     * scheduled in its finally block.
     */
    public ScheduledFuture scheduledFlush;
    /**
     * Set on the first load attempt with consent, even when the file is missing or unreadable, so
     * the file is read at most once per instance.
     */
    public boolean queueLoaded;
    /**
     * Stops a second drainQueue from running while one is in progress; it is cleared in the
     * finally block.
     */
    public boolean flushing;

    /**
     * Double-checked locking: later callers return the cached instance without locking, and only
     * the first caller's context is used. Storing the application context keeps the singleton from
     * holding a shorter-lived context.
     */
    public static Telemetry getInstance(Context context) {
        Telemetry local = instance;
        if (local != null) {
            return local;
        }
        synchronized (Telemetry.class) {
            if (instance == null) {
                instance = new Telemetry(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * baseUrl becomes null when the constant is blank or lacks an http(s) scheme; flush,
     * drainQueue and startReferrerResolution then send nothing.
     */
    public Telemetry(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new PrefsChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        this.queueFile = new File(context.getFilesDir(), "mm-telemetry-queue-v1.json");
        String value = nonBlankOrNull(DEFAULT_FALLBACK_BASE_URL);
        if (value != null && (value.startsWith("https://") || value.startsWith("http://"))) {
            // 去掉末尾的斜杠
            while (value.endsWith("/")) value = ShapeFactory.trimEnd(1, 0, value);
        } else {
            value = null;
        }
        this.baseUrl = value;
    }

    /**
     * Silently ignores empty or null input and runs without consent only as far as the check. At
     * most the first 100 records are copied, so 250 records yield a 100-element snapshot. Copying
     * detaches the list from the subList view of the caller's list before ActionRunnable runs it
     * on the executor.
     */
    public final void trackBatch(List records) {
        if (!CameraMediaUtils.isConsentAccepted(context) || records == null || records.isEmpty()) {
            return;
        }
        ArrayList snapshot = new ArrayList<>(records.subList(0, Math.min(100, records.size())));
        executor.execute(new ActionRunnable(29, this, snapshot));
    }

    /**
     * When not yet activated, it enqueues activation and device requests and resets each
     * activation entry's backoff to now. It then drains activation requests synchronously on the
     * calling thread. The callback is posted to the main thread through ActivationTask in every
     * case, including when nothing was sent.
     */
    public final void flush(BooleanCallback callback) {
        if (CameraMediaUtils.isConsentAccepted(context) && !isActivated() && baseUrl != null) {
            sendActivationAndDevice();
            for (PendingRequest request : queue) {
                if (request.marksActivationComplete) {
                    request.nextAttemptMillis = System.currentTimeMillis();
                }
            }
            drainQueue(true);
        }
        mainHandler.post(new ActivationTask(this, callback, 1));
    }

    /**
     * Returns null instead of creating an id when consent is missing, so callers never trigger id
     * creation without consent.
     */
    public final String getInstallIdOrNull() {
        return CameraMediaUtils.isConsentAccepted(context) ? getOrCreateInstallId() : null;
    }

    /**
     * Returns a per-install random secret sent as X-MM-Install-Token. It holds 32 SecureRandom
     * bytes in URL-safe Base64 without padding, which is 43 characters. Locking on
     * InstallCredentialStore.class keeps two threads from minting different tokens for the same
     * install id.
     */
    public final String getInstallToken() {
        Context context = this.context;
        String installId = getOrCreateInstallId();
        String token;
        synchronized (InstallCredentialStore.class) {
            SharedPreferences credentials = context.getSharedPreferences("mm-install-credential-v2", 0);
            // 安装 ID 变化时清空旧凭据
            if (!installId.equals(credentials.getString("installId", null))) {
                // A different install id wipes the stored credential, and commit writes the clear
                // before the read below, so a new install id always gets a new token.
                credentials.edit().clear().putString("installId", installId).commit();
            }
            token = InstallCredentialStore.readInstallCredential(credentials);
            // A null or empty stored value counts as missing and is replaced.
            if (token == null || token.isEmpty()) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                String created = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                InstallCredentialStore.storeInstallCredential(credentials, installId, created);
                return created;
            }
        }
        return token;
    }

    /**
     * The uid comes from the activation response in drainQueue. It is trimmed, and a blank stored
     * value reads as null.
     */
    public final String getUserId() {
        return CameraMediaUtils.isConsentAccepted(context)
                ? nonBlankOrNull(prefs.getString(PREF_USER_ID, null))
                : null;
    }

    /**
     * Both the flag and a non-blank uid are required, because drainQueue can clear the flag on
     * token errors while the uid stays stored.
     */
    public final boolean isActivated() {
        return CameraMediaUtils.isConsentAccepted(context)
                && prefs.getBoolean(PREF_ACTIVATION_COMPLETE_V2, false)
                && getUserId() != null;
    }

    /**
     * Loads the queue first. If the referrer was already resolved or stored, or a result is being
     * processed, it skips the referrer client and just enqueues and drains. Otherwise it starts a
     * ChannelFrame client with a SliderRow callback and schedules EntitlementTask mode 2 three
     * seconds out. The timeout future is handed to the callback.
     */
    public final void startReferrerResolution() {
        if (!CameraMediaUtils.isConsentAccepted(context) || baseUrl == null) {
            return;
        }
        loadQueue();
        if (prefs.getBoolean(PREF_INSTALL_REFERRER_RESOLVED, false)
                || prefs.contains(PREF_INSTALL_REFERRER)
                || referrerResolving.get()) {
            sendActivationAndDevice();
            drainQueue(false);
            return;
        }
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return;
        }
        ChannelFrame currentClient = new ChannelFrame(context);
        Future timeout = executor.schedule(new EntitlementTask(2, this, currentClient), 3, TimeUnit.SECONDS);
        try {
            // If startup throws, the timeout is cancelled and a null result is recorded. That
            // marks the referrer resolved and still lets activation proceed without attribution.
            currentClient.startConnection(new SliderRow(this, currentClient, timeout, 23, false));
        } catch (RuntimeException ex) {
            timeout.cancel(false);
            onInstallReferrerResult(currentClient, null);
        }
    }

    /**
     * Runs EntitlementTask mode 0 on the executor. Without consent nothing is scheduled and
     * onReady is not called here.
     */
    public final void fetchInstallReferrer(EntitlementCallback onReady) {
        if (CameraMediaUtils.isConsentAccepted(context)) {
            executor.execute(new EntitlementTask(0, this, onReady));
        }
    }

    /**
     * Enqueues an activation request only while not activated, and a device report on every call.
     * Deduplication by logical key in enqueue keeps at most one activation and one device report
     * per UTC day waiting in the queue.
     */
    public final void sendActivationAndDevice() {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return;
        }
        if (!prefs.getBoolean(PREF_ACTIVATION_COMPLETE_V2, false)
                || nonBlankOrNull(prefs.getString(PREF_USER_ID, null)) == null) {
            JSONObject body = buildAppInfo();
            putSafely(body, "identifiers", buildIdentifiers());
            JSONObject attribution = new JSONObject();
            // download_id, attribution_token and click_ids exist only after
            // onInstallReferrerResult parsed them from a referrer.
            if (prefs.contains(PREF_DOWNLOAD_ID)) putSafely(attribution, "download_id", prefs.getInt(PREF_DOWNLOAD_ID, 0));
            String token = nonBlankOrNull(prefs.getString(PREF_ATTRIBUTION_TOKEN, null));
            if (token != null) putSafely(attribution, "attribution_token", token);
            String clickIdsJson = prefs.getString(PREF_CLICK_IDS, null);
            // click ids are cached as a JSON object string. A corrupt cache is skipped instead of
            // blocking activation.
            if (clickIdsJson != null) {
                try {
                    putSafely(attribution, "click_ids", new JSONObject(clickIdsJson));
                } catch (JSONException ignored) {
                    /* click id cache corrupt */
                }
            }
            putSafely(body, "attribution", attribution);
            String key;
            if (!CameraMediaUtils.isConsentAccepted(context)) {
                key = "";
            } else {
                // The activation idempotency key is persisted and reused, so re-enqueued or
                // retried activations carry the same Idempotency-Key header.
                key = nonBlankOrNull(prefs.getString(PREF_ACTIVATION_KEY_V2, null));
                if (key == null) {
                    key = UUID.randomUUID().toString();
                    // commit writes the key synchronously, so it survives even if the process dies
                    // before the queue is persisted.
                    prefs.edit().putString(PREF_ACTIVATION_KEY_V2, key).commit();
                }
            }
            enqueue("api/v1/client/activation", body, key, "activation-v2", true);
        }
        // Formatting the day in UTC makes the logical key "device:1.5.2:yyyy-MM-dd" roll over at
        // the same moment on every device, whatever its time zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String logicalKey = "device:1.5.2:" + date.format(new Date());
        JSONObject body = buildAppInfo();
        putSafely(body, "identifiers", buildIdentifiers());
        putSafely(body, "device", buildDeviceInfo());
        // Each device report gets a fresh random idempotency key; only its logical key carries the
        // date.
        enqueue("api/v1/client/device", body, "device:" + UUID.randomUUID(), logicalKey, false);
    }

    /**
     * Drops the new request if one with the same logicalKey is already queued. The queued entry's
     * body is then neither replaced nor updated. The new entry starts with zero attempts and is
     * due immediately, and the whole queue is persisted after each insertion.
     */
    public final void enqueue(String endpoint, JSONObject body, String idempotencyKey, String logicalKey, boolean marksActivationComplete) {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return;
        }
        loadQueue();
        for (PendingRequest request : queue) {
            if (request.logicalKey.equals(logicalKey)) {
                return;
            }
        }
        while (queue.size() >= MAX_QUEUE_SIZE) {
            if (!evictOldestUnmarked()) return;
        }
        PendingRequest request = new PendingRequest(idempotencyKey, logicalKey, endpoint, body.toString(), 0, System.currentTimeMillis(), marksActivationComplete);
        // Putting activation entries at index 0 makes drainQueue try them before any older device
        // report.
        if (marksActivationComplete) queue.add(0, request);
        else queue.add(request);
        persistQueue();
    }

    /**
     * Runs synchronously on the calling thread, one request per pass. Each pass sends the first
     * entry that is due and allowed: activation entries always, others only once activated. With
     * activationOnly the loop ends as soon as activation succeeds. Any failure that reschedules a
     * request ends the whole drain, and the finally block schedules the next flush.
     */
    public final void drainQueue(boolean activationOnly) {
        if (!CameraMediaUtils.isConsentAccepted(context) || flushing || baseUrl == null) {
            return;
        }
        loadQueue();
        if (scheduledFlush != null) scheduledFlush.cancel(false);
        scheduledFlush = null;
        flushing = true;
        try {
            while (CameraMediaUtils.isConsentAccepted(context) && (!activationOnly || !isActivated())) {
                long now = System.currentTimeMillis();
                // Recomputed each pass, so a successful activation in one pass unlocks queued
                // device reports in the same drain.
                boolean activated = prefs.getBoolean(PREF_ACTIVATION_COMPLETE_V2, false) && nonBlankOrNull(prefs.getString(PREF_USER_ID, null)) != null;
                int index = -1;
                for (int i = 0; i < queue.size(); i++) {
                    PendingRequest request = queue.get(i);
                    if (request.nextAttemptMillis <= now) {
                        boolean allowed = request.marksActivationComplete || activated;
                        if (allowed) {
                            index = i;
                            break;
                        }
                    }
                }
                // Nothing is due or allowed; the entries left wait for the flush scheduled in
                // finally.
                if (index < 0) {
                    break;
                }
                PendingRequest request = queue.get(index);
                try {
                    StyleEntry result = sendQueuedEvent(request);
                    String body = result.label;
                    int status = result.value;
                    if (status >= 200 && status < 300) {
                        // An activation 2xx counts only if the body parses and data.uid is
                        // non-blank. Otherwise the request stays queued with backoff.
                        if (request.marksActivationComplete) {
                            String userId = null;
                            if (body != null && !body.isEmpty()) {
                                try {
                                    JSONObject data = new JSONObject(body).optJSONObject("data");
                                    userId = data == null ? null : nonBlankOrNull(data.optString("uid", null));
                                } catch (JSONException ignored) {
                                    userId = null;
                                }
                            }
                            if (userId == null) {
                                scheduleRetry(request);
                                break;
                            }
                            // The uid is committed before the flag is set, so isActivated never
                            // sees the flag without a uid from this response.
                            prefs.edit().putString(PREF_USER_ID, userId).commit();
                            prefs.edit().putBoolean(PREF_ACTIVATION_COMPLETE_V2, true).apply();
                        }
                        queue.remove(index);
                        persistQueue();
                        continue;
                    }
                    // Timeouts, rate limits and server errors are transient: the request is
                    // retried with backoff and other due entries wait for the next flush.
                    if (status == 408 || status == 429 || status >= 500) {
                        scheduleRetry(request);
                        break;
                    }
                    // For a non-activation request, a 401 or 409 whose detail is
                    // invalid_install_token or identity_not_initialized keeps the request queued.
                    // It clears the activation flag and enqueues a fresh activation. The next
                    // drain then sends the activation first and holds this request until a new uid
                    // arrives.
                    if (!request.marksActivationComplete && (status == 401 || status == 409) && body != null) {
                        try {
                            String detail = nonBlankOrNull(new JSONObject(body).optString("detail", null));
                            if ("invalid_install_token".equals(detail) || "identity_not_initialized".equals(detail)) {
                                scheduleRetry(request);
                                prefs.edit().putBoolean(PREF_ACTIVATION_COMPLETE_V2, false).apply();
                                sendActivationAndDevice();
                                break;
                            }
                        } catch (JSONException ignored) {
                            /* 非 JSON 响应按普通失败处理 */
                        }
                    }
                    // Activation requests are never dropped on 401 or 409; they are retried with
                    // backoff.
                    if (request.marksActivationComplete && (status == 401 || status == 409)) {
                        scheduleRetry(request);
                        break;
                    }
                    // Every other status, such as 400, 404, or a non-activation 401 or 409 with
                    // another detail, drops the request for good.
                    queue.remove(index);
                    persistQueue();
                } catch (IOException ex) {
                    scheduleRetry(request);
                    break;
                }
            }
        } finally {
            flushing = false;
            scheduleNextFlush();
        }
    }

    /**
     * The attempt count is raised before the delay is computed, so the first failure uses exponent
     * 0. A 2 s base gives 2 s at attempt 1 and 8 s at attempt 3. The exponent caps at 12, giving
     * 8,192,000 ms (about 2.3 h) from attempt 13 on. Up to 20% random jitter is added, and the
     * result is persisted so the backoff survives a restart.
     */
    public final void scheduleRetry(PendingRequest request) {
        request.attempts++;
        long now = System.currentTimeMillis();
        int exponent = Math.min(Math.max(request.attempts - 1, 0), 12);
        long delay = Math.min(21_600_000L, BASE_BACKOFF_MS * (1L << exponent));
        long jitter = (long) (delay * 0.2d * Math.random());
        request.nextAttemptMillis = now + delay + jitter;
        persistQueue();
    }

    /**
     * Finds the earliest nextAttemptMillis among entries the current state lets drainQueue send:
     * all entries once activated, activation entries otherwise. When none exist nothing is
     * scheduled. The 250 ms floor keeps an entry that is already 5 s overdue from rescheduling
     * with zero or negative delay.
     */
    public final void scheduleNextFlush() {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return;
        }
        long next = Long.MAX_VALUE;
        boolean activated = prefs.getBoolean(PREF_ACTIVATION_COMPLETE_V2, false) && nonBlankOrNull(prefs.getString(PREF_USER_ID, null)) != null;
        for (PendingRequest request : queue) {
            if (!activated && !request.marksActivationComplete) continue;
            next = Math.min(next, request.nextAttemptMillis);
        }
        if (next == Long.MAX_VALUE || baseUrl == null) return;
        long delay = Math.max(250L, next - System.currentTimeMillis());
        scheduledFlush = executor.schedule(new RefreshTask(this, 1), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Without consent it returns before setting queueLoaded, so the file is read later once
     * consent exists. The file is read with a single read of at most 8,000,000 bytes. Any IO or
     * JSON error empties the whole queue, including entries this loop already added.
     */
    public final void loadQueue() {
        if (!CameraMediaUtils.isConsentAccepted(context)
                || queueLoaded
        ) {
            return;
        }
        queueLoaded = true;
        if (!queueFile.isFile()) return;
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(queueFile))) {
            byte[] bytes = new byte[(int) Math.min(queueFile.length(), 8_000_000L)];
            int read = stream.read(bytes);
            if (read <= 0) return;
            JSONArray array = new JSONArray(new String(bytes, 0, read, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                queue.add(PendingRequest.fromJson(array.getJSONObject(i)));
            }
            // Enforces the cap on data written when the queue held activation entries beyond it;
            // the loop stops when only activation entries remain.
            while (queue.size() > MAX_QUEUE_SIZE) {
                if (!evictOldestUnmarked()) break;
            }
        } catch (IOException | JSONException ex) {
            queue.clear();
        }
    }

    /**
     * Removes the first non-activation entry, which is the oldest such entry because enqueue
     * appends them at the end. Returns false when every entry marks activation.
     */
    public final boolean evictOldestUnmarked() {
        for (int i = 0; i < queue.size(); i++) {
            if (!queue.get(i).marksActivationComplete) {
                queue.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Without consent nothing is written. Writing a .tmp file, syncing it and renaming it over the
     * queue file means the file holds either the previous or the new complete array. If the rename
     * fails, the array is written straight into the queue file instead. IO errors are swallowed
     * and the in-memory queue stays as it was.
     */
    public final void persistQueue() {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (PendingRequest request : queue) {
            JSONObject object = new JSONObject();
            putSafely(object, "idempotencyKey", request.idempotencyKey);
            putSafely(object, "logicalKey", request.logicalKey);
            putSafely(object, "endpoint", request.endpoint);
            // Bodies are stored as Base64 of their UTF-8 bytes inside the JSON array, not as
            // nested JSON.
            putSafely(object, "body", Base64.encodeToString(request.body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            putSafely(object, "attempts", request.attempts);
            putSafely(object, "nextAttemptMillis", request.nextAttemptMillis);
            putSafely(object, "marksActivationComplete", request.marksActivationComplete);
            array.put(object);
        }
        File temp = new File(queueFile.getParentFile(), queueFile.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(array.toString().getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
            if (temp.renameTo(queueFile)) return;
            try (FileOutputStream direct = new FileOutputStream(queueFile)) {
                direct.write(array.toString().getBytes(StandardCharsets.UTF_8));
                direct.getFD().sync();
            }
            temp.delete();
        } catch (IOException ex) {
            temp.delete();
        }
    }

    /**
     * Throwing IOException without consent makes drainQueue treat it as a retryable failure rather
     * than a dropped request. Non-2xx statuses are returned, not thrown. The result carries the
     * status in value and the body in label, which drainQueue reads back.
     */
    public final StyleEntry sendQueuedEvent(PendingRequest request) throws IOException {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            throw new IOException("Privacy consent is required");
        }
        URL url = new URL(baseUrl + "/" + request.endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Idempotency-Key", request.idempotencyKey);
            connection.setRequestProperty("X-MM-Client", "MMCam-Android/2");
            // getInstallToken may create and store a token on the first send.
            connection.setRequestProperty("X-MM-Install-Token", getInstallToken());
            byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 byte array, not the string, so multi-byte characters
            // are counted correctly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            String responseBody = readResponseBody(connection, status);
            return new StyleEntry(status, 1, responseBody);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Receives the referrer result from the callback, from the timeout path or as null on failure.
     * Without consent it only disconnects the client and returns, so the referrer is not marked
     * resolved. With consent only the first call gets past compareAndSet. The referrer is marked
     * resolved even when info is null, so startReferrerResolution never queries the client again.
     */
    public final void onInstallReferrerResult(ChannelFrame client, ReferrerBundle info) {
        boolean consent = CameraMediaUtils.isConsentAccepted(context);
        Context clientContext = (Context) client.context;
        if (!consent) {
            try {
                client.state = 3;
                if (client.serviceConnection != null) {
                    ReferrerLog.log("Unbinding from service.");
                    clientContext.unbindService((ReferrerServiceConnection) client.serviceConnection);
                    client.serviceConnection = null;
                }
                client.service = null;
            } catch (RuntimeException ignored) {
                /* 断开异常可忽略 */
            }
            return;
        }
        if (!referrerResolving.compareAndSet(false, true)) {
            return;
        }
        try {
            client.state = 3;
            if (client.serviceConnection != null) {
                ReferrerLog.log("Unbinding from service.");
                clientContext.unbindService((ReferrerServiceConnection) client.serviceConnection);
                client.serviceConnection = null;
            }
            client.service = null;
        } catch (RuntimeException ignored) {
            /* 断开异常不影响已到达的归因结果 */
        }
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_INSTALL_REFERRER_RESOLVED, true);
        if (info != null) {
            Bundle bundle = (Bundle) info.bundle;
            // The raw referrer is stored as-is for buildIdentifiers. A missing timestamp in the
            // bundle reads as 0 because Bundle.getLong defaults to zero.
            String referrer = nonBlankOrNull(bundle.getString("install_referrer"));
            if (referrer == null) editor.remove(PREF_INSTALL_REFERRER);
            else editor.putString(PREF_INSTALL_REFERRER, referrer);
            editor.putLong(PREF_REFERRER_CLICK_SECONDS, bundle.getLong("referrer_click_timestamp_seconds"))
                    .putLong(PREF_REFERRER_INSTALL_SECONDS, bundle.getLong("install_begin_timestamp_seconds"));
            ImportResult extracted;
            // Only referrers up to 4096 characters are parsed; longer ones still get stored raw
            // above but yield no attribution fields.
            if (referrer != null && !referrer.isEmpty() && referrer.length() <= 4096) {
                // 解析 referrer 查询串，同名键只取第一次出现的值
                LinkedHashMap<String, String> values = new LinkedHashMap<>();
                // With limit -1 the split keeps empty pieces. A piece without '=' gets an empty
                // value and is dropped, as are values over 512 characters.
                // "download_id=42&download_id=7" keeps 42.
                for (String pair : referrer.split("&", -1)) {
                    int equals = pair.indexOf('=');
                    String rawKey = equals < 0 ? pair : pair.substring(0, equals);
                    String rawValue = equals < 0 ? "" : pair.substring(equals + 1);
                    String key = null; String value = null;
                    try { key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8.name()).trim(); } catch (Exception ignored) { /* 单个字段解码失败不影响后续白名单提取 */ }
                    try { value = URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name()).trim(); } catch (Exception ignored) { /* 单个字段解码失败不影响后续白名单提取 */ }
                    if (key != null && value != null && !value.isEmpty() && value.length() <= 512 && !values.containsKey(key)) values.put(key, value);
                }
                Integer downloadId = null;
                String downloadText = values.get("download_id");
                if (downloadText != null) {
                    try {
                        long parsed = Long.parseLong(downloadText);
                        // Accepts only values from 3 up to Integer.MAX_VALUE, so "2" and
                        // "99999999999" both leave downloadId null.
                        if (parsed > 2L && parsed <= Integer.MAX_VALUE) downloadId = (int) parsed;
                    } catch (NumberFormatException ignored) { /* 非法 download_id 不阻塞归因 */ }
                }
                String attributionToken = values.get("attribution_token");
                Map<String, String> clickIds = new LinkedHashMap<>();
                String[] clickIdKeys = InstallCredentialStore.clickIdParams;
                // Only the seven names at the start of InstallCredentialStore.clickIdParams are
                // copied into the click id map.
                for (int i = 0; i < 7; i++) {
                    String key = clickIdKeys[i];
                    String value = values.get(key);
                    if (value != null) clickIds.put(key, value);
                }
                extracted = new ImportResult(downloadId, attributionToken, clickIds);
            } else {
                extracted = new ImportResult(null, null, Collections.emptyMap());
            }
            // Each field is written or removed, so values from an earlier referrer never survive a
            // parse that lacks them.
            Integer downloadId = (Integer) extracted.first;
            if (downloadId == null) editor.remove(PREF_DOWNLOAD_ID);
            else editor.putInt(PREF_DOWNLOAD_ID, downloadId);
            String token = (String) extracted.second;
            if (token == null) editor.remove(PREF_ATTRIBUTION_TOKEN);
            else editor.putString(PREF_ATTRIBUTION_TOKEN, token);
            Map<String, String> clickIds = (Map<String, String>) extracted.third;
            if (clickIds.isEmpty()) editor.remove(PREF_CLICK_IDS);
            else editor.putString(PREF_CLICK_IDS, new JSONObject(clickIds).toString());
        }
        // apply, then enqueue: the activation body built next reads these values from prefs, whose
        // in-memory state apply updates immediately.
        editor.apply();
        sendActivationAndDevice();
        drainQueue(false);
    }

    /**
     * Builds the common envelope for both requests and embeds a device object as well. occurred_at
     * is UTC ISO-8601 with milliseconds, and uid appears only once activation has stored one.
     */
    public final JSONObject buildAppInfo() {
        JSONObject object = new JSONObject();
        putSafely(object, "schema_version", 2);
        putSafely(object, "platform", "android");
        putSafely(object, "app_id", PRODUCT_ID);
        putSafely(object, "app_version", "1.5.2");
        putSafely(object, "app_build", Integer.toString(1520));
        putSafely(object, "install_id", getOrCreateInstallId());
        putSafely(object, "distribution", DISTRIBUTION);
        putSafely(object, "channel", CameraPhotoUtils.detectInstallerVendor(context));
        putSafely(object, "language", Locale.getDefault().getLanguage());
        putSafely(object, "locale", Locale.getDefault().toLanguageTag());
        putSafely(object, "device", buildDeviceInfo());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        putSafely(object, "occurred_at", format.format(new Date()));
        String userId = nonBlankOrNull(prefs.getString(PREF_USER_ID, null));
        if (userId != null) putSafely(object, "uid", userId);
        return object;
    }

    /**
     * Returns an empty object without consent. android_id is added unless blank or equal to the
     * fixed value compared here. When the OAID provider throws a RuntimeException, the source
     * "none" and trace "provider:error" are sent instead of failing the request.
     */
    public final JSONObject buildIdentifiers() {
        JSONObject object = new JSONObject();
        if (!CameraMediaUtils.isConsentAccepted(context)) return object;
        String androidId = nonBlankOrNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
            putSafely(object, "android_id", androidId);
        }
        String gaid = nonBlankOrNull(null);
        if (gaid != null) {
            putSafely(object, "gaid", gaid);
        }
        IdentifierLoader oaidProvider = Telemetry.oaidProvider;
        if (oaidProvider != null) {
            try {
                ImportResult result = oaidProvider.loadIds(context);
                if (result != null) {
                    String oaid = nonBlankOrNull((String) result.first);
                    if (oaid != null) putSafely(object, "oaid", oaid);
                    putSafely(object, "oaid_source", (String) result.second);
                    putSafely(object, "oaid_attempt_trace", new JSONArray((List<String>) result.third));
                }
            } catch (RuntimeException ex) {
                putSafely(object, "oaid_source", "none");
                putSafely(object, "oaid_attempt_trace", new JSONArray(Collections.singletonList("provider:error")));
            }
        }
        // Referrer fields appear only after onInstallReferrerResult stored them.
        String referrer = nonBlankOrNull(prefs.getString(PREF_INSTALL_REFERRER, null));
        if (referrer != null) putSafely(object, "install_referrer", referrer);
        if (prefs.contains(PREF_REFERRER_CLICK_SECONDS)) putSafely(object, "referrer_click_timestamp_seconds", prefs.getLong(PREF_REFERRER_CLICK_SECONDS, 0L));
        if (prefs.contains(PREF_REFERRER_INSTALL_SECONDS)) putSafely(object, "install_begin_timestamp_seconds", prefs.getLong(PREF_REFERRER_INSTALL_SECONDS, 0L));
        return object;
    }

    /**
     * Screen width and height are in pixels and density is the display scale factor. Locale and
     * time zone are read at each call, so they reflect current settings.
     */
    public final JSONObject buildDeviceInfo() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject object = new JSONObject();
        putSafely(object, "brand", Build.BRAND);
        putSafely(object, "manufacturer", Build.MANUFACTURER);
        putSafely(object, "model", Build.MODEL);
        putSafely(object, "os_name", "Android");
        putSafely(object, "os_version", Build.VERSION.RELEASE);
        putSafely(object, "sdk_int", Build.VERSION.SDK_INT);
        putSafely(object, "language", Locale.getDefault().getLanguage());
        putSafely(object, "locale", Locale.getDefault().toLanguageTag());
        putSafely(object, "timezone", TimeZone.getDefault().getID());
        putSafely(object, "screen_width", metrics.widthPixels);
        putSafely(object, "screen_height", metrics.heightPixels);
        putSafely(object, "screen_density", metrics.density);
        putSafely(object, "distribution_channel", DISTRIBUTION);
        putSafely(object, "install_channel", CameraPhotoUtils.detectInstallerVendor(context));
        return object;
    }

    /**
     * Creates a random UUID on first use and commits it synchronously, so concurrent readers after
     * the commit see the same id. A new id also resets the token in getInstallToken.
     */
    public final String getOrCreateInstallId() {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return "";
        }
        String current = nonBlankOrNull(prefs.getString(PREF_INSTALL_ID, null));
        if (current != null) return current;
        String created = UUID.randomUUID().toString();
        prefs.edit().putString(PREF_INSTALL_ID, created).commit();
        return created;
    }

    /**
     * Trims first, so "  abc " gives "abc" and "   " gives null.
     */
    public static String nonBlankOrNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * JSONObject.put throws for a null key or a non-finite number; such a field is left out
     * instead of aborting the whole body.
     */
    public static void putSafely(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
            /* 写入失败时忽略该字段 */
        }
    }

    /**
     * Reads the input stream for 2xx and the error stream otherwise; a missing error stream or any
     * IO error yields null. drainQueue treats a null body as carrying neither a uid nor a detail.
     */
    public static String readResponseBody(HttpURLConnection connection, int status) {
        InputStream stream;
        try {
            stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) return null;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // The whole body is buffered in memory in 4 KB chunks and decoded as UTF-8 once
                // complete.
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException ex) {
            return null;
        }
    }
}
