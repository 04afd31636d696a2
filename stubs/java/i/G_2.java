/*
 * Stand-in: a TLS record cipher's state as the code names it. m holds the AEAD cipher (n3.b_2) or
 * the connection context (z_2 and B_2); G() gives the context's security parameters.
 */
package i;

import i4.u_2;
import i4.z_2;
import n3.b_2;

public final class G_2 {
    public final Object m;

    public G_2(Object m) {
        this.m = m;
    }

    public u_2 G() {
        return ((z_2) m).c();
    }

    /** Starts a record: the cipher takes its next nonce. */
    public void b() {
        ((b_2) m).start();
    }

    /** Feeds additional data or plaintext to the cipher. */
    public void e(byte[] data, int offset, int length) {
        ((b_2) m).update(data, offset, length);
    }

    /** Sets the cipher's key. */
    public void h(byte[] key, int offset, int length) {
        ((b_2) m).setKey(key, offset, length);
    }

    /** The authentication tag computed over what was fed. */
    public byte[] k() {
        return ((b_2) m).tag();
    }
}
