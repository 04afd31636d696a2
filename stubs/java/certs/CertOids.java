/* Stand-in: X.509 OIDs as the code names them, from BouncyCastle's X509ObjectIdentifiers and OIWObjectIdentifiers. */
package certs;

import der.ObjectIdentifier;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public final class CertOids {
    public static final ObjectIdentifier sha1Oid = new ObjectIdentifier(OIWObjectIdentifiers.idSHA1.getId());
    public static final ObjectIdentifier rsaKeyAltOid = new ObjectIdentifier(X509ObjectIdentifiers.id_ea_rsa.getId());

    private CertOids() {
    }
}
