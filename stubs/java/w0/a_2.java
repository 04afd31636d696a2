// Stand-in under the minified name the code uses for Gson's JsonParser (com.google.gson 2.11.0, served);
// parsing hands on to Gson and the result is an I1 tree.
package w0;

import I1.q_2;

import com.google.gson.JsonParser;

import java.io.Reader;

public final class a_2 {
    private a_2() {
    }

    /** Parses the next value of a reader already in use. */
    public static q_2 o(Q1.a_2 reader) {
        reader.sync();
        return q_2.fromGson(JsonParser.parseReader(reader));
    }

    /** Parses a whole document from a reader. */
    public static q_2 p(Reader reader) {
        return q_2.fromGson(JsonParser.parseReader(reader));
    }

    /** Parses a whole document from a string. */
    public static q_2 q(String json) {
        return q_2.fromGson(JsonParser.parseString(json));
    }
}
