/* Stand-in: a message digest as the SRP code names it (BouncyCastle's Digest). */
package d3;

import org.bouncycastle.crypto.Digest;

public interface k_2 extends Digest {
}
