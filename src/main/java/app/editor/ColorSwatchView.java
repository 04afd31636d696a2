package app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One round swatch in the colour picker's bottom row. The add swatch shows the picker's current
 * colour with a plus on it; a recent swatch shows its saved colour, and an empty slot (null colour)
 * only a faint ring.
 */
public final class ColorSwatchView extends View {
    public final ColorPickerView picker;
    public final Integer color;
    public final boolean addButton;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSwatchView(ColorPickerView picker, Integer color, boolean addButton) {
        super(picker.getContext());
        this.picker = picker;
        this.color = color;
        this.addButton = addButton;
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.max(1f, Math.min(Math.min(cx, cy) - picker.dp(4), picker.dp(14)));
        // The add swatch follows the picker's live colour, so pushColor's invalidate repaints it.
        Integer fill = addButton ? Integer.valueOf(Color.HSVToColor(picker.hsv)) : color;
        if (fill != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        // A light ring keeps dark colours visible on the dark sheet; an empty slot is only the ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(picker.dp(1.5f));
        paint.setColor(fill == null ? Color.argb(70, 255, 255, 255) : Color.argb(150, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius, paint);
        if (addButton) {
            // The plus takes black or white, whichever stands out on the current colour.
            boolean light = fill != null && (Color.red(fill) * 299 + Color.green(fill) * 587 + Color.blue(fill) * 114) / 1000 > 150;
            paint.setColor(light ? Color.BLACK : Color.WHITE);
            paint.setStrokeWidth(picker.dp(2f));
            float arm = radius * 0.45f;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
        }
    }
}
