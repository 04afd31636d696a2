/*
 * Keeps a support contact (qq, email, note) in private SharedPreferences and refreshes it from a
 * bootstrap-config endpoint. loadContact reads the stored values, or gives SupportContact.EMPTY
 * for a null context. fetchBootstrapConfig makes a blocking GET and stores the parsed contact with
 * the fetch time and a clamped cache TTL. It posts the supplied Runnable to the main thread only
 * when the contact differs from the stored one. Every I/O, JSON or runtime failure is swallowed;
 * one that happens before the edit leaves the stored contact as it was.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactConfigLoader {
    public static final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    /**
     * A single worker thread runs submitted fetches one at a time, in submission order.
     */
    public static final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    public static SupportContact loadContact(Context context) {
        if (context == null) {
            return SupportContact.EMPTY;
        }
        SharedPreferences store = context.getApplicationContext().getSharedPreferences("mm-support-contact-v1", Context.MODE_PRIVATE);
        return SupportContact.create(store.getString("qq", ""), store.getString("email", ""), store.getString("note", ""));
    }

    public static void fetchBootstrapConfig(final Context context, final String channel, final Runnable r) {
        String base = SampleDiskCache.normalizeHttpsUrl("https://www.vendor.example");
        if (base == null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/api/v1/client/bootstrap-config?" + SampleDiskCache.buildQuery(context, channel));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-MM-Distribution", "domestic");
            int status = connection.getResponseCode();
            // A non-2xx status leaves the stored contact untouched; the finally block still
            // disconnects and clears fetchInProgress.
            if (status < 200 || status >= 300) {
                return;
            }
            String response = SampleDiskCache.readText(connection.getInputStream());
            SupportContact fetched = SupportContact.fromJson(response);
            long ttl = new JSONObject(response).optLong("cache_ttl_seconds", 3600L);
            // The TTL defaults to 3600 seconds and is clamped to 60..3600, so 30 becomes 60 and
            // 7200 becomes 3600.
            ttl = Math.max(60L, Math.min(3600L, ttl));
            // The old contact is read before the edit below so the change check compares against
            // what was stored.
            SupportContact existing = loadContact(context);
            SharedPreferences store = context.getApplicationContext().getSharedPreferences("mm-support-contact-v1", Context.MODE_PRIVATE);
            store.edit().putString("qq", fetched.qq).putString("email", fetched.email).putString("note", fetched.note).putLong("fetchedAtMillis", System.currentTimeMillis()).putLong("ttlSeconds", ttl).apply();
            if (!fetched.equals(existing)) {
                new Handler(Looper.getMainLooper()).post(r);
            }
        } catch (IOException | JSONException | RuntimeException ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The fetch is over, so a later attach may start the next one.
            fetchInProgress.set(false);
        }
    }
}
