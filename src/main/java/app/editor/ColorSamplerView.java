/*
 * Lets the user pick a colour from a bitmap by touch. The view keeps an immutable ARGB_8888 copy
 * of the bitmap, and the bounds field says where that copy maps on screen. Down, move and up
 * inside bounds sample the pixel under the finger and draw a swatch circle there. On release, the
 * last sampled colour goes to the listener; a cancel clears the marker and, when showBitmap is
 * set, reports null. Code outside this view sets bounds, showBitmap and the listener.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public final class ColorSamplerView extends View {
    public final Bitmap bitmap;
    public final Paint paint;
    public final RectF bounds;
    public IntegerCallback listener;
    public boolean showBitmap;
    public int pickedColor;
    public boolean touching;
    public float touchX;
    public float touchY;

    public ColorSamplerView(Context context, Bitmap bitmap) {
        super(context);
        this.bounds = new RectF();
        this.paint = new Paint(1);
        this.pickedColor = -1;
        // NaN means no marker, and onDraw only draws the circle when both values are finite.
        this.touchX = Float.NaN;
        this.touchY = Float.NaN;
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        setTag("imageStudio.collage.canvasSampler");
    }
    
    @Override 
    public final void onDraw(Canvas canvas) {
        if (showBitmap) {
            Bitmap bmp = this.bitmap;
            if (!bmp.isRecycled()) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawBitmap(bmp, null, bounds, paint);
            }
        }
        if (Float.isFinite(touchX) && Float.isFinite(touchY)) {
            float density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pickedColor);
            canvas.drawCircle(touchX, touchY, 15.0f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f * density);
            paint.setColor(-1);
            canvas.drawCircle(touchX, touchY, 17.0f * density, paint);
        }
    }

    @Override 
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == 0) {
            // Each gesture starts unsampled, so release reports only if this gesture hit the
            // bounds at least once.
            touching = false;
            // Stops parents from taking the gesture (for example to scroll) while the user drags
            // across the image.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // On cancel, nothing is sampled, any later code is skipped and the marker is removed.
        if (action == 3) {
            touching = false;
            touchX = Float.NaN;
            touchY = Float.NaN;
            invalidate();
            getParent().requestDisallowInterceptTouchEvent(false);
            if (showBitmap && listener != null) {
                listener.onValueChanged(null);
            }
            return true;
        }
        RectF bnds = bounds;
        if ((action == 0 || action == 2 || action == 1) && bnds.contains(event.getX(), event.getY())) {
            Bitmap bmp = bitmap;
            if (!bmp.isRecycled()) {
                // Maps the touch to a pixel and clamps it. For example, with bounds 0–200 wide and
                // a 100px bitmap, x 150 gives column 75, and x 200 gives 100, clamped to 99.
                int px = Math.max(0, Math.min(bmp.getWidth() - 1, Math.round((event.getX() - bnds.left) / bnds.width() * bmp.getWidth())));
                int py = Math.max(0, Math.min(bmp.getHeight() - 1, Math.round((event.getY() - bnds.top) / bnds.height() * bmp.getHeight())));
                pickedColor = bmp.getPixel(px, py);
                touchX = event.getX();
                touchY = event.getY();
                touching = true;
                invalidate();
            }
        }
        if (action == 1) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // When showBitmap is set, the release point itself must also be inside bounds for the
            // colour to be reported.
            if (touching && listener != null && (!showBitmap || bnds.contains(event.getX(), event.getY()))) {
                listener.onValueChanged(pickedColor);
            }
            touching = false;
        }
        return true;
    }
}
