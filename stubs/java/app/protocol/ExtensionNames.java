/* Stand-in: TLS extension names as the code's ClientHello reader names them, handing on to BouncyCastle's ExtensionType. */
package app.protocol;

import org.bouncycastle.tls.ExtensionType;

public final class ExtensionNames {
    private ExtensionNames() {
    }

    /** "pre_shared_key(41)" and the like. */
    public static String describe(int type) {
        return ExtensionType.getText(type);
    }
}
