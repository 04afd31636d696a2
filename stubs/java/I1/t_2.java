// Stand-in under the minified name the code uses for Gson's JsonObject (com.google.gson 2.11.0, served).
package I1;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Mirrors Gson's JsonObject over an insertion-ordered member map, with the short and readable
 * names all reaching the same few methods. toGson builds a new Gson JsonObject on every call, so
 * equals, hashCode and toString walk the whole tree each time. objectFor has no counterpart in
 * Gson's JsonObject: it replaces a member that is missing or is not an object with a new empty
 * one.
 */
public final class t_2 extends q_2 {
    /** Members in insertion order. */
    public final K1.o_2<String, q_2> a = new K1.o_2<>();
    /** The same map as a, under the readable names the code also uses. */
    public final K1.o_2<String, q_2> members = a;
    public final K1.o_2<String, q_2> fields = a;
    public final K1.o_2<String, q_2> values = a;

    @Override
    public t_2 a() {
        t_2 copy = new t_2();
        for (Map.Entry<String, q_2> entry : a.entrySet()) {
            copy.a.put(entry.getKey(), entry.getValue().a());
        }
        return copy;
    }

    /** Adds (or replaces) a member; a null value is stored as s_2.a. */
    public void l(q_2 value, String property) {
        a.put(property, value == null ? s_2.a : value);
    }

    public void m(String property, Boolean value) {
        l(value == null ? s_2.a : new v_2(value), property);
    }

    public void n(String property, Number value) {
        l(value == null ? s_2.a : new v_2(value), property);
    }

    public void o(String property, String value) {
        l(value == null ? s_2.a : new v_2(value), property);
    }

    /** The member, or null when absent. */
    public q_2 q(String property) {
        return a.get(property);
    }

    public p_2 r(String property) {
        return (p_2) a.get(property);
    }

    public t_2 s(String property) {
        return (t_2) a.get(property);
    }

    /** Removes a member and returns it (null when absent). */
    public q_2 t(String property) {
        return a.remove(property);
    }

    // Readable names the code also uses for the same members.

    @Override
    public t_2 deepCopy() {
        return a();
    }

    public t_2 copy() {
        return a();
    }

    public q_2 get(String property) {
        return q(property);
    }

    public boolean has(String property) {
        return a.containsKey(property);
    }

    public t_2 getObject(String property) {
        return s(property);
    }

    public p_2 getArray(String property) {
        return r(property);
    }

    public p_2 getAsJsonArray(String property) {
        return r(property);
    }

    public q_2 remove(String property) {
        return t(property);
    }

    public void put(q_2 value, String property) {
        l(value, property);
    }

    public void add(q_2 value, String property) {
        l(value, property);
    }

    public void put(String property, String value) {
        o(property, value);
    }

    public void putString(String property, String value) {
        o(property, value);
    }

    public void addProperty(String property, String value) {
        o(property, value);
    }

    public void putNumber(String property, Number value) {
        n(property, value);
    }

    public void putBoolean(String property, Boolean value) {
        m(property, value);
    }

    public q_2 getElement(String property) {
        return q(property);
    }

    public void putElement(q_2 value, String property) {
        l(value, property);
    }

    public void putObject(q_2 value, String property) {
        l(value, property);
    }

    public void putValue(q_2 value, String property) {
        l(value, property);
    }

    public void putRecord(q_2 value, String property) {
        l(value, property);
    }

    public void set(q_2 value, String property) {
        l(value, property);
    }

    public void put(String property, Number value) {
        n(property, value);
    }

    public void addString(String property, String value) {
        o(property, value);
    }

    public void addNumber(String property, Number value) {
        n(property, value);
    }

    public void addNumberProperty(String property, double value) {
        n(property, value);
    }

    public void addBoolean(String property, Boolean value) {
        m(property, value);
    }

    /** The child object under property, created (and stored) when absent or not an object. */
    public t_2 objectFor(String property) {
        q_2 child = a.get(property);
        if (child instanceof t_2) {
            return (t_2) child;
        }
        t_2 created = new t_2();
        l(created, property);
        return created;
    }

    public t_2 ensureObject(String property) {
        return objectFor(property);
    }

    public p_2 arrayFor(String property) {
        return r(property);
    }

    public q_2 removeProperty(String property) {
        return t(property);
    }

    public t_2 toRecord() {
        return this;
    }

    @Override
    public JsonElement toGson() {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, q_2> entry : a.entrySet()) {
            object.add(entry.getKey(), entry.getValue().toGson());
        }
        return object;
    }
}
