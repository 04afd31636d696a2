package migration;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.tls.AbstractTlsServer;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PskIdentity;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsPSKExternal;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * The server side of the TLS 1.3 handshake of a migration transfer. It admits only the one
 * external pre-shared key that the pairing code carries: the identity is the migration's TLS
 * identity info and the key its one-time secret. Both arrays are the session's own copies, which
 * release wipes.
 */
public final class PskSession extends AbstractTlsServer {
    public final byte[] identity;
    public final byte[] secret;

    public PskSession(byte[] identity, byte[] secret) {
        super(new BcTlsCrypto(new SecureRandom()));
        this.identity = identity;
        this.secret = secret;
    }

    public static void release(PskSession session) {
        Arrays.fill(session.identity, (byte) 0);
        Arrays.fill(session.secret, (byte) 0);
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        return ProtocolVersion.TLSv13.only();
    }

    @Override
    protected int[] getSupportedCipherSuites() {
        // The suite whose hash matches the key's HKDF-SHA256.
        return new int[]{CipherSuite.TLS_AES_128_GCM_SHA256};
    }

    @Override
    public TlsPSKExternal getExternalPSK(Vector identities) throws IOException {
        for (Object offered : identities) {
            if (Arrays.equals(((PskIdentity) offered).getIdentity(), identity)) {
                return new BasicTlsPSKExternal(identity.clone(), getCrypto().createSecret(secret.clone()));
            }
        }
        throw new TlsFatalAlert(AlertDescription.unknown_psk_identity);
    }

    @Override
    public TlsCredentials getCredentials() throws IOException {
        // The pre-shared key authenticates both ends; no certificate is offered.
        throw new TlsFatalAlert(AlertDescription.handshake_failure);
    }
}
