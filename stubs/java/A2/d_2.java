// Stand-in under the minified name the code uses for Kotlin stdlib's getOrNull (kotlin.collections).
package A2;

import java.util.List;

public final class d_2 {
    private d_2() {
    }

    /** The element at index, or null when out of range. */
    public static Object U(List list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
