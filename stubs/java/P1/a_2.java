// Stand-in under the minified name the code uses for Gson's TypeToken (com.google.gson 2.11.0, served).
package P1;

import com.google.gson.reflect.TypeToken;

public final class a_2<T> {
    public final TypeToken<T> token;

    public a_2(Class<T> type) {
        token = TypeToken.get(type);
    }
}
