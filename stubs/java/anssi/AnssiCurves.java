/* Stand-in: the ANSSI named curve registry as the code names it, filled from BouncyCastle's ANSSINamedCurves. */
package anssi;

import java.util.Hashtable;

import curves.CurveTables;

import org.bouncycastle.asn1.anssi.ANSSINamedCurves;

public final class AnssiCurves {
    public static final Hashtable byName = new Hashtable();
    public static final Hashtable byOid = new Hashtable();

    static {
        CurveTables.fill(ANSSINamedCurves.getNames(), ANSSINamedCurves::getOID, ANSSINamedCurves::getByOIDLazy, -1, byName, byOid);
    }

    private AnssiCurves() {
    }
}
