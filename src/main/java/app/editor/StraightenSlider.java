/*
 * Ruler view for choosing a straighten angle between -45 and 45 degrees in 0.5-degree steps.
 * onDraw scrolls a tick scale so the current angle sits under a fixed center line, with the value
 * printed below it. Dragging changes the angle relative to its value at touch down and reports
 * each snapped value as non-final. On release a final value is reported only if the angle changed,
 * and cancel restores the starting angle. An optional controller is told when a gesture starts and
 * ends.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.camera.filter.ImageFilterHandler;
import app.strings.StringResources;

import java.util.Locale;

public final class StraightenSlider extends View {
    public final Paint paint;
    public ValueChangeListener listener;
    public double minAngle;
    public double maxAngle;
    public final double step;
    public double angle;
    public ImageFilterHandler controller;
    public float touchStartX;
    public double dragStartAngle;

    public StraightenSlider(Context context, String key) {
        super(context);
        this.paint = new Paint(1);
        this.minAngle = -45d;
        this.maxAngle = 45d;
        this.step = 0.5d;
        setTag(key);
        setContentDescription(StringResources.get(getContext(), "image_studio.straighten_scale"));
        setFocusable(true);
        setClickable(true);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each 0.5-degree step is drawn 4.5dp apart, the same spacing the drag math divides by, so
        // the scale moves with the finger.
        float spacing = dp(4.5f);
        float centerX = getWidth() * 0.5f;
        // The scale shifts left as the angle grows. At angle 5 the offset is -10 steps, or -45dp,
        // which brings tick 10 under the center line.
        float offset = -((float) (this.angle / this.step)) * spacing;
        int startIdx = (int) Math.ceil(this.minAngle / this.step);
        int endIdx = (int) Math.floor(this.maxAngle / this.step);
        for (int i = startIdx; i <= endIdx; i++) {
            float x = centerX + (i * spacing) + offset;
            // Ticks more than a pixel outside either edge are skipped.
            if (x >= -1f && x <= getWidth() + 1) {
                // Tick indexes count half-degrees, so a major tick falls every 5 degrees and a
                // medium tick every 2.5 degrees.
                boolean major = i % 10 == 0;
                boolean medium = i % 5 == 0;
                float length = dp(major ? 15f : medium ? 11f : 7f);
                int alpha = major ? 205 : 82;
                this.paint.setColor(Color.argb(alpha, 255, 255, 255));
                this.paint.setStrokeWidth(dp(major ? 1.2f : 0.8f));
                canvas.drawLine(x, dp(1f), x, dp(1f) + length, this.paint);
            }
        }
        this.paint.setColor(Color.argb(184, 255, 255, 255));
        // The dot marks tick 0, the zero-degree position.
        float markerX = centerX + offset;
        if (markerX >= -dp(3f) && markerX <= getWidth() + dp(3f)) {
            canvas.drawCircle(markerX, dp(19.5f), dp(2.5f), this.paint);
        }
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(dp(2f));
        canvas.drawLine(centerX, 0f, centerX, dp(19f), this.paint);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(dp(10f));
        String label = String.format(Locale.US, "%.1f°", this.angle);
        canvas.drawText(label, centerX, dp(33f), this.paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ImageFilterHandler handler = this.controller;
                if (handler != null) {
                    // Marks this slider's output as the active key of the owning panel
                    String key = "output." + ((PerspectiveCorrectionView) handler.state).correctionKey;
                    CompactPanelView outputPanel = (CompactPanelView) ((EditorEventAdapter) handler.payload).target;
                    outputPanel.activeHandle = key;
                    outputPanel.requestDisallowInterceptTouchEvent(true);
                    EditListener keyListener = outputPanel.listener;
                    if (keyListener != null) keyListener.onRemove(key);
                }
                this.touchStartX = event.getX();
                this.dragStartAngle = this.angle;
                // Stops parents from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
                // The final callback fires only when the release angle differs from the touch-down
                // angle, so a plain tap sends nothing final.
                if (this.listener != null && Math.abs(this.angle - this.dragStartAngle) > 1e-6d) {
                    this.listener.onValueChanged(this.angle, true);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                if (this.controller != null) this.controller.notifyOutput(false);
                super.performClick();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right lowers the angle. At density 2 a step spans 9px, so a 27px move
                // right gives 3 steps, or 1.5 degrees less.
                double rawAngle = this.dragStartAngle - (event.getX() - this.touchStartX) / dp(4.5f) * this.step;
                // Snaps to the nearest half-degree, then clamps into the allowed range.
                double rounded = Math.rint(rawAngle / this.step) * this.step;
                this.angle = Math.max(this.minAngle, Math.min(this.maxAngle, rounded));
                if (this.listener != null) this.listener.onValueChanged(this.angle, false);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The touch-down angle is restored and reported as non-final. notifyOutput
                // receives true here and false on release.
                this.angle = this.dragStartAngle;
                if (this.listener != null) this.listener.onValueChanged(this.angle, false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (this.controller != null) this.controller.notifyOutput(true);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
