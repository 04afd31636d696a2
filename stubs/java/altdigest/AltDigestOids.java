/* Stand-in: the OID of hash algorithm 8 (GOST R 34.11-2012, 256 bits), from BouncyCastle's RosstandartObjectIdentifiers. */
package altdigest;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;

public final class AltDigestOids {
    public static final ObjectIdentifier hash8Oid = new ObjectIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256.getId());

    private AltDigestOids() {
    }
}
