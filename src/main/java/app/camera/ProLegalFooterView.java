/*
 * Header bar, always 56 dp tall, for ProActivity legal pages. onDraw paints a centered title from
 * titleResId and a blue Done label centered on the Done button, then a faint 1 dp line along the
 * bottom edge. onMeasure gives the Done button an exact size, and onLayout sets bounds that match
 * it before the base layout runs.
 */
package app.camera;

import com.mm.camera.R;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mm.camera.ProActivity;

public final class ProLegalFooterView extends ActionSceneView {
    public final int titleResId;
    public final PressableView doneButton;

    public ProLegalFooterView(ProActivity activity, int titleResId, ProActivityTask listener) {
        super(activity);
        this.titleResId = titleResId;
        doneButton = addActionButton("pro.legal.done", activity.getString(R.string.done), listener);
        doneButton.setSoundEffectsEnabled(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String title = getContext().getString(titleResId);
        // The title's width limit is the view width minus 190 dp, which keeps it clear of the Done
        // area on the right.
        drawFittedText(canvas, title, getWidth() / 2f, dpToPx(32f + 2f), 17f, 11f,
                getWidth() - dpToPx(190), Color.WHITE, Paint.Align.CENTER, true);
        String done = getContext().getString(R.string.done);
        drawFittedText(canvas, done, (doneButton.getLeft() + doneButton.getRight()) / 2f,
                dpToPx(32f + 2f), 16f, 10f, dpToPx(76), 0xFF0A84FF, Paint.Align.CENTER, false);
        fillPaint.setColor(Color.argb(20, 255, 255, 255));
        canvas.drawRect(0, getHeight() - dpToPx(1), getWidth(), getHeight(), fillPaint);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bounds run from width-96 to width-12 dp and from 6 to 50 dp, which is 84 by 44 dp.
        // That is the exact size onMeasure gives the button.
        setActionBounds(doneButton, new RectF(getWidth() - dpToPx(96), dpToPx(6),
                getWidth() - dpToPx(12), dpToPx(50)));
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec size, while the height is always 56 dp whatever the
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.round(dpToPx(56)));
        doneButton.measure(
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(84)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(44)), MeasureSpec.EXACTLY));
    }
}
