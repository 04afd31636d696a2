/* Stand-in: access to a TLS connection's security parameters as the code names it (BouncyCastle's TlsCryptoParameters). */
package i4;

public interface z_2 {
    u_2 c();
}
