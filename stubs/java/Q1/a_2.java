// Stand-in under the minified name the code uses for Gson's JsonReader (com.google.gson 2.11.0, served);
// it is that reader, with the short names the code calls. Token and strictness numbers are 1-based
// ordinals of JsonToken and Strictness.
package Q1;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;

public class a_2 extends JsonReader {
    /** Strictness: 1 lenient, 2 legacy strict, 3 strict. */
    public int o_3 = 2;

    public a_2(Reader in) {
        super(in);
    }

    /** Applies o_3 to the reader before each step. */
    public final void sync() {
        Strictness wanted = Strictness.values()[o_3 - 1];
        if (getStrictness() != wanted) {
            setStrictness(wanted);
        }
    }

    public void b() throws IOException {
        sync();
        beginArray();
    }

    public void c() throws IOException {
        sync();
        beginObject();
    }

    public void f() throws IOException {
        sync();
        endArray();
    }

    public void g() throws IOException {
        sync();
        endObject();
    }

    /** Skips the next value. */
    public void D() throws IOException {
        sync();
        skipValue();
    }

    public boolean j() throws IOException {
        sync();
        return hasNext();
    }

    public int o() throws IOException {
        sync();
        return nextInt();
    }

    public String q() throws IOException {
        sync();
        return nextName();
    }

    public String u() throws IOException {
        sync();
        return nextString();
    }

    /** The next token, as 1-based JsonToken ordinal (10 is the end of the document). */
    public int w() throws IOException {
        sync();
        try {
            return peek().ordinal() + 1;
        } catch (MalformedJsonException e) {
            throw new c_2(e.getMessage(), e);
        }
    }

    public void z(int strictness) {
        o_3 = strictness;
        sync();
    }
}
