/*
 * Shows a modal confirmation over the screen: it dims the whole view and draws a centred dark
 * panel with a title, a wrapped message and two side-by-side buttons, cancel and delete. The
 * constructor builds both buttons through createButton, one with an action wrapping the given
 * callback and one wrapping the settings task. onLayout computes the panel rectangle into bounds
 * and places the buttons in its lower strip, and onDraw reads bounds and the buttons' view bounds,
 * so layout must run before drawing. runOnce is the guard that lets only the first button action
 * through.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

public final class ConfirmationOverlay extends CameraControlView {
    public final String title;
    public final String message;
    public final ActionRunnable callback;
    public final RectF bounds = new RectF();
    public final PressableView cancelButton;
    public final PressableView deleteButton;
    /**
     * runOnce sets this and does not clear it, so after one action has run, every later runOnce
     * call on this overlay returns without doing anything.
     */
    public boolean busy;

    public ConfirmationOverlay(SettingsActivity settingsActivity, String title, String message, SettingsTask settingsTask, ActionRunnable runnable) {
        super(settingsActivity);
        this.title = title;
        this.message = message;
        this.callback = runnable;
        setTag("settings.confirmation");
        // A colour of 0 is fully transparent; the dimming is painted in onDraw instead.
        setBackgroundColor(0);
        // A clickable view consumes touch events, so taps on the dimmed area outside the panel do
        // not reach views underneath.
        setClickable(true);
        setFocusable(true);
        // Each action is built with this overlay as well as its target. The cancel action wraps
        // the callback passed in, and the delete action wraps settingsTask.
        this.cancelButton = createButton(R.string.cancel, new ActionRunnable(7, this, runnable), "settings.confirmation.cancel");
        this.deleteButton = createButton(R.string.delete_action, new ActionRunnable(8, this, settingsTask), "settings.confirmation.delete");
    }

    // Runs the action at most once and disables both buttons.
    public final void runOnce(Runnable runnable) {
        if (this.busy) {
            return;
        }
        // The flag is set before the runnable runs, so a second call made from inside the runnable
        // also returns early.
        this.busy = true;
        this.cancelButton.setEnabled(false);
        this.deleteButton.setEnabled(false);
        runnable.run();
    }

    @Override
    public final float measureHeight(float f) {
        // The height is fixed and does not depend on the width argument.
        return 260.0f;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        // The panel is 353 dp wide but never wider than the view minus 40 dp. With dpToPx
        // returning its argument, a 360-wide view gives a cap of 320, so the panel is 320.
        float f = width - dpToPx(40.0f);
        float f2 = (float) 353;
        float panelWidth = dpToPx(f2);
        if (panelWidth > f) {
            panelWidth = f;
        }
        float f3 = (float) 220;
        float panelHeight = dpToPx(f3);
        // The panel is centred on both axes. With width 360 and a 320 panel, left is (360-320)/2 =
        // 20 and right is (320+360)/2 = 340.
        this.bounds.set((getWidth() - panelWidth) / 2.0f, (getHeight() - panelHeight) / 2.0f, (panelWidth + getWidth()) / 2.0f, (panelHeight + getHeight()) / 2.0f);
        float midX = this.bounds.centerX();
        // Both buttons sit 14 dp in from the panel sides and bottom and are 52 dp tall (66 minus
        // 14). They are split at the panel centre with a 5 dp gap on each side, so the 52 dp
        // matches the height cap in onMeasure.
        RectF cancelRect = new RectF(this.bounds.left + dpToPx(14.0f), (this.bounds.bottom - dpToPx((float) 66)), midX - dpToPx(5.0f), this.bounds.bottom - dpToPx(14.0f));
        setActionBounds(this.cancelButton, cancelRect);
        RectF deleteRect = new RectF(midX + dpToPx(5.0f), this.bounds.bottom - dpToPx((float) 66), this.bounds.right - dpToPx(14.0f), this.bounds.bottom - dpToPx(14.0f));
        setActionBounds(this.deleteButton, deleteRect);
        // The base layout runs only after both buttons have been given their bounds.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // The overlay takes the full size offered by the spec, whatever the mode, so it covers the
        // whole parent area.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        int buttonWidth = Math.round(dpToPx((float) 140));
        int buttonHeight = Math.round(dpToPx((float) 52));
        // AT_MOST caps each button at 140 by 52 dp while letting it measure smaller.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.AT_MOST);
        this.cancelButton.measure(widthMeasureSpec, heightMeasureSpec);
        this.deleteButton.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Paint p = this.fillPaint;
        // Black at alpha 166 of 255 darkens everything behind the panel.
        p.setColor(Color.argb(166, 0, 0, 0));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), p);
        drawRoundedPanel(28.0f, Color.rgb(30, 30, 30), canvas, this.bounds);
        drawText(this.bounds.left + dpToPx((float) 20), this.bounds.top + dpToPx((float) 39), 19.0f, -1, canvas, Paint.Align.LEFT, this.title, true);
        float textX = this.bounds.left + dpToPx((float) 20);
        float textTopOffset = this.bounds.top + dpToPx((float) 55);
        float textWidth = this.bounds.width() - dpToPx((float) 40);
        // The message starts 55 dp below the panel top and is confined to the panel width less 20
        // dp on each side.
        drawText(canvas, this.message, textX, textTopOffset, textWidth, 15.0f, Color.argb(184, 255, 255, 255), 21.0f);
        RectF cancelBounds = getViewBounds(this.cancelButton);
        RectF deleteBounds = getViewBounds(this.deleteButton);
        // A pressed cancel button lightens from gray 47 to 57. A pressed delete button switches
        // from ALERT_COLOR to a fixed darker red.
        int cancelGray = this.cancelButton.isPressed() ? 57 : 47;
        drawRoundedPanel(26.0f, Color.rgb(cancelGray, cancelGray, cancelGray), canvas, cancelBounds);
        int deleteFill = this.deleteButton.isPressed() ? Color.rgb(192, 54, 45) : ActionSceneView.ALERT_COLOR;
        drawRoundedPanel(26.0f, deleteFill, canvas, deleteBounds);
        // Button labels come from string resources here and not from the title or message fields.
        String cancelText = getStringById(R.string.cancel);
        drawText(cancelBounds.centerX(), centerTextY(cancelBounds, 16.0f), 16.0f, -1, canvas, Paint.Align.CENTER, cancelText, true);
        String deleteText = getStringById(R.string.delete_action);
        drawText(deleteBounds.centerX(), centerTextY(deleteBounds, 16.0f), 16.0f, -1, canvas, Paint.Align.CENTER, deleteText, true);
    }
}
