/* Stand-in: the Kotlin null checks that the code names util.Log2, handing on to kotlin-stdlib's
   kotlin.jvm.internal.Intrinsics (served; the build already needs kotlin-stdlib for StickerPagesAdapter.kt). */
package util;

import kotlin.jvm.internal.Intrinsics;

public final class Log2 {
    private Log2() {
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void e(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Throws NullPointerException naming the expression when value is null. */
    public static void checkNotNull(String name, Object value) {
        Intrinsics.checkNotNull(value, name);
    }
}
