/*
 * Full-screen container that paints a dark backdrop and, when a preview exists, draws it inside a
 * white frame with the export's aspect ratio. It hosts one OutputSettingsView child; onMeasure and
 * onLayout give that child the full size, and onDraw paints beneath it. clearPreview, showHint and
 * showMessage forward state to the child's busy overlay, message view and auto-hide action. The
 * preview bitmap is recycled by clearPreview.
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

import app.camera.MergeRange;

public final class OutputPreviewView extends ViewGroup {
    public static final int BACKGROUND_COLOR = Color.rgb(12, 11, 13);
    public EditorEventAdapter callback;
    public Bitmap preview;
    public ExportOptions sourceInfo;
    /**
     * Flags 3 turn on anti-aliasing and bitmap filtering, so the scaled preview is smoothed.
     */
    public final Paint paint = new Paint(3);
    public final OutputSettingsView workspace;

    public final int dpToPx(float f) {
        return Math.round(f * this.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        // With no preview, or a recycled one, only the backdrop is drawn.
        if (this.preview == null || this.preview.isRecycled()) {
            return;
        }
        // The area available for the frame is inset 18dp on the left and right, 78dp at the top
        // and 146dp at the bottom.
        float f = (float)this.dpToPx(18.0f);
        float f2 = (float)this.dpToPx(78.0f);
        float f3 = (float)(this.getWidth() - this.dpToPx(18.0f));
        float f4 = (float)(this.getHeight() - this.dpToPx(160.0f - 14.0f));
        RectF rectF = new RectF(f, f2, f3, f4);
        // The frame shape comes from the export dimensions in sourceInfo when they are set,
        // otherwise from the preview bitmap's own size.
        double d = this.sourceInfo == null ? (double)this.preview.getWidth() : (double)this.sourceInfo.width;
        double d2 = this.sourceInfo == null ? (double)this.preview.getHeight() : (double)this.sourceInfo.height;
        // Uniform fit scale. For example, a 1000x600 area and a 4000x3000 export give min(0.25,
        // 0.2) = 0.2, so the frame is 800x600, centred horizontally with 100 units spare on each
        // side.
        float f5 = (float)Math.min((double)rectF.width() / d, (double)rectF.height() / d2);
        float f6 = rectF.centerX() - (float)d * f5 * 0.5f;
        float f7 = rectF.centerY() - (float)d2 * f5 * 0.5f;
        float f8 = rectF.centerX() + (float)d * f5 * 0.5f;
        float f9 = rectF.centerY() + (float)d2 * f5 * 0.5f;
        RectF rectF2 = new RectF(f6, f7, f8, f9);
        // The code uses aspectFill's result as an x offset (upper), a y offset (ratio) and a scale
        // (lower) for the bitmap. The scaled bitmap rectangle may extend past the frame.
        MergeRange edgeRatio = ExportPresets.aspectFill(this.preview.getWidth(), this.preview.getHeight(), rectF2.width(), rectF2.height());
        RectF rectF3 = new RectF(rectF2.left + (float)edgeRatio.upper, rectF2.top + (float)edgeRatio.ratio, (float)this.preview.getWidth() * (float)edgeRatio.lower + (rectF2.left + (float)edgeRatio.upper), (float)this.preview.getHeight() * (float)edgeRatio.lower + (rectF2.top + (float)edgeRatio.ratio));
        this.paint.setColor(-1);
        canvas.drawRect(rectF2, this.paint);
        int n = canvas.save();
        // Clipping to the frame crops any overflow of the filled bitmap. restoreToCount then
        // removes the clip before anything else draws.
        canvas.clipRect(rectF2);
        canvas.drawBitmap(this.preview, null, rectF3, this.paint);
        canvas.restoreToCount(n);
    }

    @Override
    public final void onLayout(boolean bl, int n, int n2, int n3, int n4) {
        // The single child always covers the whole view, at local coordinates starting from 0,0.
        this.workspace.layout(0, 0, n3 - n, n4 - n2);
    }

    @Override
    public final void onMeasure(int n, int n2) {
        int n3 = View.MeasureSpec.getSize(n);
        int n4 = View.MeasureSpec.getSize(n2);
        this.setMeasuredDimension(n3, n4);
        // 0x40000000 is MeasureSpec.EXACTLY, so the child is measured at exactly this view's size
        // whatever the incoming spec mode.
        int n5 = View.MeasureSpec.makeMeasureSpec(n3, 0x40000000);
        int n6 = View.MeasureSpec.makeMeasureSpec(n4, 0x40000000);
        this.workspace.measure(n5, n6);
    }

    public OutputPreviewView(Activity activity, int n) {
        super(activity);
        // ViewGroups skip onDraw by default, and the backdrop and preview are painted in onDraw.
        this.setWillNotDraw(false);
        this.setBackgroundColor(BACKGROUND_COLOR);
        this.workspace = new OutputSettingsView(activity, n, new EditorEventAdapter(14, this));
        this.addView(this.workspace);
        this.setContentDescription(activity.getString(2131689951));
        this.setTag("imageStudio.outputWorkspace");
    }

    public final void clearPreview() {
        // Cancels the panel animation and the pending auto-hide before releasing the bitmap. The
        // field is nulled so onDraw stops drawing it.
        this.workspace.settingsPanel.animate().cancel();
        this.workspace.removeCallbacks(this.workspace.hideAction);
        if (this.preview != null && !this.preview.isRecycled()) {
            this.preview.recycle();
        }
        this.preview = null;
    }

    /**
     * Toggles the child's busy overlay and text, with null text shown as empty. Controls and focus
     * are then refreshed to match the busy state.
     */
    public final void showHint(String string, boolean bl) {
        OutputSettingsView outputSettingsView = this.workspace;
        outputSettingsView.busy = bl;
        outputSettingsView.busyText.setText(string == null ? "" : string);
        outputSettingsView.busyOverlay.setVisibility(bl ? View.VISIBLE : View.GONE);
        outputSettingsView.updateControls();
        outputSettingsView.requestInitialFocus();
    }

    public final void showMessage(String string) {
        OutputSettingsView outputSettingsView = this.workspace;
        // The earlier hide action is removed first, so each message stays visible for the full
        // 3500 ms after the latest call.
        PanelRunnable panelRunnable = outputSettingsView.hideAction;
        outputSettingsView.removeCallbacks(panelRunnable);
        TextView textView = outputSettingsView.messageView;
        textView.setText(string == null ? "" : string);
        textView.setVisibility(View.VISIBLE);
        outputSettingsView.announceForAccessibility(string);
        outputSettingsView.postDelayed(panelRunnable, 3500L);
    }
}
