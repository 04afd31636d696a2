package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads members of Gson objects. */
public final class JsonValues {
    private JsonValues() {}

    /** True when object has member name holding exactly the string value. */
    public static boolean matches(JsonObject object, String name, String value) {
        if (object == null) return false;
        JsonElement member = object.get(name);
        return member != null && member.isJsonPrimitive() && member.getAsJsonPrimitive().isString()
                && value.equals(member.getAsString());
    }
}
