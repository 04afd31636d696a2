/* Stand-in: TLS code point helpers as the code names them, handing on to BouncyCastle's SignatureScheme and NamedGroup. */
package tls;

import org.bouncycastle.tls.NamedGroup;
import org.bouncycastle.tls.SignatureScheme;

public final class TlsHelper {
    /** Curve names of the TLS named groups 1 to 33; groupNames[group - 1]. */
    public static final String[] groupNames = new String[33];

    static {
        for (int i = 0; i < groupNames.length; i++) {
            groupNames[i] = NamedGroup.getCurveName(i + 1);
        }
    }

    private TlsHelper() {
    }

    /** The crypto hash algorithm of a signature scheme. */
    public static int hashOf(int scheme) {
        return SignatureScheme.getCryptoHashAlgorithm(scheme);
    }

    /** Whether the named group is an elliptic curve usable for an EC domain. */
    public static boolean isCurveGroup(int group) {
        return NamedGroup.refersToAnECDSACurve(group) && group <= groupNames.length;
    }
}
