// Stand-in under the minified name the code uses for Kotlin stdlib's emptyList(): the shared empty list (same as A2.EmptyList.a).
package A2;

import java.util.List;

public final class l_2 {
    public static final List a = EmptyList.a;

    private l_2() {
    }
}
