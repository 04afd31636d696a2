// Stand-in under the minified name the code uses for Gson's JsonNull (com.google.gson 2.11.0, served).
package I1;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public final class s_2 extends q_2 {
    /** The one null element. */
    public static final s_2 a = new s_2();
    /** The same null under its readable name. */
    public static final s_2 INSTANCE = a;

    @Override
    public s_2 a() {
        return a;
    }

    @Override
    public JsonElement toGson() {
        return JsonNull.INSTANCE;
    }
}
