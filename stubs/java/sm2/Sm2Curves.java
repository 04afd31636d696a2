/* Stand-in: the SM2 named curve registry as the code names it, filled from BouncyCastle's GMNamedCurves. */
package sm2;

import java.util.Hashtable;

import curves.CurveTables;

import org.bouncycastle.asn1.gm.GMNamedCurves;

public final class Sm2Curves {
    public static final Hashtable byName = new Hashtable();
    public static final Hashtable byOid = new Hashtable();

    static {
        CurveTables.fill(GMNamedCurves.getNames(), GMNamedCurves::getOID, GMNamedCurves::getByOIDLazy, -1, byName, byOid);
    }

    private Sm2Curves() {
    }
}
