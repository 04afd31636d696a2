// Stand-in under the minified name the code uses for Kotlin stdlib's listOf(vararg) (kotlin.collections).
package A2;

import java.util.Arrays;
import java.util.List;

public final class e_2 {
    private e_2() {
    }

    /** A fixed-size list over the array. */
    public static List T(Object[] elements) {
        return Arrays.asList(elements);
    }
}
