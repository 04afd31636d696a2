// Stand-in under the minified name the code uses for Gson's JsonSyntaxException (com.google.gson 2.11.0); it is a JsonParseException.
package I1;

import com.google.gson.JsonParseException;

public final class r_2 extends JsonParseException {
    public r_2(String message) {
        super(message);
    }

    public r_2(Throwable cause) {
        super(cause);
    }
}
