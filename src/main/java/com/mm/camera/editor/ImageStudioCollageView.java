/*
 * A ViewGroup that holds a collage canvas inset from its edges and a full-size toolbar layered
 * above it. bindState passes the shared cached and pending item lists and the project state to
 * both children. setLoading locks the toolbar and disables the canvas while work runs.
 * showTemporaryMessage shows text and restarts the toolbar's delayed updater task. reset dismisses
 * the dialog, cancels that task and drops all content, recycling cached bitmaps only when
 * ownsCache is set.
 */
package com.mm.camera.editor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.camera.ViewTaskRunnable;

import app.editor.EditorEventAdapter;

public final class ImageStudioCollageView extends ViewGroup {
    public static final int BACKGROUND_COLOR = Color.rgb(12, 11, 13);

    /**
     * When false, reset drops the cached list without recycling its bitmaps.
     */
    public final boolean ownsCache;
    public final CollageOverlayView canvasView;
    public final CollageEditorView2 toolbarView;

    public ImageStudioCollageProject.State state;
    public List pendingItems = new ArrayList<>();
    public ArrayList cachedItems = new ArrayList<>();
    public CollageChangeListener callbacks;
    public boolean loading;
    public Dialog dialog;

    public ImageStudioCollageView(Activity activity, boolean ownsCache) {
        super(activity);
        this.ownsCache = ownsCache;
        setWillNotDraw(true);
        setBackgroundColor(BACKGROUND_COLOR);
        canvasView = new CollageOverlayView(activity);
        canvasView.listener = new EditorCallbackHolder(this);
        addView(canvasView);
        // Added after the canvas, so the toolbar is drawn above it.
        toolbarView = new CollageEditorView2(activity, new EditorEventAdapter(12, this));
        addView(toolbarView);
    }

    public final void reset() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        // Removing the posted task first keeps it from firing after the content is cleared.
        toolbarView.removeCallbacks(toolbarView.updater);
        canvasView.recycleBackground();
        // New lists are assigned rather than clearing the old ones, so any list already handed to
        // another object keeps its contents.
        canvasView.posterTexts = new ArrayList<>();
        canvasView.images = new ArrayList<>();
        canvasView.state = null;
        // Recycling happens before cachedItems is replaced, while the old list is still reachable.
        if (ownsCache) CollageRenderer.recycleBitmaps(cachedItems);
        cachedItems = new ArrayList<>();
        pendingItems = new ArrayList<>();
    }

    public final void setLoading(String message, boolean isLoading) {
        // The canvas and toolbar are locked together, and a null message shows as empty text.
        loading = isLoading;
        canvasView.setEnabled(!isLoading);
        toolbarView.locked = isLoading;
        toolbarView.busyText.setText(message == null ? "" : message);
        toolbarView.busyOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        toolbarView.refreshState();
    }

    public final void bindState(ImageStudioCollageProject.State state, boolean canUndo, boolean canRedo) {
        // The canvas's current background is recycled before the new state is bound.
        canvasView.recycleBackground();
        this.state = state;
        canvasView.setContent(cachedItems, pendingItems, state);
        toolbarView.state = this.state;
        // The toolbar gets its own copy of the pending items, and a null list becomes an empty
        // one.
        toolbarView.sources = pendingItems == null ? new ArrayList<>() : new ArrayList<>(pendingItems);
        // pendingRefresh is true only while the sliders are being set from the state, and is
        // cleared right after.
        toolbarView.pendingRefresh = true;
        // A margin of 0.08 gives progress 500, and a spacing of 0.045 also gives 500; the values
        // 0.16 and 0.09 each map to 1000.
        if (toolbarView.state != null) {
            // Slider progress is the value as thousandths of its maximum.
            toolbarView.marginSeekBar.setProgress((int) Math.round(toolbarView.state.outerMargin / 0.16 * 1000.0));
            toolbarView.spacingSeekBar.setProgress((int) Math.round(toolbarView.state.spacing / 0.09 * 1000.0));
        }
        toolbarView.pendingRefresh = false;
        // While the toolbar is locked both buttons stay disabled, whatever the undo history holds.
        toolbarView.undoButton.setEnabled(!toolbarView.locked && canUndo);
        toolbarView.redoButton.setEnabled(!toolbarView.locked && canRedo);
        toolbarView.updateTemplates();
        toolbarView.refreshState();
    }

    public final void showTemporaryMessage(String message) {
        final ViewTaskRunnable hideTask = toolbarView.updater;
        // Removing the task before posting it again restarts the full 3600 ms delay for every new
        // message.
        toolbarView.removeCallbacks(hideTask);
        final TextView messageView = toolbarView.messageView;
        messageView.setText(message == null ? "" : message);
        messageView.setVisibility(View.VISIBLE);
        toolbarView.announceForAccessibility(message);
        toolbarView.postDelayed(hideTask, 3600L);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // The canvas is inset 12 dp on each side, 68 dp from the top and 262 dp from the bottom,
        // while the toolbar fills the view. At density 2 on a 1080 by 2000 view, the canvas spans
        // (24, 136) to (1056, 1476).
        final int edge = dpToPx(12);
        final int top2 = dpToPx(68);
        final int right2 = width - dpToPx(12);
        final int bottom2 = height - dpToPx(262);
        canvasView.layout(edge, top2, right2, bottom2);
        toolbarView.layout(0, 0, width, height);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The 24 dp and 330 dp reductions match the layout insets (12 + 12 and 68 + 262), and
        // Math.max keeps both sizes at least 1 on very small screens.
        canvasView.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(1, width - dpToPx(24)), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(1, height - dpToPx(330)), View.MeasureSpec.EXACTLY));
        toolbarView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a width change re-arms the template strip's pending layout.
        if (width != oldWidth) {
            final ImageStudioStripView templateStrip = toolbarView.templateStrip;
            templateStrip.layoutPending = true;
            templateStrip.invalidateLayout();
        }
    }

    public final int dpToPx(float value) {
        // Rounds to the nearest pixel; for example, 12 dp at density 2.75 gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the first poster text with a matching id, storing a copy so the state does not
     * share the caller's object. When no id matches, the list is left unchanged.
     */
    public static void replacePosterText(ImageStudioCollageView view, ImageStudioCollageProject.PosterText replacement) {
        for (int i = 0; i < view.state.posterTexts.size(); i++) {
            if (view.state.posterTexts.get(i).id.equals(replacement.id)) {
                view.state.posterTexts.set(i, replacement.copy());
                return;
            }
        }
    }

}
