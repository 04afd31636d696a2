// Stand-in under the minified name the code uses for AppCompat's TextView auto-size helper (API 27+): the
// platform call that lets a text shrink to fit, from 12 sp down to 8 sp in 1 sp steps.
package I;

import android.util.TypedValue;
import android.widget.TextView;

public final class j_2 {
    private j_2() {
    }

    public static void d(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
