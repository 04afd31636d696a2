/* Stand-in: the SECG named curve registry as the code names it, filled from BouncyCastle's SECNamedCurves. */
package secg;

import java.util.Hashtable;

import curves.CurveTables;

import org.bouncycastle.asn1.sec.SECNamedCurves;

public final class SecgCurves {
    public static final Hashtable byName = new Hashtable();
    public static final Hashtable byOid = new Hashtable();

    static {
        CurveTables.fill(SECNamedCurves.getNames(), SECNamedCurves::getOID, SECNamedCurves::getByOIDLazy, -1, byName, byOid);
    }

    private SecgCurves() {
    }
}
