/* Stand-in helper: fills the name and OID tables of a named curve registry from BouncyCastle's. */
package curves;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.function.Function;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.util.Strings;

public final class CurveTables {
    private CurveTables() {
    }

    /**
     * Maps each name (folded to lower case, to upper case, or kept as given) to its OID, and each
     * OID to a CurveHolder where lazy parameters are given.
     */
    public static void fill(Enumeration names, Function<String, ASN1ObjectIdentifier> oidOf,
            Function<ASN1ObjectIdentifier, X9ECParametersHolder> lazy, int folding,
            Hashtable byName, Hashtable byOid) {
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            ASN1ObjectIdentifier oid = oidOf.apply(name);
            if (oid == null) {
                continue;
            }
            ObjectIdentifier key = new ObjectIdentifier(oid.getId());
            String folded = folding < 0 ? Strings.toLowerCase(name) : folding > 0 ? Strings.toUpperCase(name) : name;
            byName.put(folded, key);
            if (byOid != null && lazy != null) {
                byOid.put(key, new CurveHolder(lazy.apply(oid)));
            }
        }
    }
}
