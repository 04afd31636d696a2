/* Stand-in: the NIST (names upper case; the OIDs are those of the SECG curves) named curve registry as the code names it, filled from BouncyCastle's NISTNamedCurves. */
package nist;

import java.util.Hashtable;

import curves.CurveTables;

import org.bouncycastle.asn1.nist.NISTNamedCurves;

public final class NistCurves {
    public static final Hashtable byName = new Hashtable();

    static {
        CurveTables.fill(NISTNamedCurves.getNames(), NISTNamedCurves::getOID, null, 1, byName, null);
    }

    private NistCurves() {
    }
}
