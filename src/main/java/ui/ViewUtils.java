package ui;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text helpers for the overlay's labels (and an argument check).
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

    public static void applyInputType(TextView textView, int minSp) {
        applyTextStyle(textView, minSp);
    }

    public static void applyStyle(TextView textView, int minSp) {
        applyTextStyle(textView, minSp);
    }

    public static void styleLabel(TextView textView, int minSp) {
        applyTextStyle(textView, minSp);
    }

    /** Throws IllegalArgumentException with message unless ok. */
    public static void checkArgument(String message, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
