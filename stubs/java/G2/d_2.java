// Stand-in under the minified name the code uses for Kotlin stdlib's Intrinsics (kotlin.jvm.internal): null checks and equality.
package G2;

public final class d_2 {
    private d_2() {
    }

    /** Whether both are null or equal. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Throws when a value is null. */
    public static void b(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** Throws when an expression gave null. */
    public static void d(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** Throws when a parameter is null. */
    public static void e(String parameter, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + parameter);
        }
    }
}
