/* Stand-in: the X9.62 named curve registry as the code names it, filled from BouncyCastle's X962NamedCurves. */
package curves;

import java.util.Hashtable;

import org.bouncycastle.asn1.x9.X962NamedCurves;

public final class StandardCurves {
    public static final Hashtable byName = new Hashtable();
    public static final Hashtable byOid = new Hashtable();

    static {
        CurveTables.fill(X962NamedCurves.getNames(), X962NamedCurves::getOID, X962NamedCurves::getByOIDLazy, -1, byName, byOid);
    }

    private StandardCurves() {
    }
}
