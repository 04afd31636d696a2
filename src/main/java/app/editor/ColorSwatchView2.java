/*
 * Shows one color as a filled oval and marks selection with a white ring whose width follows
 * screen density.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Circular color swatch: an {@link ImageView} whose background is an oval of the
 * given color, outlined in white while selected.
 */
public final class ColorSwatchView2 extends ImageView {
    public final GradientDrawable outline;

    public ColorSwatchView2(Context context, int color) {
        super(context);
        // Only the RGB bits go into the description, so alpha is dropped: 0x80FF0000 reads as
        // #FF0000.
        setContentDescription(String.format(
                Locale.US,
                "#%06X",
                color & 0xFFFFFF
        ));
        this.outline = new GradientDrawable();
        outline.setShape(GradientDrawable.OVAL);
        outline.setColor(color);
        setBackground(outline);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The null check lets this override run before the outline field is assigned; the
        // constructor's final call then applies the unselected stroke.
        if (outline != null) {
            // The ring is 3 dp rounded to pixels, so at density 2.0 it is 6 px; the unselected
            // state passes a width of 0.
            int stroke = selected
                    ? Math.round(getResources().getDisplayMetrics().density * 3f)
                    : 0;
            outline.setStroke(stroke, Color.WHITE);
        }
    }
}
