// Stand-in under the minified name the code uses for androidx.collection.SimpleArrayMap (androidx.collection is
// not served from Maven Central): a small insertion-ordered map.
package l;

import java.util.LinkedHashMap;

public final class h_2 extends LinkedHashMap<Object, Object> {
    public h_2(int capacity) {
        super(Math.max(capacity, 1));
    }
}
