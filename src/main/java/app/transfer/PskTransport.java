package app.transfer;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.tls.AbstractTlsClient;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import i4.N_2;
import migration.TransferConnection;

/**
 * TLS 1.3 with an external pre-shared key for the migration transfer: the identity is the
 * migration's TLS identity info and the key is the 32-byte one-time secret of the pairing code.
 */
public final class PskTransport {
    private PskTransport() {
    }

    /**
     * Checks the key material before the server handshake starts on an accepted socket.
     */
    public static void prepareServer(Socket socket, byte[] identity, byte[] secret) throws IOException {
        if (socket == null || socket.isClosed() || identity == null || identity.length == 0
                || secret == null || secret.length != 32) {
            throw new IOException("Invalid TLS 1.3 PSK server parameters");
        }
    }

    /**
     * Runs the client handshake on a connected socket. The caller closes the socket on failure.
     */
    public static TransferConnection connect(Socket socket, byte[] identity, byte[] secret) throws IOException {
        if (identity == null || identity.length == 0 || secret == null || secret.length != 32) {
            throw new IOException("Invalid TLS 1.3 PSK client parameters");
        }
        TlsClientProtocol protocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
        byte[] secretCopy = secret.clone();
        try {
            protocol.connect(new PskClient(identity.clone(), secretCopy));
        } catch (IOException | RuntimeException exception) {
            throw new IOException("TLS 1.3 PSK client handshake failed", exception);
        } finally {
            Arrays.fill(secretCopy, (byte) 0);
        }
        return new TransferConnection(socket, new N_2(protocol));
    }

    private static final class PskClient extends AbstractTlsClient {
        private final byte[] identity;
        private final byte[] secret;

        PskClient(byte[] identity, byte[] secret) {
            super(new BcTlsCrypto(new SecureRandom()));
            this.identity = identity;
            this.secret = secret;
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
        public Vector getExternalPSKs() {
            Vector psks = new Vector();
            psks.add(new BasicTlsPSKExternal(identity, getCrypto().createSecret(secret.clone())));
            return psks;
        }

        @Override
        public TlsAuthentication getAuthentication() throws IOException {
            // The pre-shared key authenticates both ends; a certificate handshake is refused.
            throw new TlsFatalAlert(AlertDescription.handshake_failure);
        }
    }
}
