/*
 * Stand-in: NIST OIDs as the code names them, from BouncyCastle's NISTObjectIdentifiers. The
 * ML-DSA and SLH-DSA fields are named by their TLS signature scheme codes (2308 = 0x0904 ...).
 */
package nist;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * Each OID is an ObjectIdentifier built from the dotted text of the matching BouncyCastle
 * constant. The only members are four SHA-2 digests, three ML-DSA parameter sets and twelve
 * SLH-DSA parameter sets.
 */
public final class NistOids {
    public static final ObjectIdentifier sha224Oid = of(NISTObjectIdentifiers.id_sha224);
    public static final ObjectIdentifier sha256Oid = of(NISTObjectIdentifiers.id_sha256);
    public static final ObjectIdentifier sha384Oid = of(NISTObjectIdentifiers.id_sha384);
    public static final ObjectIdentifier sha512Oid = of(NISTObjectIdentifiers.id_sha512);
    public static final ObjectIdentifier mlDsa2308 = of(NISTObjectIdentifiers.id_ml_dsa_44);
    public static final ObjectIdentifier mlDsa2309 = of(NISTObjectIdentifiers.id_ml_dsa_65);
    public static final ObjectIdentifier mlDsa2310 = of(NISTObjectIdentifiers.id_ml_dsa_87);
    public static final ObjectIdentifier slhDsa2321 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_128s);
    public static final ObjectIdentifier slhDsa2322 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_128f);
    public static final ObjectIdentifier slhDsa2323 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_192s);
    public static final ObjectIdentifier slhDsa2324 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_192f);
    public static final ObjectIdentifier slhDsa2325 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_256s);
    public static final ObjectIdentifier slhDsa2326 = of(NISTObjectIdentifiers.id_slh_dsa_sha2_256f);
    public static final ObjectIdentifier slhDsa2327 = of(NISTObjectIdentifiers.id_slh_dsa_shake_128s);
    public static final ObjectIdentifier slhDsa2328 = of(NISTObjectIdentifiers.id_slh_dsa_shake_128f);
    public static final ObjectIdentifier slhDsa2329 = of(NISTObjectIdentifiers.id_slh_dsa_shake_192s);
    public static final ObjectIdentifier slhDsa2330 = of(NISTObjectIdentifiers.id_slh_dsa_shake_192f);
    public static final ObjectIdentifier slhDsa2331 = of(NISTObjectIdentifiers.id_slh_dsa_shake_256s);
    public static final ObjectIdentifier slhDsa2332 = of(NISTObjectIdentifiers.id_slh_dsa_shake_256f);

    private NistOids() {
    }

    private static ObjectIdentifier of(ASN1ObjectIdentifier oid) {
        return new ObjectIdentifier(oid.getId());
    }
}
