/*
 * Holds one migration authorization token and its expiry. The constructor derives expiresAt from
 * the token text and then validates the finished object, so an instance exists only if
 * validateSessionDescriptor returned normally.
 */
package migration;

import java.io.IOException;
import java.util.UUID;

import app.transfer.TransferCodec;

public final class AuthToken {
    public final UUID id;
    public final int version;
    public final String label;
    public final int flags;
    public final String owner;
    public final byte[] secret;
    public final UUID sessionId;
    public final String token;
    public final long expiresAt;

    public AuthToken(UUID id, int version, String label, int flags, String owner,
              byte[] secret, UUID sessionId, String token) throws IOException {
        this.id = id;
        this.version = version;
        this.label = label;
        this.flags = flags;
        this.owner = owner;
        this.secret = secret.clone();
        this.sessionId = sessionId;
        this.token = token;
        this.expiresAt = TransferCodec.parseIso8601Timestamp(token);
        // Runs last so the validator sees every field, expiresAt included, already assigned.
        TransferCodec.validateSessionDescriptor(this, false);
    }

    public final boolean isExpired() {
        // Uses >=, so the token counts as expired from the exact millisecond expiresAt is reached.
        return System.currentTimeMillis() >= expiresAt;
    }
}
