/* Stand-in: PKCS OIDs as the code names them, from BouncyCastle's PKCSObjectIdentifiers. */
package pkcs;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class PkcsOids {
    public static final ObjectIdentifier md5Oid = new ObjectIdentifier(PKCSObjectIdentifiers.md5.getId());
    public static final ObjectIdentifier rsaKeyOid = new ObjectIdentifier(PKCSObjectIdentifiers.rsaEncryption.getId());
    public static final ObjectIdentifier rsaPssOid = new ObjectIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS.getId());

    private PkcsOids() {
    }
}
