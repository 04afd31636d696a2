// Stand-in under the minified name the code uses for Kotlin stdlib's ListBuilder (kotlin.collections.builders, behind buildList): a list filled, then
// built (f) into a read-only list; b is its length once built, d the empty built list.
package B2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

public final class c_2 extends ArrayList<Object> {
    /** The empty built list. */
    public static final c_2 d = new c_2(0);

    static {
        d.f();
    }

    /** Length, set when built. */
    public int b;
    /** Built: no more changes. */
    public boolean c;

    public c_2(int capacity) {
        super(capacity);
    }

    /** Builds the list: its length is fixed in b and later changes throw. */
    public void f() {
        b = size();
        c = true;
    }

    private void checkMutable() {
        if (c) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean add(Object element) {
        checkMutable();
        return super.add(element);
    }

    @Override
    public void add(int index, Object element) {
        checkMutable();
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<?> elements) {
        checkMutable();
        return super.addAll(elements);
    }

    @Override
    public Object remove(int index) {
        checkMutable();
        return super.remove(index);
    }

    @Override
    public Object set(int index, Object element) {
        checkMutable();
        return super.set(index, element);
    }

    @Override
    public a_2 listIterator(int index) {
        return new a_2(super.listIterator(index));
    }
}
