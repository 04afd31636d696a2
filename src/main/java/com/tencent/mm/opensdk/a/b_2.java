/*
 * Collects SDK payment report events and posts them to a fixed HTTPS endpoint as a form body.
 * Events reported with batch false wait in a bounded in-memory list. Events with batch true are
 * copied and submitted to a two-thread pool. The static a(b_2) drains the list under its lock and
 * sends what it took, and flush submits a task to the same pool. Sending turns the events into a
 * JSON array, URL-encodes it with a key id and posts it with five-second timeouts. Failures in
 * building or posting are logged or swallowed rather than thrown.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b_2 implements a_2 {
    /**
     * Pending events guarded by the list's own monitor and capped at 200 entries.
     */
    private final List<f> E = new ArrayList<>();
    private final ExecutorService D = Executors.newFixedThreadPool(2, new c_2(this));

    /**
     * The list is copied and cleared in one locked block, so events added meanwhile wait for the
     * next drain. The network send happens outside the lock and does not hold up callers adding
     * events.
     */
    public static void a(b_2 reporter) {
        List<f> events;
        synchronized (reporter.E) {
            if (reporter.E.isEmpty()) return;
            events = new ArrayList<>(reporter.E);
            reporter.E.clear();
        }
        a(events);
    }

    private static String b(String eventsJson) {
        try {
            // Both values are URL-encoded as UTF-8 and joined as form fields. An encoding failure
            // returns null, and the send is skipped.
            return "keyid=" + URLEncoder.encode("YOUR_PAY_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + th.getMessage());
            return null;
        }
    }

    public static void c(List<f> events) {
        a(events);
    }

    /**
     * Reads and discards the whole response body, then closes the stream. All read and close
     * errors are ignored.
     */
    private static void a(InputStream is) {
        if (is == null) return;
        try {
            byte[] buf = new byte[512];
            while (is.read(buf) != -1) {
            }
        } catch (Throwable th) {
        } finally {
            try {
                is.close();
            } catch (Throwable th) {
            }
        }
    }

    private static String b(List<f> events) {
        try {
            JSONArray array = new JSONArray();
            // Null events and events whose JSON is null are skipped. If none remain, the result is
            // null and nothing is sent.
            for (int i = 0; i < events.size(); i++) {
                f event = events.get(i);
                if (event != null) {
                    JSONObject json = event.b();
                    if (json != null) {
                        array.put(json);
                    }
                }
            }
            if (array.length() == 0) {
                return null;
            }
            return array.toString();
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + th.getMessage());
            return null;
        }
    }

    private static boolean c(String body) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bodyBytes = body.getBytes("UTF-8");
            // The length is the UTF-8 byte count of the body written below.
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
            os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            int code = conn.getResponseCode();
            // Only 2xx counts as success. For any other code the error stream is drained instead,
            // so a 500, for example, is logged and returns false.
            boolean ok = code >= 200 && code < 300;
            a(ok ? conn.getInputStream() : conn.getErrorStream());
            if (!ok) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return ok;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable e2) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + e2.getMessage());
            return false;
        } finally {
            // The stream and the connection are closed on every path, and errors from closing are
            // ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable th) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable th2) {
                }
            }
        }
    }

    private static void a(List<f> events) {
        // Each stage returns null on failure, which stops the pipeline before any network call.
        String json = b(events);
        if (json == null) return;
        String body = b(json);
        if (body == null) return;
        c(body);
    }

    @Override // com.tencent.mm.opensdk.a.a_2
    public final void a(List<f> events, boolean batch) {
        if (events == null || events.isEmpty()) return;
        try {
            if (!batch) {
                synchronized (this.E) {
                    this.E.addAll(events);
                    // Once the list passes 200, the oldest entries are removed from the front.
                    // Adding 5 events to 198 leaves 200 and loses the first 3.
                    while (this.E.size() > 200) {
                        this.E.remove(0);
                    }
                }
                return;
            }
            // The caller's list is copied so later changes to it do not alter what the task
            // receives.
            final List<f> snapshot = new ArrayList<>(events);
            this.D.execute(new d_2(this, snapshot));
        } catch (Throwable th) {
            // A rejected submission is logged, and its events are lost.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + th.getMessage());
        }
    }

    @Override // com.tencent.mm.opensdk.a.a_2
    public final void flush() {
        try {
            this.D.execute(new e_2(this));
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + th.getMessage());
        }
    }
}
