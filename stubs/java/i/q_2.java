/* Stand-in: the colour filter cache that the code names i.q_2; b is the default tint mode. */
package i;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.HashMap;
import java.util.Map;

public final class q_2 {
    public static final PorterDuff.Mode b = PorterDuff.Mode.SRC_IN;
    private static final Map<String, PorterDuffColorFilter> FILTERS = new HashMap<>();

    private q_2() {
    }

    public static synchronized PorterDuffColorFilter b(int color, PorterDuff.Mode mode) {
        String key = color + "/" + mode;
        PorterDuffColorFilter filter = FILTERS.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            FILTERS.put(key, filter);
        }
        return filter;
    }
}
