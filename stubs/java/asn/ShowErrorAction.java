/* Stand-in: the ASN.1 NULL value as the code names it (asn.ShowErrorAction), handing on to BouncyCastle's DERNull. */
package asn;

import der.Primitive;

import org.bouncycastle.asn1.DERNull;

public final class ShowErrorAction extends Primitive {
    public static final ShowErrorAction INSTANCE = new ShowErrorAction();

    private ShowErrorAction() {
        super(DERNull.INSTANCE);
    }
}
