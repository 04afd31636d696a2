// Stand-in under the minified name the code uses for Kotlin stdlib's Intrinsics (kotlin.jvm.internal), the second name the code uses (see G2.d_2).
package G2;

public final class Intrinsics {
    private Intrinsics() {
    }

    public static boolean a(Object first, Object second) {
        return d_2.a(first, second);
    }

    public static void d(String expression, Object value) {
        d_2.d(expression, value);
    }

    public static void e(String parameter, Object value) {
        d_2.e(parameter, value);
    }
}
