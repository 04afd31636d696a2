/*
 * Draws and lays out a fixed-height top bar with a round back-or-close button at the left, a
 * centered title and a faint bottom divider. The constructor chooses between a close icon and an
 * arrow by showClose, registers the button through addActionButton and routes its touches to a
 * TouchDispatcher. onMeasure sizes the bar and button, onLayout places the button in the square
 * that onDraw paints around, and onDraw reads the pressed state on each pass.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import app.input.TouchDispatcher;

public final class ToolbarView extends ActionSceneView {
    public final Bitmap closeIcon;
    public final boolean showClose;
    public final int titleRes;
    public final PressableView backButton;
    public final Path backArrowPath = new Path();

    public ToolbarView(android.content.Context appController, int titleRes, Runnable runnable, boolean showClose, String actionTag) {
        super(appController);
        this.titleRes = titleRes;
        this.showClose = showClose;
        Bitmap bitmap = null;
        // The icon is loaded only when showClose is set; otherwise it stays null and onDraw draws
        // the arrow.
        if (showClose) {
            bitmap = this.layoutHelper.load("UIAssets/ImageStudioToolbox/Common/toolbox_close.png");
        }
        this.closeIcon = bitmap;
        setTag("settings.topBar");
        this.backButton = addActionButton(actionTag, appController.getString(showClose ? 2131689684 : 2131690760), runnable);
        this.backButton.setSoundEffectsEnabled(false);
        this.backButton.setOnTouchListener(new TouchDispatcher(6, this));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.fillPaint.setStyle(Paint.Style.FILL);
        boolean isPressed = this.backButton.isPressed();
        // Pressing lifts the button fill from gray 26 to 39.
        int shade = 26;
        Paint paint = this.fillPaint;
        if (isPressed) {
            shade = 39;
        }
        paint.setColor(Color.rgb(shade, shade, shade));
        // onLayout's button bounds span 20 to 64 by 6 to 50 before dpToPx, so center (42, 28) and
        // radius 22 fill that square; the 21.5 ring with a 1-wide stroke keeps its outer edge at
        // 22.
        canvas.drawCircle(dpToPx(42.0f), dpToPx(28.0f), dpToPx(22.0f), this.fillPaint);
        this.fillPaint.setStyle(Paint.Style.STROKE);
        this.fillPaint.setStrokeWidth(dpToPx(1.0f));
        this.fillPaint.setColor(Color.argb(28, 255, 255, 255));
        canvas.drawCircle(dpToPx(42.0f), dpToPx(28.0f), dpToPx(21.5f), this.fillPaint);
        // fillPaint is shared across steps, so style, width and color are set again before each
        // use; the arrow path is rebuilt every draw.
        Path path = this.backArrowPath;
        path.reset();
        path.moveTo(dpToPx(44.0f), dpToPx(21.0f));
        path.lineTo(dpToPx(37.0f), dpToPx(28.0f));
        path.lineTo(dpToPx(44.0f), dpToPx(35.0f));
        this.fillPaint.setStrokeWidth(dpToPx(2.0f));
        this.fillPaint.setStrokeCap(Paint.Cap.ROUND);
        this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
        this.fillPaint.setColor(-1);
        Bitmap bitmap;
        // Falls back to the arrow when the icon failed to load, even with showClose set; the
        // 18-wide icon rectangle is centered on the same (42, 28).
        if (!this.showClose || (bitmap = this.closeIcon) == null) {
            canvas.drawPath(this.backArrowPath, this.fillPaint);
        } else {
            this.fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawBitmap(bitmap, null, new RectF(dpToPx(33.0f), dpToPx(19.0f), dpToPx(51.0f), dpToPx(37.0f)), this.fillPaint);
        }
        this.fillPaint.setStyle(Paint.Style.FILL);
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(dpToPx(17.0f));
        textPaint.setColor(-1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
        canvas.drawText(getContext().getString(this.titleRes), ((float) getWidth()) / 2.0f, dpToPx(34.333332f), textPaint);
        this.fillPaint.setColor(Color.argb(20, 255, 255, 255));
        canvas.drawRect(0.0f, (float) getHeight() - dpToPx(1.0f), (float) getWidth(), (float) getHeight(), this.fillPaint);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float buttonLeft = dpToPx(20.0f);
        float buttonTop = dpToPx(6.0f);
        float buttonSize = dpToPx(44.0f);
        setActionBounds(this.backButton, new RectF(buttonLeft, buttonTop, buttonLeft + buttonSize, buttonSize + buttonTop));
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec while height is always 56 through dpToPx, whatever the
        // height spec says.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), Math.round(dpToPx(56.0f)));
        int buttonSize = Math.round(dpToPx(44.0f));
        int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(buttonSize, 1073741824);
        int buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(buttonSize, 1073741824);
        // The button gets the same 44 square that onLayout gives its bounds.
        this.backButton.measure(buttonWidthSpec, buttonHeightSpec);
    }
}
