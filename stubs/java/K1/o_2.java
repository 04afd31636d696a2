// Stand-in under the minified name the code uses for Gson's internal LinkedTreeMap (com.google.gson 2.11.0):
// the insertion-ordered member map of a JSON object (I1.t_2.a).
package K1;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class o_2<K, V> extends AbstractMap<K, V> {
    final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    @Override
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        return map.put(key, value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public m_2<K, V> entrySet() {
        return new m_2<>(this);
    }
}
