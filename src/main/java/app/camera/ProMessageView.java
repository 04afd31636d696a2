/*
 * Full-screen modal message over a dimmed background, drawn entirely on a canvas with one
 * pressable OK button. The mode field, fixed by which constructor is used, selects between an
 * error layout (mode 0), whose panel grows with the message's wrapped line count, and a success
 * layout (mode 1) with a check mark and a fixed panel height. onMeasure takes the whole space
 * offered and measures the button, onLayout centres the panel and places the button along its
 * bottom edge, and onDraw paints scrim, panel, texts and button from the rectangles onLayout
 * computed, so layout must run before drawing.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.ProActivity;

public final class ProMessageView extends CameraControlView {

    public final int mode;

    public final String message;

    public final PressableView okButton;

    public final RectF panelRect = new RectF();

    public boolean dismissed;

    /**
     * Error variant: mode 0, the message is kept as given, and the OK button runs ActionRunnable
     * code 22 with the confirm task.
     */
    public ProMessageView(final ProActivity owner, final String message, final ProActivityTask confirm) {
        super(owner);
        this.mode = 0;
        this.message = message;
        setTag("pro.error");
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
        okButton = createButton(2131690639, new ActionRunnable(22, this, confirm), "pro.error.ok");
    }

    /**
     * Success variant: the byte parameter only selects this overload; a null message becomes an
     * empty string and the OK button uses ActionRunnable code 25.
     */
    public ProMessageView(final ProActivity owner, final String message, final ProActivityTask confirm, final byte ignored) {
        super(owner);
        this.mode = 1;
        this.message = message == null ? "" : message;
        setTag("pro.success");
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
        okButton = createButton(2131690639, new ActionRunnable(25, this, confirm), "pro.success.ok");
    }

    @Override
    public final float measureHeight(final float width) {
        // Fixed heights per mode; unlike onLayout, the error height here does not depend on the
        // message length.
        switch (mode) {
            case 0:
                return 220.0f;
            default:
                return 230.0f;
        }
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        switch (mode) {
            case 0: {
                final Paint current = fillPaint;
                // Translucent black scrim (alpha 166 of 255) covers the whole view behind the
                // panel.
                current.setColor(Color.argb(166, 0, 0, 0));
                canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), current);
                final RectF surface = panelRect;
                drawRoundedPanel(28.0f, Color.rgb(30, 30, 30), canvas, surface);
                final String title = getStringById(2131690663);
                final float titleX = insetFromEnd(surface, 20.0f);
                final float titleY = surface.top + dpToPx(39.0f);
                final float titleWidth = surface.width() - dpToPx(40.0f);
                drawFittedText(canvas, title, titleX, titleY, 19.0f, 12.0f, titleWidth, -1, getTextAlign(), true);
                final float messageX = surface.left + dpToPx(20.0f);
                final float messageY = surface.top + dpToPx(55.0f);
                final float messageWidth = surface.width() - dpToPx(40.0f);
                // Wrapped at text size 15 with a line height of 21, the same values onLayout uses
                // to size the panel; change both together.
                drawText(canvas, message, messageX, messageY, messageWidth, 15.0f, Color.argb(184, 255, 255, 255), 21.0f);
                final View target = okButton;
                final RectF bounds = getViewBounds(target);
                // The button face is lightened from gray 47 to 57 while pressed, giving press
                // feedback.
                final int value = target.isPressed() ? 57 : 47;
                drawRoundedPanel(26.0f, Color.rgb(value, value, value), canvas, bounds);
                final String okText = getStringById(2131690639);
                drawText(bounds.centerX(), centerTextY(bounds, 16.0f), 16.0f, -1, canvas, Paint.Align.CENTER, okText, true);
                return;
            }

            default: {
                final Paint paint = this.fillPaint;
                paint.setColor(Color.argb(166, 0, 0, 0));
                canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
                final RectF panelRect = this.panelRect;
                drawRoundedPanel(28.0f, Color.rgb(30, 30, 30), canvas, panelRect);
                final float iconX = panelRect.left + dpToPx(28.0f);
                final float iconY = panelRect.top + dpToPx(39.0f);
                // Green check mark centred 28dp in from the panel's left edge, beside the title
                // that starts at 48dp.
                drawText(iconX, iconY, 20.0f, Color.rgb(52, 199, 89), canvas, Paint.Align.CENTER, "✓", true);
                final String title = getStringById(2131690655);
                final float titleX = panelRect.left + dpToPx(48.0f);
                final float titleY = panelRect.top + dpToPx(40.0f);
                // Title width leaves 48dp on the left and 20dp on the right, hence the 68dp
                // subtraction.
                final float titleWidth = panelRect.width() - dpToPx(68.0f);
                drawFittedText(canvas, title, titleX, titleY, 19.0f, 12.0f, titleWidth, -1, Paint.Align.LEFT, true);
                final float messageX = panelRect.left + dpToPx(20.0f);
                final float messageY = panelRect.top + dpToPx(61.0f);
                final float messageWidth = panelRect.width() - dpToPx(40.0f);
                drawText(canvas, message, messageX, messageY, messageWidth, 15.0f, Color.argb(220, 255, 255, 255), 22.0f);
                final View target = okButton;
                final RectF bounds = getViewBounds(target);
                final int value = target.isPressed() ? 57 : 47;
                drawRoundedPanel(26.0f, Color.rgb(value, value, value), canvas, bounds);
                final String okText = getStringById(2131690639);
                drawText(bounds.centerX(), centerTextY(bounds, 16.0f), 16.0f, -1, canvas, Paint.Align.CENTER, okText, true);
                return;
            }
        }
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        switch (mode) {
            case 0: {
                // Panel is the view width minus 20dp margins on each side, capped at 353dp; e.g. a
                // 400dp-wide view gives min(360, 353) = 353dp.
                final float panelWidth = Math.min(getWidth() - dpToPx(40.0f), dpToPx(353.0f));
                final float textWidth = panelWidth - dpToPx(40.0f);
                final int lines = measureLineCount(message, textWidth, 15.0f);
                // Height in dp is 135 plus 21 per wrapped line, never below 194; e.g. 2 lines give
                // 177, raised to 194, while 4 lines give 219.
                final int content = Math.max(194, 135 + lines * 21);
                final float panelHeight = dpToPx((float) content);
                final RectF surface = panelRect;
                // Centred both ways by placing the panel half its size on either side of the
                // view's midpoint.
                surface.set(
                        (getWidth() - panelWidth) / 2.0f,
                        (getHeight() - panelHeight) / 2.0f,
                        (getWidth() + panelWidth) / 2.0f,
                        (getHeight() + panelHeight) / 2.0f);
                final float buttonLeft = surface.left + dpToPx(14.0f);
                // The button sits 14dp inside the panel's sides and bottom and is 52dp tall (66
                // minus 14), matching the 52dp limit measured in onMeasure.
                final float buttonTop = surface.bottom - dpToPx(66.0f);
                final float buttonRight = surface.right - dpToPx(14.0f);
                final float buttonBottom = surface.bottom - dpToPx(14.0f);
                final RectF bounds = new RectF(buttonLeft, buttonTop, buttonRight, buttonBottom);
                setActionBounds(okButton, bounds);
                super.onLayout(changed, left, top, right, bottom);
                return;
            }

            default: {
                final float panelWidth = Math.min(getWidth() - dpToPx(40.0f), dpToPx(353.0f));
                // Success panel has a fixed 204dp height regardless of message length.
                final float panelHeight = dpToPx(204.0f);
                final RectF surface = panelRect;
                surface.set(
                        (getWidth() - panelWidth) / 2.0f,
                        (getHeight() - panelHeight) / 2.0f,
                        (getWidth() + panelWidth) / 2.0f,
                        (getHeight() + panelHeight) / 2.0f);
                final float buttonLeft = surface.left + dpToPx(14.0f);
                final float buttonTop = surface.bottom - dpToPx(66.0f);
                final float buttonRight = surface.right - dpToPx(14.0f);
                final float buttonBottom = surface.bottom - dpToPx(14.0f);
                final RectF bounds = new RectF(buttonLeft, buttonTop, buttonRight, buttonBottom);
                setActionBounds(okButton, bounds);
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
        }
    }

    @Override
    public final void onMeasure(final int widthSpec, final int heightSpec) {
        switch (mode) {
            case 0: {
                // The view fills the full size offered by both specs, whatever their mode.
                setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
                // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the button may be at most 280dp by
                // 52dp.
                final int buttonWidth = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(280.0f)), Integer.MIN_VALUE);
                final int buttonHeight = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(52.0f)), Integer.MIN_VALUE);
                okButton.measure(buttonWidth, buttonHeight);
                return;
            }

            default: {
                setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
                final int buttonWidth = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(280.0f)), Integer.MIN_VALUE);
                final int buttonHeight = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(52.0f)), Integer.MIN_VALUE);
                okButton.measure(buttonWidth, buttonHeight);

            }
        }
    }
}
