/* Stand-in: the naming style of a distinguished name as the code names it, holding BouncyCastle's X500NameStyle. */
package types;

import org.bouncycastle.asn1.x500.X500NameStyle;

public final class TypeDescriptor {
    public final X500NameStyle style;

    public TypeDescriptor(X500NameStyle style) {
        this.style = style;
    }
}
