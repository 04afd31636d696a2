/*
 * A single View class that draws one of three things, picked by mode. Mode 0 is a dimmed loading
 * overlay with a spinning arc. Mode 1 is a centered slash-circle symbol sized through a
 * CompactPanelView, and any other mode is a small rounded bar sized through a FilterSheetLayout.
 * payload holds the Paint for mode 0 or the sizing helper for the other modes, and onDraw casts it
 * according to mode, so the group passed to the first constructor must match the mode given with
 * it.
 */
package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import app.editor.CompactPanelView;
import app.editor.ImageOps;

import com.mm.camera.ProActivity;
import com.mm.camera.R;
import com.mm.camera.editor.FilterSheetLayout;

@SuppressWarnings("ViewConstructor")
public final class MultiModeView extends View {

        public final int mode;
        /**
         * Its type depends on mode; a mismatch throws ClassCastException in onDraw.
         */
        public final Object payload;

        public MultiModeView(ViewGroup group, Context context, int mode) {
            super(context);
            this.mode = mode;
            payload = group;
        }

        /**
         * Builds the mode-0 loading overlay; being clickable, it consumes touches so they do not
         * reach views beneath it.
         */
        public MultiModeView(ProActivity state) {
            super(state);
            mode = 0;
            payload = new Paint(Paint.ANTI_ALIAS_FLAG);
            setTag("pro.loading");
            setClickable(true);
            setFocusable(true);
            setContentDescription(state.getString(R.string.camera_loading));
        }

        @Override
        public void onDraw(Canvas canvas) {
            switch (mode) {
            case 0: {
                super.onDraw(canvas);
                Paint paint = (Paint) payload;
                paint.setStyle(Paint.Style.FILL);
                // Translucent black dim with alpha 0x59 over the whole view.
                paint.setColor(Color.argb(0x59, 0, 0, 0));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                float density = getResources().getDisplayMetrics().density;
                // The arc's bounding box is a 30 dp square centered in the view.
                float size = 30 * density;
                float centerX = getWidth() / 2f;
                float centerY = getHeight() / 2f;
                RectF arc = new RectF(
                    centerX - size / 2f,
                    centerY - size / 2f,
                    centerX + size / 2f,
                    centerY + size / 2f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                // One full turn every 900 ms: 450 ms into a cycle the arc starts at 180 degrees
                // and sweeps 250.
                long phase = SystemClock.uptimeMillis() % 900L;
                float start = phase * 360f / 900f;
                canvas.drawArc(arc, start, 250f, false, paint);
                // Asks for another frame about 16 ms later, so the spinner keeps animating.
                postInvalidateDelayed(16L);
            }
                return;
            case 1: {
                Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                iconPaint.setColor(Color.WHITE);
                ImageOps.drawSymbol(
                    canvas,
                    "slash.circle",
                    getWidth() / 2f,
                    getHeight() / 2f,
                    ((CompactPanelView) payload).dpToPx(18f),
                    getResources().getDisplayMetrics().density,
                    iconPaint);
            }
                return;
            default:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                paint.setColor(android.graphics.Color.rgb(102, 101, 107));
                // The bar is 44 dp wide and centered horizontally; it runs from 10 dp to 14 dp
                // down and has 2 dp corner radii.
                float left = getWidth() / 2f - ((FilterSheetLayout) payload).dpToPx(22f);
                float top = ((FilterSheetLayout) payload).dpToPx(10f);
                float right = getWidth() / 2f + ((FilterSheetLayout) payload).dpToPx(22f);
                float bottom = ((FilterSheetLayout) payload).dpToPx(14f);
                float radius = ((FilterSheetLayout) payload).dpToPx(2f);
                canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            }
        }
}
