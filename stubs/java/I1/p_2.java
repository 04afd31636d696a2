// Stand-in under the minified name the code uses for Gson's JsonArray (com.google.gson 2.11.0, served).
package I1;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public final class p_2 extends q_2 {
    public final ArrayList<q_2> a = new ArrayList<>();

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
