/*
 * Draws a square badge on a 24-unit grid scaled to the drawable's bounds: a filled rounded square
 * in one of two colors with a white mark on top. With useWeChat the mark is a speech bubble with a
 * colored check stroke; otherwise it is one centered text character. A single Paint is recolored
 * during each draw, and its alpha and color filter come from the Drawable setters.
 */
package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class BrandIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final boolean useWeChat;

    public BrandIconDrawable(Context context, boolean useWeChat) {
        this.useWeChat = useWeChat;
        int px = UiHelpers.dpToPx(context, 24f);
        setBounds(0, 0, px, px);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Scaling maps the 24-unit drawing onto any bounds; at 72 by 72 pixels the factor is 3, so
        // the corner radius of 5 becomes 15 pixels.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        final int wechatGreen = Color.rgb(7, 193, 96);
        final int alipayBlue = Color.rgb(22, 119, 255);
        paint.setColor(useWeChat ? wechatGreen : alipayBlue);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(0, 0, 24, 24), 5, 5, paint);
        paint.setColor(Color.WHITE);
        if (useWeChat) {
            canvas.drawOval(new RectF(3, 4, 21, 18), paint);
            Path p = new Path();
            p.moveTo(6, 15);
            p.lineTo(5, 21);
            p.lineTo(12, 17);
            canvas.drawPath(p, paint);
            paint.setColor(wechatGreen);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path check = new Path();
            check.moveTo(7, 11);
            check.lineTo(10, 14);
            check.lineTo(17, 8);
            canvas.drawPath(check, paint);
        } else {
            paint.setTextSize(17);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("\u652f", 12, 18, paint);
        }
        // Restoring to the saved count undoes the translate and scale, leaving the caller's canvas
        // as it was.
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter c) { paint.setColorFilter(c); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
