// Stand-in under the minified name the code uses for Kotlin stdlib's ArrayAsCollection (kotlin.collections): an array seen as a read-only collection.
package A2;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class b_2 extends AbstractCollection<Object> {
    public final Object[] values;

    public b_2(int isVarargs, Object[] values) {
        this.values = values;
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object[] toArray() {
        return Arrays.copyOf(values, values.length, Object[].class);
    }
}
