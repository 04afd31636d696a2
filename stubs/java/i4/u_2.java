/*
 * Stand-in: the negotiated security parameters of a TLS connection as the code names them
 * (BouncyCastle's SecurityParameters): the client (q) and server (r) application traffic secrets,
 * the PRF hash algorithm (h) and the negotiated version (J).
 */
package i4;

import l4.k_2;

public final class u_2 {
    public k_2 q;
    public k_2 r;
    public int h;
    public o_2 J;
}
