// Stand-in under the minified name the code uses for Gson's JsonPrimitive (com.google.gson 2.11.0, served).
// Number and boolean conversions hand on to Gson's JsonPrimitive.
package I1;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

/**
 * Mirrors Gson's JsonPrimitive: the copy is the instance itself, as in Gson, and each conversion
 * builds a new Gson JsonPrimitive from a and asks it, so errors match Gson's.
 */
public final class v_2 extends q_2 {
    /** A String, Number or Boolean. */
    public final Object a;
    /** The same value as a. */
    public final Object value;

    public v_2(String value) {
        a = value;
        this.value = value;
    }

    public v_2(Number value) {
        a = value;
        this.value = value;
    }

    public v_2(Boolean value) {
        a = value;
        this.value = value;
    }

    @Override
    public v_2 a() {
        return this;
    }

    @Override
    public BigDecimal b() {
        return ((JsonPrimitive) toGson()).getAsBigDecimal();
    }

    @Override
    public boolean c() {
        return ((JsonPrimitive) toGson()).getAsBoolean();
    }

    @Override
    public double d() {
        return ((JsonPrimitive) toGson()).getAsDouble();
    }

    @Override
    public float e() {
        return ((JsonPrimitive) toGson()).getAsFloat();
    }

    @Override
    public int f() {
        return ((JsonPrimitive) toGson()).getAsInt();
    }

    @Override
    public long j() {
        return ((JsonPrimitive) toGson()).getAsLong();
    }

    @Override
    public String k() {
        return ((JsonPrimitive) toGson()).getAsString();
    }

    public double doubleValue() {
        return d();
    }

    @Override
    public JsonElement toGson() {
        if (a instanceof Boolean) {
            return new JsonPrimitive((Boolean) a);
        }
        if (a instanceof Number) {
            return new JsonPrimitive((Number) a);
        }
        return new JsonPrimitive((String) a);
    }
}
