package keyexchange;

import java.math.BigInteger;

/**
 * A finite-field Diffie-Hellman group: its prime and generator.
 */
public final class DhParams {
    public BigInteger prime;
    public BigInteger generator;
}
