/* Stand-in: which end of a TLS connection this is, as the code names it (BouncyCastle's TlsContext.isServer). */
package i4;

public interface B_2 {
    boolean a();
}
