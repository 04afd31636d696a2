// Stand-in under the minified name the code uses for Gson (com.google.gson 2.11.0, served); it hands on to Gson.
package I1;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.lang.reflect.Type;

public final class n_2 {
    final Gson gson;

    public n_2() {
        this(new Gson());
    }

    n_2(Gson gson) {
        this.gson = gson;
    }

    /** The adapter for a type. */
    public <T> Adapter<T> b(P1.a_2<T> type) {
        return new Adapter<>(gson.getAdapter(type.token));
    }

    /** The JSON text of a value. */
    public String e(Object value) {
        return gson.toJson(value);
    }

    /** Serializes a value into the tree writer. */
    public void g(Object value, Type type, L1.l_2 writer) {
        writer.q = q_2.fromGson(gson.toJsonTree(value, type));
    }

    /** Reads values of one type from a JSON reader. */
    public static final class Adapter<T> {
        final TypeAdapter<T> adapter;

        Adapter(TypeAdapter<T> adapter) {
            this.adapter = adapter;
        }

        public T a(Q1.a_2 reader) throws IOException {
            reader.sync();
            return adapter.read(reader);
        }
    }
}
