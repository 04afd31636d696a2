/*
 * Draws an optional one-line text label in the top-left corner of the overlay, as bold white text
 * on a translucent black rounded box. Callers set `text` and `visible`, and the box is measured
 * again on every draw.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.mm.camera.CameraPickerActivity;

public final class LabelView extends BaseOverlayView {
    public final RectF labelBounds = new RectF();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String text;
    public boolean visible;

    public LabelView(CameraPickerActivity activity) {
        super(activity);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLetterSpacing(0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While the label is hidden or has no text, only the base drawing runs, and `labelBounds`
        // keeps its last value.
        if (!visible || text == null) {
            return;
        }

        textPaint.setTextSize(13f * density);
        final float availableWidth = Math.max(0f, getWidth() - 12f * density);
        final float textWidth = textPaint.measureText(text);
        // The box is the text width plus 18dp of padding, capped at the view width less 12dp. At
        // density 2 with 100px of text in a 400px view, this is min(376, 136) = 136, so the bounds
        // run from 28,28 to 164,84.
        final float labelWidth = Math.min(availableWidth, 18f * density + textWidth);
        labelBounds.set(14f * density, 14f * density,
                14f * density + labelWidth, 42f * density);
        paint.setColor(Color.argb(174, 0, 0, 0));
        canvas.drawRoundRect(labelBounds, 5f * density, 5f * density, paint);

        textPaint.setColor(Color.WHITE);
        // The baseline sits 10dp in from the box's left edge and 5dp below its vertical centre. In
        // the density-2 example that is x 48, y 56 + 10 = 66.
        canvas.drawText(text, labelBounds.left + 10f * density,
                labelBounds.centerY() + 5f * density, textPaint);
    }
}
