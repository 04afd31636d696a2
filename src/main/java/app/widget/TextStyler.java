package app.widget;

import android.util.TypedValue;
import android.widget.TextView;

/** The quick controls' small caption style: a text size in sp, without extra font padding. */
public final class TextStyler {
    private TextStyler() {
    }

    public static void apply(TextView view, int sizeSp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setIncludeFontPadding(false);
    }
}
