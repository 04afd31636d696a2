package app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The editor's status banner: one line of text in a dark rounded pill, centred near the top of
 * the view (below the 66 dp top bar).
 */
public final class StatusBanner {
    private StatusBanner() {
    }

    public static void draw(Canvas canvas, String message, int viewWidth, float density, Paint fill, Paint text) {
        text.setTextSize(13f * density);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        float width = Math.min(viewWidth - 24f * density, text.measureText(message) + 32f * density);
        float top = 80f * density, height = 36f * density;
        RectF pill = new RectF((viewWidth - width) / 2f, top, (viewWidth + width) / 2f, top + height);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(230, 36, 35, 40));
        canvas.drawRoundRect(pill, height / 2f, height / 2f, fill);
        Paint.FontMetrics metrics = text.getFontMetrics();
        canvas.drawText(message, pill.centerX(), pill.centerY() - (metrics.ascent + metrics.descent) / 2f, text);
    }
}
