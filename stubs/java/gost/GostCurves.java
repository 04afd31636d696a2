/* Stand-in: the GOST R 34.10 named curve registry (names as given), filled from BouncyCastle's ECGOST3410NamedCurves. */
package gost;

import java.util.Hashtable;

import curves.CurveParameters;
import curves.CurveTables;
import der.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * parametersFor looks the OID up in BouncyCastle's ECGOST3410NamedCurves and returns null for an
 * unknown curve.
 */
public final class GostCurves {
    public static final Hashtable byName = new Hashtable();

    static {
        CurveTables.fill(ECGOST3410NamedCurves.getNames(), ECGOST3410NamedCurves::getOID, null, 0, byName, null);
    }

    private GostCurves() {
    }

    public static CurveParameters parametersFor(ObjectIdentifier oid) {
        X9ECParameters parameters = ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(oid.toString()));
        return parameters == null ? null : new CurveParameters(parameters);
    }
}
