/*
 * Runs one of several jobs chosen by an integer mode, casting the untyped owner and argument to
 * the types that mode expects. The entitlement fetch goes ahead only with consent, a base URL and
 * a non-blank stored user id. It drains the request queue, sends an authenticated GET and reduces
 * the JSON reply to a CameraCatalog for the first active pro entitlement. Whatever the outcome,
 * the callback held in argument is called once, with null on any skip or failure.
 */
package app.activation;

import android.graphics.Typeface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.camera.CameraMediaUtils;
import app.camera.SettingsHolder;
import app.catalog.CameraCatalog;
import app.channel.ChannelFrame;

import androidx.core.content.res.ResourcesCompat;

// Mode 0 fetches the install's entitlements, mode 1 notifies a registered listener,
// mode 2 forwards an install-referrer result, any other mode delivers a typeface.
public final class EntitlementTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object argument;

    public EntitlementTask(int mode, Object owner, Object argument) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Telemetry telemetry = (Telemetry) this.owner;
                // Stays null when no check could be made or the check failed.
                CameraCatalog entitlementState = null;
                if (CameraMediaUtils.isConsentAccepted(telemetry.context)) {
                    String baseUrl = telemetry.baseUrl;
                    if (baseUrl != null) {
                        telemetry.drainQueue(false);
                        // With no stored user id, or only a blank one, no request is sent and the
                        // callback gets null.
                        if (Telemetry.nonBlankOrNull(telemetry.prefs.getString("userId", null)) != null) {
                            HttpURLConnection httpURLConnection = null;
                            try {
                                // The install id is percent-encoded as UTF-8 so reserved
                                // characters cannot break the query string.
                                String url = baseUrl + "/api/v1/client/entitlements?install_id="
                                        + URLEncoder.encode(telemetry.getInstallIdOrNull(), StandardCharsets.UTF_8.name())
                                        + "&schema_version=2";
                                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                                httpURLConnection.setRequestMethod("GET");
                                // Connecting and reading each time out after 15 seconds; a timeout
                                // throws, and the catch below leaves the result null.
                                httpURLConnection.setConnectTimeout(15000);
                                httpURLConnection.setReadTimeout(15000);
                                httpURLConnection.setRequestProperty("Accept", "application/json");
                                httpURLConnection.setRequestProperty("X-MM-Client", "MMCam-Android/2");
                                httpURLConnection.setRequestProperty("X-MM-Install-Token", telemetry.getInstallToken());
                                int responseCode = httpURLConnection.getResponseCode();
                                // Only 2xx replies are parsed; any other status leaves the state
                                // null, the same as a failed check.
                                if (responseCode >= 200 && responseCode < 300) {
                                    String body = null;
                                    try {
                                        body = Telemetry.readResponseBody(httpURLConnection, httpURLConnection.getResponseCode());
                                    } catch (IOException iOException) {
                                        // An unreadable body is treated as missing.
                                    }
                                    // A reply with no data object, or data without an entitlements
                                    // array, still ends in a non-null inactive state below rather
                                    // than null.
                                    JSONObject data = new JSONObject(body).optJSONObject("data");
                                    JSONArray entitlements = data == null ? null : data.optJSONArray("entitlements");
                                    CameraCatalog proEntitlement = null;
                                    if (entitlements != null) {
                                        for (int i = 0; i < entitlements.length(); i++) {
                                            JSONObject entitlement = entitlements.optJSONObject(i);
                                            // An entry is taken only if its entitlement name
                                            // equals pro ignoring case and its active flag is
                                            // true; the loop stops at the first such entry.
                                            if (entitlement != null && "pro".equalsIgnoreCase(entitlement.optString("entitlement"))
                                                    && entitlement.optBoolean("active", false)) {
                                                // isNull is true both for a JSON null and for a
                                                // missing key, so either case gives a null expiry.
                                                Long expiry = entitlement.isNull("expires_at") ? null
                                                        : Long.valueOf(entitlement.optLong("expires_at"));
                                                if (!entitlement.isNull("granted_at")) {
                                                    entitlement.optLong("granted_at");
                                                }
                                                String productId = Telemetry.nonBlankOrNull(entitlement.optString("product_id", null));
                                                String store = Telemetry.nonBlankOrNull(entitlement.optString("store", null));
                                                proEntitlement = new CameraCatalog(true, expiry, productId, store);
                                                break;
                                            }
                                        }
                                    }
                                    // A successful reply with no matching entry gives active false
                                    // with no expiry, product id or store, which differs from the
                                    // null of a failed check.
                                    entitlementState = proEntitlement != null ? proEntitlement
                                            : new CameraCatalog(false, null, null, null);
                                }
                            } catch (Exception e) {
                                // A failed check reports no state.
                            } finally {
                                // The connection is released whether the request succeeded,
                                // returned a non-2xx status or threw.
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                            }
                        }
                    }
                }
                ((EntitlementCallback) this.argument).onResult(entitlementState);
                return;
            }
            case 1: {
                CopyOnWriteArraySet listeners = ((Telemetry) this.owner).listeners;
                SettingsHolder settingsHolder = (SettingsHolder) this.argument;
                // The holder is refreshed only if it is still registered when this runs, because
                // it may have been removed after the task was posted.
                if (listeners.contains(settingsHolder)) {
                    settingsHolder.settings.refresh();
                }
                return;
            }
            case 2:
                ((Telemetry) this.owner).onInstallReferrerResult((ChannelFrame) this.argument, null);
                return;
            // In this mode, owner is a font callback and argument the typeface.
            default:
                ((ResourcesCompat.FontCallback) this.owner).onFontRetrieved((Typeface) this.argument);
                return;
        }
    }
}
