package strings;

import java.util.Locale;

/**
 * String helpers shared by the lookup tables.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** Lookup key for a name: lower case, independent of the default locale. */
    public static String normalize(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}
