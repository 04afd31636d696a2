/* Stand-in: the colour helper that the code names A.a_2, handing on to AndroidX core's ColorUtils. */
package A;

import androidx.core.graphics.ColorUtils;

public final class a_2 {
    private a_2() {
    }

    /** The foreground colour composited over the background colour. */
    public static int b(int foreground, int background) {
        return ColorUtils.compositeColors(foreground, background);
    }
}
