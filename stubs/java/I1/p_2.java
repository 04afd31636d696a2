// Stand-in under the minified name the code uses for Gson's JsonArray (com.google.gson 2.11.0, served).
package I1;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public final class p_2 extends q_2 implements Iterable<q_2> {
    public final ArrayList<q_2> a = new ArrayList<>();
    /** The same list as a, under the readable names the code also uses. */
    public final ArrayList<q_2> items = a;
    /**
     * Gson's JsonArray keeps its list private, but this stub exposes it as public fields. items,
     * elements and values are the very list a, so an element added through them bypasses the null
     * replacement that l and n make.
     */
    public final ArrayList<q_2> elements = a;
    public final ArrayList<q_2> values = a;

    @Override
    public p_2 a() {
        p_2 copy = new p_2();
        for (q_2 element : a) {
            copy.a.add(element.a());
        }
        return copy;
    }

    public void l(q_2 element) {
        a.add(element == null ? s_2.a : element);
    }

    public void n(String value) {
        a.add(value == null ? s_2.a : new v_2(value));
    }

    public q_2 p(int index) {
        return a.get(index);
    }

    public q_2 r(int index) {
        return a.remove(index);
    }

    // Readable names the code also uses for the same members.

    @Override
    public p_2 deepCopy() {
        return a();
    }

    public int size() {
        return a.size();
    }

    public q_2 get(int index) {
        return p(index);
    }

    public void add(q_2 element) {
        l(element);
    }

    public void add(String value) {
        n(value);
    }

    public q_2 remove(int index) {
        return r(index);
    }

    @Override
    public p_2 copy() {
        return a();
    }

    /** Appends a number. */
    public void addNumber(Number value) {
        l(value == null ? s_2.a : new v_2(value));
    }

    public void put(Number value) {
        addNumber(value);
    }

    public void addString(String value) {
        n(value);
    }

    public void append(q_2 element) {
        l(element);
    }

    public void addArray(q_2 element) {
        l(element);
    }

    @Override
    public java.util.Iterator<q_2> iterator() {
        return a.iterator();
    }

    /** A one-element array reads as that element. */
    private q_2 single() {
        if (a.size() == 1) {
            return a.get(0);
        }
        throw new IllegalStateException("Array must have size 1, but has size " + a.size());
    }

    @Override
    public java.math.BigDecimal b() {
        return single().b();
    }

    @Override
    public boolean c() {
        return single().c();
    }

    @Override
    public double d() {
        return single().d();
    }

    @Override
    public float e() {
        return single().e();
    }

    @Override
    public int f() {
        return single().f();
    }

    @Override
    public long j() {
        return single().j();
    }

    @Override
    public String k() {
        return single().k();
    }

    @Override
    public JsonElement toGson() {
        JsonArray array = new JsonArray(a.size());
        for (q_2 element : a) {
            array.add(element.toGson());
        }
        return array;
    }
}
