/*
 * Draws one label centred in its bounds: the icon, drawn as an iconSize-pixel square, when there
 * is one, or else the text in an anti-aliased paint that starts white. setTint recolours both and
 * requests a redraw, while setAlpha and setColorFilter change only the text paint.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A button's centred label: its text, or its icon at iconSize pixels, in the tint colour. */
public final class LabelDrawable extends Drawable {
    public final String text;
    public final Drawable icon;
    public final int iconSize;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelDrawable(String text, Drawable icon, int iconSize, float textSize) {
        this.text = text;
        this.icon = icon;
        this.iconSize = iconSize;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFFFFFFFF);
    }

    public void setTint(int color) {
        paint.setColor(color);
        if (icon != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
            icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // An icon takes precedence, so the text is never drawn when both are set.
        if (icon != null) {
            int left = bounds.centerX() - iconSize / 2;
            int top = bounds.centerY() - iconSize / 2;
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);
        } else if (text != null) {
            // Ascent is negative, so for ascent -30 and descent 8 the baseline is centerY + 11,
            // which centres the glyphs vertically on centerY.
            float baseline = bounds.centerY() - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, bounds.centerX(), baseline, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
