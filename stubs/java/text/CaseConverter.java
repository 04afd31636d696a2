/* Stand-in: locale-independent case folding as the code names it, handing on to BouncyCastle's Strings. */
package text;

import org.bouncycastle.util.Strings;

public final class CaseConverter {
    private CaseConverter() {
    }

    public static String lower(String text) {
        return Strings.toLowerCase(text);
    }

    public static String upper(String text) {
        return Strings.toUpperCase(text);
    }
}
