/* Stand-in: a TLS record cipher as the code names it (BouncyCastle's TlsCipher). */
package j4;

import java.io.IOException;

import i4.o_2;
import keyexchange.i_2;

public interface f {
    /** The largest plaintext that fits a record of the given ciphertext limit. */
    int a(int ciphertextLimit);

    /** Whether records use the opaque (TLS 1.3) record type. */
    boolean b();

    /** Replaces the decoding keys (key update). */
    void c() throws IOException;

    k_2 d(long sequenceNumber, short contentType, o_2 recordVersion, byte[] plaintext, int offset, int length)
            throws IOException;

    i_2 e(long sequenceNumber, short recordType, o_2 recordVersion, byte[] ciphertext, int length) throws IOException;

    /** Replaces the encoding keys (key update). */
    void f() throws IOException;
}
