/* Stand-in: the Brainpool named curve registry as the code names it, filled from BouncyCastle's TeleTrusTNamedCurves. */
package brainpool;

import java.util.Hashtable;

import curves.CurveTables;

import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;

public final class BrainpoolCurves {
    public static final Hashtable byName = new Hashtable();
    public static final Hashtable byOid = new Hashtable();

    static {
        CurveTables.fill(TeleTrusTNamedCurves.getNames(), TeleTrusTNamedCurves::getOID, TeleTrusTNamedCurves::getByOIDLazy, -1, byName, byOid);
    }

    private BrainpoolCurves() {
    }
}
