// Stand-in under the minified name the code uses for Kotlin stdlib's Function1 (kotlin.jvm.functions): a one-argument function, a(arg) = invoke.
// It is the project's app.transform.Transformer under that name (ThumbnailLoader takes a Transformer): apply = a.
package F2;

import app.transform.Transformer;

public interface k_2 extends Transformer {
    Object a(Object argument);

    @Override
    default Object apply(Object input) {
        return a(input);
    }
}
