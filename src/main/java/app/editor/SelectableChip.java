/*
 * TextView chip whose colors and rounded background are rebuilt on each setSelected call. Until
 * the first call it has no chip background.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public final class SelectableChip extends TextView {
    public SelectableChip(Context context) {
        super(context);
    }

    @Override
    public final void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(selected ? Color.BLACK : Color.WHITE);
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(selected ? Color.WHITE : Color.argb(24, 255, 255, 255));
        // Multiplied by the display density, so the corner radius is 7dp on any screen.
        chip.setCornerRadius(getResources().getDisplayMetrics().density * 7);
        setBackground(chip);
    }
}
