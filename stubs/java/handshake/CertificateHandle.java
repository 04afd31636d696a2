/* Stand-in: the type of a peer certificate in the TLS handshake as the code names it (BouncyCastle's TlsCertificate). */
package handshake;

public interface CertificateHandle {
}
