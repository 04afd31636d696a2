/*
 * Shows the image being cut out, fitted and centred in a workspace band that runs from 72dp below
 * the top edge to 338dp above the bottom edge, with 16dp side margins. A full-size control panel
 * and a 44dp loading spinner are the only children. The spinner is centred in the same band.
 * Status text is routed into the control panel: showMessage sets a persistent busy overlay, and
 * flashMessage shows a transient message that hides itself.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class CutoutView extends ViewGroup {
    public static final int backgroundColor
            = Color.rgb(14, 13, 16);

    /**
     * Measured and laid out to fill the whole view, so it draws over the image wherever its own
     * content is opaque.
     */
    public final EditorPage controlPanel;
    public final LoadingSpinnerView spinner;
    /**
     * Not assigned anywhere in this class.
     */
    public EditorCallback2 callback;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * imageBounds is only recomputed in onLayout, so after this field changes, a layout pass is
     * needed before onDraw uses the new size.
     */
    public Bitmap image;
    public final RectF imageBounds = new RectF();

    public CutoutView(Activity activity) {
        super(activity);
        // ViewGroups skip onDraw by default; without this call, the image would never be drawn.
        setWillNotDraw(false);
        setBackgroundColor(backgroundColor);
        // Added before the spinner, so the spinner is drawn on top of the panel.
        controlPanel = new EditorPage(activity, new EditorEventAdapter(13, this));
        addView(controlPanel);
        spinner = new LoadingSpinnerView(activity);
        addView(spinner);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever size the parent offers is accepted as is, whatever the mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        controlPanel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        spinner.measure(MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        controlPanel.layout(0, 0, width, height);
        // Fit the image into the area between the top and bottom controls.
        final RectF target = new RectF(dp(16),
                dp(72),
                width - dp(16),
                height - dp(338));
        // A missing image, or a screen too short to leave a positive band, leaves the bounds
        // empty, so onDraw skips the bitmap.
        if (image == null || target.width() <= 0 || target.height() <= 0) {
            imageBounds.setEmpty();
        } else {
            // The smaller of the two ratios keeps the aspect ratio. Example: an 800x600 image in a
            // 400x600 band gives min(0.5, 1.0) = 0.5, so it is drawn at 400x300, centred
            // vertically.
            final float scale = Math.min(target.width() / image.getWidth(),
                    target.height() / image.getHeight());
            final float drawWidth = image.getWidth() * scale;
            final float drawHeight = image.getHeight() * scale;
            imageBounds.set(target.centerX() - drawWidth / 2,
                    target.centerY() - drawHeight / 2,
                    target.centerX() + drawWidth / 2,
                    target.centerY() + drawHeight / 2);
        }
        // This is the vertical midpoint of the same band used for the image, so the spinner sits
        // over the image centre.
        final int workspaceCenterY = (dp(72)
                + height - dp(338)) / 2;
        final int spinnerCenterX = width / 2;
        spinner.layout(spinnerCenterX - dp(22), workspaceCenterY - dp(22),
                spinnerCenterX + dp(22), workspaceCenterY + dp(22));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        if (image != null && !imageBounds.isEmpty()) {
            // A null source rectangle draws the whole bitmap, scaled into imageBounds.
            canvas.drawBitmap(image, null, imageBounds, paint);
        }
    }

    public void setPreview(BackgroundConfig state, boolean resultFresh, boolean canEdit) {
        controlPanel.setState(state, resultFresh, canEdit);
    }

    public void showMessage(String message, boolean persistent) {
        // Only the persistent form hides the spinner; a non-persistent call leaves the spinner as
        // it is, and it hides the overlay and unlocks the panel.
        if (persistent) {
            spinner.hideSpinner();
        }
        controlPanel.locked = persistent;
        controlPanel.busyText.setText(message == null ? "" : message);
        controlPanel.busyOverlay.setVisibility(persistent ? View.VISIBLE : View.GONE);
        controlPanel.refresh();
    }

    public void flashMessage(String message) {
        final GradientController hideTask = controlPanel.messageTask;
        // Cancelling the pending hide first means each call restarts the full 2.5 second timer.
        controlPanel.removeCallbacks(hideTask);
        final TextView toast = controlPanel.messageView;
        toast.setText(message == null ? "" : message);
        toast.setVisibility(View.VISIBLE);
        controlPanel.announceForAccessibility(message);
        controlPanel.postDelayed(hideTask, 2500);
    }

    public int dp(float value) {
        // Rounds to the nearest pixel; at density 2.75, for example, 44dp becomes 121.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
