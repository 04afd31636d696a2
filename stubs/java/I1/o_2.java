// Stand-in under the minified name the code uses for Gson's GsonBuilder (com.google.gson 2.11.0, served).
package I1;

import com.google.gson.GsonBuilder;

public final class o_2 {
    /** Whether HTML characters are escaped in written JSON. */
    public boolean i = true;

    /** Builds the Gson instance. */
    public n_2 a() {
        GsonBuilder builder = new GsonBuilder();
        if (!i) {
            builder.disableHtmlEscaping();
        }
        return new n_2(builder.create());
    }
}
