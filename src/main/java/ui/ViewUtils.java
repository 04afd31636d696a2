package ui;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text helpers for the overlay's labels.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Lets the text shrink to fit its view, in 1 sp steps, from its current size down to minSp.
     */
    public static void applyTextStyle(TextView textView, int minSp) {
        float scaledDensity = textView.getResources().getDisplayMetrics().scaledDensity;
        int currentSp = Math.round(textView.getTextSize() / scaledDensity);
        int maxSp = Math.max(minSp + 1, currentSp);
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
