/* Stand-in: a list of extensions as the code names it (metadata.Metadata), handing on to BouncyCastle's Extensions. */
package metadata;

import encoding.Primitive;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extensions;

public final class Metadata {
    public final Extensions extensions;

    private Metadata(Extensions extensions) {
        this.extensions = extensions;
    }

    public static Metadata getInstance(Primitive value) {
        return new Metadata(Extensions.getInstance(value.value));
    }

    public ASN1Primitive toASN1() {
        return extensions.toASN1Primitive();
    }
}
