/* Stand-in: DSA domain parameters as the code names them (BouncyCastle's DSAParameters). */
package keys;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DSAParameters;

public final class DsaDomain {
    public final BigInteger modulus;
    public final BigInteger subgroupOrder;
    public final BigInteger generator;

    public DsaDomain(DSAParameters parameters) {
        this.modulus = parameters.getP();
        this.subgroupOrder = parameters.getQ();
        this.generator = parameters.getG();
    }
}
