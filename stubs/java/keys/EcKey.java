/* Stand-in: an EC public key as the code names it, holding BouncyCastle's ECPublicKeyParameters. */
package keys;

import keyexchange.Curve;
import keyexchange.CurvePoint;
import keyparams.KeyHolder;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public final class EcKey extends KeyHolder {
    public EcKey(ECPublicKeyParameters key) {
        super(key, domainOf(key.getParameters()));
    }

    private static EcDomain domainOf(ECDomainParameters domain) {
        return new EcDomain(new Curve(domain.getCurve()), new CurvePoint(domain.getG()),
                domain.getN(), domain.getH(), domain.getSeed());
    }
}
