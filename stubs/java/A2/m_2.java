// Stand-in under the minified name the code uses for Kotlin stdlib's EmptyMap (kotlin.collections): the shared empty map.
package A2;

import java.util.Collections;
import java.util.Map;

public final class m_2 {
    public static final Map a = Collections.EMPTY_MAP;

    private m_2() {
    }
}
