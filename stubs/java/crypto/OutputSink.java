/* Stand-in: a negotiated TLS secret as the key exchanges name it (BouncyCastle's TlsSecret, reduced to what they read). */
package crypto;

public interface OutputSink {
    byte[] getValue();
}
