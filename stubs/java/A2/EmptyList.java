// Stand-in under the minified name the code uses for Kotlin stdlib's EmptyList (kotlin.collections): the shared empty list.
package A2;

import java.util.Collections;
import java.util.List;

public final class EmptyList {
    public static final List a = Collections.EMPTY_LIST;

    private EmptyList() {
    }
}
