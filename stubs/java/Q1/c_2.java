// Stand-in under the minified name the code uses for Gson's MalformedJsonException (com.google.gson 2.11.0).
package Q1;

import java.io.IOException;

public final class c_2 extends IOException {
    public c_2(String message, Throwable cause) {
        super(message, cause);
    }
}
