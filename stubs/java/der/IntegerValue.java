/* Stand-in: an ASN.1 INTEGER as the code names it, handing on to BouncyCastle's ASN1Integer. */
package der;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * Wraps a BouncyCastle ASN1Integer; intValue throws ArithmeticException for values outside int
 * range.
 */
public final class IntegerValue extends Primitive {
    public IntegerValue(long value) {
        super(new ASN1Integer(value));
    }

    private IntegerValue(ASN1Integer value) {
        super(value);
    }

    public static IntegerValue from(Object object) {
        if (object instanceof IntegerValue) {
            return (IntegerValue) object;
        }
        return new IntegerValue(ASN1Integer.getInstance(primitiveOf(object)));
    }

    public boolean hasValue(int expected) {
        return ((ASN1Integer) value).hasValue(expected);
    }

    public int intValue() {
        return ((ASN1Integer) value).intValueExact();
    }
}
