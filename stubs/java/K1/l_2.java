// Stand-in under the minified name the code uses for the entry iterator of Gson's internal LinkedTreeMap.
package K1;

import java.util.Iterator;
import java.util.Map;

public final class l_2<K, V> implements Iterator<Map.Entry<K, V>> {
    final Iterator<Map.Entry<K, V>> entries;

    l_2(Iterator<Map.Entry<K, V>> entries) {
        this.entries = entries;
    }

    /** The next entry. */
    public Map.Entry<K, V> b() {
        return entries.next();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Map.Entry<K, V> next() {
        return b();
    }

    @Override
    public void remove() {
        entries.remove();
    }
}
