/* Stand-in: a distinguished name as the code names it (structure.StructureInfo), handing on to BouncyCastle's X500Name. */
package structure;

import encoding.Primitive;
import types.TypeDescriptor;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public final class StructureInfo {
    public static final TypeDescriptor descriptor = new TypeDescriptor(BCStyle.INSTANCE);

    public final X500Name name;

    private StructureInfo(X500Name name) {
        this.name = name;
    }

    public static StructureInfo getInstance(Object value) {
        return new StructureInfo(X500Name.getInstance(value instanceof Primitive ? ((Primitive) value).value : value));
    }
}
