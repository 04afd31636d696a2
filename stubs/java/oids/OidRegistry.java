/*
 * Stand-in: the registry of post-quantum algorithm OIDs that the code names oids.OidRegistry,
 * handing on to BouncyCastle's BCObjectIdentifiers.
 */
package oids;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.bc.BCObjectIdentifiers;

public final class OidRegistry {
    public static final ObjectIdentifier policy = new ObjectIdentifier(BCObjectIdentifiers.sphincs256.getId());
    public static final ObjectIdentifier signature = new ObjectIdentifier(BCObjectIdentifiers.sphincs256_with_SHA512.getId());
    public static final ObjectIdentifier key = new ObjectIdentifier(BCObjectIdentifiers.newHope.getId());
    public static final ObjectIdentifier digest = new ObjectIdentifier(BCObjectIdentifiers.xmss.getId());

    private OidRegistry() {
    }
}
