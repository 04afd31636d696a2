// Stand-in under the minified name the code uses for Gson's JsonElement (com.google.gson 2.11.0, served).
// The project reads and builds JSON trees through these names; parsing and printing hand on to Gson.
package I1;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Map;

public abstract class q_2 {

    /** Deep copy. */
    public abstract q_2 a();

    /** Value as a BigDecimal. */
    public BigDecimal b() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Value as a boolean. */
    public boolean c() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Value as a double. */
    public double d() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Value as a float. */
    public float e() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Value as an int. */
    public int f() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** This element as an array. */
    public final p_2 g() {
        if (this instanceof p_2) {
            return (p_2) this;
        }
        throw new IllegalStateException("Not a JSON Array: " + this);
    }

    /** This element as an object. */
    public final t_2 h() {
        if (this instanceof t_2) {
            return (t_2) this;
        }
        throw new IllegalStateException("Not a JSON Object: " + this);
    }

    /** This element as a primitive. */
    public final v_2 i() {
        if (this instanceof v_2) {
            return (v_2) this;
        }
        throw new IllegalStateException("Not a JSON Primitive: " + this);
    }

    /** Value as a long. */
    public long j() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Value as a String. */
    public String k() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    // Readable names the code also uses for the same members.

    public q_2 deepCopy() {
        return a();
    }

    public final t_2 asObject() {
        return h();
    }

    public final t_2 toObject() {
        return h();
    }

    public final t_2 getAsJsonObject() {
        return h();
    }

    public final p_2 asArray() {
        return g();
    }

    public final p_2 getAsJsonArray() {
        return g();
    }

    public final v_2 asPrimitive() {
        return i();
    }

    public final String asString() {
        return k();
    }

    public final String getAsString() {
        return k();
    }

    public final int asInt() {
        return f();
    }

    public final int getAsInt() {
        return f();
    }

    public final long asLong() {
        return j();
    }

    public final double asDouble() {
        return d();
    }

    public final double getAsDouble() {
        return d();
    }

    public final boolean asBoolean() {
        return c();
    }

    public final boolean getAsBoolean() {
        return c();
    }

    public q_2 copy() {
        return a();
    }

    public final float asFloat() {
        return e();
    }

    public final long getAsLong() {
        return j();
    }

    public final BigDecimal asBigDecimal() {
        return b();
    }

    public final Number getAsNumber() {
        return b();
    }

    public final t_2 getAsObject() {
        return h();
    }

    public final t_2 asRecord() {
        return h();
    }

    public final p_2 getAsArray() {
        return g();
    }

    public final v_2 getAsPrimitive() {
        return i();
    }

    public final v_2 asValue() {
        return i();
    }

    public final boolean isJsonNull() {
        return this instanceof s_2;
    }

    /** The same tree as Gson's element. */
    public abstract JsonElement toGson();

    /** Gson's element as this tree (null reads as s_2.a). */
    public static q_2 fromGson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return s_2.a;
        }
        if (element.isJsonObject()) {
            t_2 object = new t_2();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.a.put(entry.getKey(), fromGson(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            p_2 array = new p_2();
            for (JsonElement item : element.getAsJsonArray()) {
                array.a.add(fromGson(item));
            }
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new v_2(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            return new v_2(primitive.getAsNumber());
        }
        return new v_2(primitive.getAsString());
    }

    @Override
    public boolean equals(Object other) {
        return other == this || (other instanceof q_2 && toGson().equals(((q_2) other).toGson()));
    }

    @Override
    public int hashCode() {
        return toGson().hashCode();
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return toGson().toString();
    }
}
