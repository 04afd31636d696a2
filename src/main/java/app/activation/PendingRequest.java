/*
 * Holds one queued outgoing request: the endpoint and body to send, the two keys that identify it,
 * and its retry bookkeeping. fromJson rebuilds one from stored JSON and requires both keys, the
 * endpoint and the body. When the attempt count, the next attempt time or the activation flag is
 * absent, it falls back to 0, 0 and false.
 */
package app.activation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingRequest {
    public final String endpoint;
    public int attempts;
    public final String idempotencyKey;
    public final String logicalKey;
    public long nextAttemptMillis;
    /**
     * The body is not final, so a queued request can be rewritten in place, as UserActivationTask
     * does when it adds uid.
     */
    public String body;
    public final boolean marksActivationComplete;

    public PendingRequest(String idempotencyKey, String logicalKey, String endpoint, String body, int attempts, long nextAttemptMillis, boolean marksActivationComplete) {
        this.idempotencyKey = idempotencyKey;
        this.logicalKey = logicalKey;
        this.endpoint = endpoint;
        this.body = body;
        this.attempts = attempts;
        this.nextAttemptMillis = nextAttemptMillis;
        this.marksActivationComplete = marksActivationComplete;
    }

    // The stored body is Base64-encoded UTF-8 text.
    public static PendingRequest fromJson(JSONObject json) throws JSONException {
        // Flag 0 is Base64.DEFAULT; text that is not valid Base64 makes decode throw
        // IllegalArgumentException, not JSONException.
        String body = new String(Base64.decode(json.getString("body"), 0), StandardCharsets.UTF_8);
        PendingRequest pendingRequest = new PendingRequest(json.getString("idempotencyKey"), json.getString("logicalKey"), json.getString("endpoint"), body, json.optInt("attempts", 0), json.optLong("nextAttemptMillis", 0L), json.optBoolean("marksActivationComplete", false));
        return pendingRequest;
    }

}
