// Stand-in under the minified name the code uses for the entry set of Gson's internal LinkedTreeMap.
package K1;

import java.util.AbstractSet;
import java.util.Map;

public final class m_2<K, V> extends AbstractSet<Map.Entry<K, V>> {
    final o_2<K, V> owner;

    m_2(o_2<K, V> owner) {
        this.owner = owner;
    }

    @Override
    public l_2<K, V> iterator() {
        return new l_2<>(owner.map.entrySet().iterator());
    }

    @Override
    public int size() {
        return owner.map.size();
    }

    @Override
    public void clear() {
        owner.map.clear();
    }
}
