/*
 * Runs a full-screen editor that redacts parts of a photo with rectangle or brush masks and shows
 * the result over the image. Callers hand over a list of regions with loadState, which selects
 * one, renders one effect crop per region and updates the toolbar. Touches are turned into
 * image-relative coordinates and applied to the selected mask through setCurrentRegion.
 * setCurrentRegion rewrites the region list, rebuilds crops when softness changes and redraws.
 * Finished edits go to the listener, which is expected to push new state back through loadState.
 * The fields regions, currentRegion and cachedCrops must stay aligned, and onDraw draws nothing
 * over the background while the crops do not match the regions.
 */
package app.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.camera.ViewTaskRunnable;

public final class PrivacyWorkspace extends ViewGroup {
    /**
     * Dark fill used both as the view background and as the first thing drawn in onDraw.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(12, 11, 13);
    
    /**
     * Fills the whole view and holds the controls, the busy overlay and the message text; its
     * panelHeight also sets how much room the image gets in onLayout.
     */
    public final PrivacyStudioPanel toolbar;
    public final LoadingSpinnerView progressSpinner;
    public EditorCallbacks listener;
    
    public Bitmap sourceBitmap;
    public Bitmap previewBitmap;
    /**
     * When false, releaseBitmaps drops the source reference without recycling it, because another
     * owner still holds it.
     */
    public final boolean ownsSourceBitmap;
    
    /**
     * Holds one rendered crop per entry of regions, in the same order; onDraw matches them by
     * index and skips all overlays when the sizes differ.
     */
    public final ArrayList cachedCrops = new ArrayList<>();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final RectF imageBounds = new RectF();
    
    /**
     * Holds Region2 entries; setCurrentRegion replaces the whole list rather than changing it in
     * place, so copies already handed to the listener keep their old contents.
     */
    public ArrayList regions = new ArrayList<>();
    public String selectedRegionId;
    /**
     * Mirrors the regionShape of the entry whose id equals selectedRegionId; every edit goes
     * through this value first.
     */
    public PrivacyMask currentRegion;
    /**
     * Snapshot of the mask when a gesture started, used to restore it on cancel and to tell
     * whether the gesture changed anything.
     */
    public PrivacyMask dragStartRegion;
    // 0 idle, 1 move rectangle, 2 resize by handle, 3 brush stroke, 4 draw new rectangle
    public int touchMode;
    /**
     * touchDownX and touchDownY are fractions of the image bounds, not pixels.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Brush cursor position in view pixels; NaN means no stroke is in progress, and onDraw then
     * hides the cursor.
     */
    public float brushX = Float.NaN;
    public float brushY = Float.NaN;
    
    public boolean canUndo;
    public boolean canRedo;
    /**
     * True while the busy overlay is shown; touch, cycling and slider adjustments are ignored
     * then.
     */
    public boolean overlayVisible;
    /**
     * Mask as it was before a run of slider changes, kept so that a single listener call can
     * report the whole run.
     */
    public PrivacyMask editStartRegion;

    /**
     * Creates the toolbar and spinner as the only children and fills the toolbar once while
     * regions is still empty, so the count reads "1 / 1" until loadState runs.
     */
    public PrivacyWorkspace(Activity activity, boolean ownsSourceBitmap) {
        super(activity);
        this.ownsSourceBitmap = ownsSourceBitmap;
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND_COLOR);
        setClickable(true);
        
        toolbar = new PrivacyStudioPanel(activity, new EditorEventAdapter(15, this));
        addView(toolbar);
        progressSpinner = new LoadingSpinnerView(activity);
        addView(progressSpinner);
        setContentDescription(activity.getString(R.string.image_privacy_redaction));
        setTag("imageStudio.privacy.workspace");
        refreshToolbar();
    }

    /**
     * Smallest width and height, as a fraction of the image, that a dragged rectangle may have.
     */
    private static final double MIN_RECT_SIZE = 0.04;

    /**
     * Does not change the selection itself; it only asks the listener to select the neighbour. The
     * index wraps around, for example with 3 regions, index 0 and delta -1 give (3 + 0 - 1) % 3 =
     * 2. If the selected id is not found, counting starts from index 0.
     */
    public static void cycleSelection(PrivacyWorkspace workspace, int regionDelta) {
        if (workspace.overlayVisible || workspace.regions.size() < 2) return;
        int selectedIndex = 0;
        for (int i = 0; i < workspace.regions.size(); i++) {
            if (((Region2) workspace.regions.get(i)).regionId.equals(workspace.selectedRegionId)) {
                selectedIndex = i;
            }
        }
        int nextIndex = (workspace.regions.size() + (selectedIndex + regionDelta)) % workspace.regions.size();
        if (workspace.listener != null) {
            workspace.listener.onAction(((Region2) workspace.regions.get(nextIndex)).regionId);
        }
    }

    /**
     * Called by the sliders. A call with isMultiStroke false only records the starting mask and
     * applies the value. A call with it true also applies the value, reports to onSelect if the
     * mask differs from that start, and clears the record.
     */
    public static void adjustCurrentRegion(PrivacyWorkspace workspace, double delta, boolean isMultiStroke, boolean isFinal) {
        if (workspace.overlayVisible || workspace.currentRegion == null) return;
        // With isFinal set, only brush regions change and delta goes to the brush width. Otherwise
        // delta goes to the softness, and spot-repair regions are left alone.
        if (isFinal && !"brush".equals(workspace.currentRegion.shape)) return;
        if (!isFinal && workspace.currentRegion != null && "localInpaint".equals(workspace.currentRegion.effect)) return;
        // The starting mask is taken only once per run, so later calls don't overwrite it.
        if (!isMultiStroke && workspace.editStartRegion == null) workspace.editStartRegion = workspace.currentRegion;
        
        // The listener is not notified here, because the change is reported only when the run ends
        // below.
        workspace.setCurrentRegion(isFinal ? 
                workspace.currentRegion.withLineWidth(delta) : 
                workspace.currentRegion.withSoftness(delta), false);
        workspace.refreshToolbar();
        
        if (isMultiStroke) {
            if (workspace.editStartRegion != null && !workspace.editStartRegion.equals(workspace.currentRegion)) {
                if (workspace.listener != null) {
                    workspace.listener.onSelect(workspace.selectedRegionId, workspace.currentRegion);
                }
            }
            workspace.editStartRegion = null;
        }
    }

    /**
     * When maskData is true, the samples batched into a move event are added first, so fast
     * strokes keep their curve; the up event passes false and adds only its final point.
     */
    public final PrivacyMask appendTouchHistory(PrivacyMask mask, MotionEvent event, boolean maskData) {
        if (maskData) {
            for (int i = 0; i < event.getHistorySize(); i++) {
                mask = mask.extendingStroke(toNormalizedPoint(event.getHistoricalX(i), event.getHistoricalY(i)));
            }
        }
        return mask.extendingStroke(toNormalizedPoint(event.getX(), event.getY()));
    }

    /**
     * Measures relative to imageBounds, so 0 and 1 are the image edges; a touch outside the image
     * gives values below 0 or above 1 before they reach ClampedPair.
     */
    public final ClampedPair toNormalizedPoint(float x, float y) {
        return new ClampedPair(
            (x - imageBounds.left) / imageBounds.width(),
            (y - imageBounds.top) / imageBounds.height()
        );
    }

    /**
     * Also requests layout, because onLayout fits imageBounds to the preview bitmap when one
     * exists.
     */
    public final void clearPreview() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        requestLayout();
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Renders a fresh effect crop for each region, in list order, after recycling the old ones. If
     * any region fails, every crop made so far is recycled and the list is left empty before
     * rethrowing, so onDraw sees mismatched sizes and shows no overlays rather than a partial set.
     */
    public final void rebuildCrops() throws IOException {
        PrivacyRenderer.recycleResults(cachedCrops);
        cachedCrops.clear();
        if (sourceBitmap != null && !regions.isEmpty()) {
            try {
                for (Object regionObj : regions) {
                    Region2 r = (Region2) regionObj;
                    cachedCrops.add(PrivacyRenderer.applyEffect(sourceBitmap, r.regionShape));
                }
            } catch (IOException | RuntimeException e) {
                PrivacyRenderer.recycleResults(cachedCrops);
                cachedCrops.clear();
                throw e;
            }
        }
    }

    /**
     * Takes the touch-down point and the current point as image fractions and reshapes the
     * selected mask's bounds into the rectangle they span. The drag distance is measured in
     * pixels: under 6 dp the mask goes back to its start. For example, on a 1000x800 image, going
     * from (0.2, 0.3) to (0.21, 0.5) moves about 160 px, which gives x 0.2, y 0.3, w raised to
     * 0.04 and h 0.2.
     */
    public final void updateRectFromDrag(float currentX, float currentY) {
        float dx = currentX - touchDownX;
        double dy = imageBounds.width() * dx;
        float dyVal = currentY - touchDownY;
        double physicalDist = Math.hypot(dy, imageBounds.height() * dyVal);
        if (physicalDist < dpToPx(6)) {
            if (!currentRegion.equals(dragStartRegion)) {
                setCurrentRegion(dragStartRegion, false);
            }
            return;
        }
        
        // Clamping to the image keeps a drag that ends outside the picture on its edge.
        double startX = Math.max(0, Math.min(1, touchDownX));
        double startY = Math.max(0, Math.min(1, touchDownY));
        double curX = Math.max(0, Math.min(1, currentX));
        double curY = Math.max(0, Math.min(1, currentY));
        
        double x = Math.min(startX, curX);
        double y = Math.min(startY, curY);
        double maxW = 1.0 - x;
        // The minimum size is applied before the limit to the remaining space, so a rectangle at
        // the far edge can end up narrower than MIN_RECT_SIZE.
        double w = Math.min(maxW, Math.max(MIN_RECT_SIZE, Math.abs(curX - startX)));
        double maxH = 1.0 - y;
        double h = Math.min(maxH, Math.max(MIN_RECT_SIZE, Math.abs(curY - startY)));
        
        setCurrentRegion(currentRegion.withBounds(x, y, w, h), false);
    }

    /**
     * Frees the crops and the preview every time, but the source only when this view owns it.
     */
    public final void releaseBitmaps() {
        PrivacyRenderer.recycleResults(cachedCrops);
        cachedCrops.clear();
        clearPreview();

        if (ownsSourceBitmap && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
    }

    /**
     * The label is shown on the toolbar's busy overlay; refreshToolbar runs after overlayVisible
     * changes so that every control is disabled or enabled to match.
     */
    public final void setBusy(String label, boolean isBusy) {
        if (isBusy) {
            progressSpinner.hideSpinner();
        }
        overlayVisible = isBusy;
        refreshToolbar();
        toolbar.busyText.setText(label == null ? "" : label);
        View overlay = toolbar.busyOverlay;
        overlay.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        if (isBusy) {
            overlay.bringToFront();
        }
    }

    /**
     * Rejects a null or empty list. When no entry has selectedId, the selection falls back to an
     * entry chosen by ShapeFactory.pick and its id is stored in place of the given one.
     */
    public final void setRegions(String selectedId, List inputRegions) {
        if (inputRegions == null || inputRegions.isEmpty()) {
            throw new IllegalArgumentException("regions");
        }
        regions = new ArrayList<>(inputRegions);
        selectedRegionId = selectedId;
        Region2 selected = null;
        for (Object regionObj : regions) {
            Region2 r = (Region2) regionObj;
            if (r.regionId.equals(selectedRegionId)) {
                selected = r;
                break;
            }
        }
        if (selected == null) {
            selected = (Region2) DrawableFactory.ShapeFactory.pick(1, regions);
            selectedRegionId = selected.regionId;
        }
        currentRegion = selected.regionShape;
    }

    /**
     * The preview is cleared before the new regions arrive so that no stale composite is drawn
     * over them. If rebuildCrops throws, the flags and regions are already set but the toolbar is
     * not refreshed.
     */
    public final void loadState(List inputRegions, String selectedId, boolean undoable, boolean redoable) throws IOException {
        clearPreview();
        setRegions(selectedId, inputRegions);
        canUndo = undoable;
        canRedo = redoable;
        rebuildCrops();
        refreshToolbar();
        invalidate();
    }

    /**
     * Removing the pending hide first means each new message gets its own full 3.2 second display,
     * and an older timer cannot hide it early.
     */
    public final void showToast(String message) {
        ViewTaskRunnable hideTask = toolbar.dismissTask;
        toolbar.removeCallbacks(hideTask);
        TextView messageView = toolbar.messageView;
        messageView.setText(message == null ? "" : message);
        messageView.setVisibility(View.VISIBLE);
        messageView.bringToFront();
        toolbar.announceForAccessibility(message);
        toolbar.postDelayed(hideTask, 3200L);
    }

    /**
     * Applies a mask to the selected region. Crops are re-rendered only when there was no previous
     * mask or the softness changed by more than 1e-7; changes to bounds or strokes reuse the
     * existing crops, which onDraw places using each region's current shape. The preview is always
     * dropped. Listeners hear of the change only when notify is true.
     */
    public final void setCurrentRegion(PrivacyMask mask, boolean notify) {
        boolean cropChanged = currentRegion == null ||
                Math.abs(currentRegion.softness - mask.softness) > 1.0E-7;
        currentRegion = mask;
        ArrayList updated = new ArrayList<>(regions.size());
        for (Object regionObj : regions) {
            Region2 r = (Region2) regionObj;
            if (r.regionId.equals(selectedRegionId)) {
                // The rebuilt entry keeps the id and index, so hit testing and the count label
                // treat it as the same region.
                updated.add(new Region2(r.regionId, r.regionIndex, currentRegion));
            } else {
                updated.add(r);
            }
        }
        regions = updated;
        if (cropChanged) {
            try {
                rebuildCrops();
            } catch (IOException error) {
                showToast(getContext().getString(R.string.image_privacy_preview_failed));
            }
        }
        clearPreview();
        if (notify && listener != null) {
            listener.onItems(new ArrayList<>(regions));
        }
        invalidate();
    }

    /**
     * Syncs every toolbar control with the current state. It can run before any region exists, in
     * which case the null checks below fall back to neutral defaults.
     */
    public final void refreshToolbar() {
        int selectedIndex = 0;
        for (int i = 0; i < regions.size(); i++) {
            if (((Region2) regions.get(i)).regionId.equals(selectedRegionId)) {
                selectedIndex = i;
            }
        }
        PrivacyMask current = currentRegion;
        int count = regions.size();
        boolean undoing = canUndo;
        boolean redoing = canRedo;
        boolean settings = overlayVisible;
        boolean interactive = !settings;

        boolean inpaint = current != null && "localInpaint".equals(current.effect);
        boolean brush = current != null && "brush".equals(current.shape);
        // The panel is 272 dp by default, 214 dp for a spot-repair rectangle and 342 dp for a
        // redaction brush; spot repair with a brush keeps 272 dp.
        int targetHeight = 272;
        if (inpaint) {
            if (!brush) {
                targetHeight = 214;
            }
        } else if (brush) {
            targetHeight = 342;
        }
        // The layout params are set only when the height really changes, which avoids a relayout
        // on every refresh.
        if (targetHeight != toolbar.panelHeight) {
            toolbar.panelHeight = targetHeight;
            View panel = toolbar.panel;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
            lp.height = toolbar.dpToPx(targetHeight);
            panel.setLayoutParams(lp);
        }

        // For spot repair the brush-size slider moves up 60 dp, to margins of 150 and 171 dp, into
        // the space left by the hidden strength controls.
        int offset = inpaint ? -60 : 0;
        View brushSizeLabel = toolbar.brushSizeLabel;
        TextView brushSizeValue = toolbar.brushSizeValue;
        SeekBar brushSizeSeekBar = toolbar.brushSizeSeekBar;
        if (toolbar.sliderOffset != offset) {
            toolbar.sliderOffset = offset;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) brushSizeLabel.getLayoutParams();
            lp.topMargin = toolbar.dpToPx(offset + 210);
            brushSizeLabel.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) brushSizeValue.getLayoutParams();
            lp.topMargin = toolbar.dpToPx(offset + 210);
            brushSizeValue.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) brushSizeSeekBar.getLayoutParams();
            lp.topMargin = toolbar.dpToPx(offset + 231);
            brushSizeSeekBar.setLayoutParams(lp);
        }

        toolbar.closeButton.setEnabled(interactive);
        toolbar.undoButton.setEnabled(interactive && undoing);
        toolbar.redoButton.setEnabled(interactive && redoing);

        toolbar.title.setText(inpaint ? R.string.image_privacy_spot_repair : R.string.image_privacy_redaction_title);

        TextView countLabel = toolbar.countLabel;
        String countText = toolbar.getContext().getString(R.string.image_privacy_region_count);
        // Shows a 1-based position, and the total is never shown as 0; an unknown selection reads
        // as the first.
        String position = Math.max(0, selectedIndex) + 1 + " / " + Math.max(1, count);
        countLabel.setText(countText + "  " + position);
        countLabel.setContentDescription(countLabel.getText());
        countLabel.setEnabled(interactive && current != null);
        // An open popup is closed as the busy overlay comes up, because its controls would
        // otherwise stay usable.
        if (settings) {
            PopupWindow popup = toolbar.popup;
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        toolbar.previousButton.setEnabled(interactive && count > 1);
        toolbar.nextButton.setEnabled(interactive && count > 1);
        // New regions can be added only while there are fewer than 99.
        toolbar.addButton.setEnabled(interactive && current != null && count < 99);
        TextView deleteButton = toolbar.deleteButton;
        // Deleting needs at least two regions, so the last region can never be removed.
        deleteButton.setEnabled(interactive && count > 1);
        int accentColor = PrivacyStudioPanel.accentColor;
        deleteButton.setTextColor(deleteButton.isEnabled() ? accentColor : Color.argb(70, 255, 255, 255));

        TextView modeLabel = toolbar.modeLabel;
        modeLabel.setText(inpaint ? R.string.image_privacy_spot_repair_mode : R.string.image_privacy_redaction_mode);
        modeLabel.setVisibility(inpaint ? View.GONE : View.VISIBLE);
        toolbar.divider.setVisibility(inpaint ? View.GONE : View.VISIBLE);
        toolbar.effectRow.setVisibility(inpaint ? View.GONE : View.VISIBLE);
        toolbar.divider2.setVisibility(inpaint ? View.GONE : View.VISIBLE);

        toolbar.setButtonState(toolbar.effectButton, current != null && "mosaic".equals(current.effect), interactive && current != null && !inpaint);
        toolbar.setButtonState(toolbar.blurButton, current != null && "blur".equals(current.effect), interactive && current != null && !inpaint);
        toolbar.setButtonState(toolbar.shapeButton, current != null && "rectangle".equals(current.shape), interactive && current != null);
        toolbar.setButtonState(toolbar.brushButton, brush, interactive && current != null);

        // Undo stroke and clear require at least one stroke in the current brush mask.
        boolean brushReady = brush && !current.strokes.isEmpty();
        TextView undoStrokeButton = toolbar.undoStrokeButton;
        undoStrokeButton.setVisibility(brush ? View.VISIBLE : View.GONE);
        undoStrokeButton.setEnabled(interactive && brushReady);
        undoStrokeButton.setTextColor(undoStrokeButton.isEnabled() ? Color.WHITE : Color.argb(85, 255, 255, 255));

        TextView clearButton = toolbar.clearButton;
        clearButton.setVisibility(brush ? View.VISIBLE : View.GONE);
        clearButton.setEnabled(interactive && brushReady);
        clearButton.setTextColor(clearButton.isEnabled() ? Color.WHITE : Color.argb(85, 255, 255, 255));

        toolbar.effectLabel.setVisibility(inpaint ? View.VISIBLE : View.GONE);

        boolean targetVisible = current != null && !inpaint;
        int targetTitle = (current != null && "blur".equals(current.effect)) ? R.string.image_privacy_blur : R.string.image_privacy_mosaic;

        TextView strengthLabel = toolbar.strengthLabel;
        strengthLabel.setText(targetTitle);
        strengthLabel.setVisibility(targetVisible ? View.VISIBLE : View.GONE);
        TextView strengthValue = toolbar.strengthValue;
        strengthValue.setVisibility(targetVisible ? View.VISIBLE : View.GONE);
        SeekBar strengthSeekBar = toolbar.strengthSeekBar;
        strengthSeekBar.setVisibility(targetVisible ? View.VISIBLE : View.GONE);
        strengthSeekBar.setContentDescription(toolbar.getContext().getString(targetTitle));
        // Softness and brush width are stored as fractions and shown as percentages, for example
        // 0.008 reads as "0.8%".
        strengthValue.setText(current == null ? "" : String.format(Locale.US, "%.1f%%", current.softness * 100.0));

        boolean showBrush = current != null && brush;
        brushSizeLabel.setVisibility(showBrush ? View.VISIBLE : View.GONE);
        brushSizeValue.setVisibility(showBrush ? View.VISIBLE : View.GONE);
        brushSizeSeekBar.setVisibility(showBrush ? View.VISIBLE : View.GONE);
        brushSizeValue.setText(current == null ? "" : String.format(Locale.US, "%.1f%%", current.brushWidth * 100.0));

        // Suppress slider callbacks while syncing positions
        toolbar.updatingSliders = true;
        // With no region, the sliders go to fixed default positions rather than a stale value.
        strengthSeekBar.setProgress(ImageOps.toSliderPosition(current == null ? 0.008 : current.softness, false));
        brushSizeSeekBar.setProgress(ImageOps.toSliderPosition(current == null ? 0.01 : current.brushWidth, true));
        toolbar.updatingSliders = false;
        strengthSeekBar.setEnabled(interactive && targetVisible);
        brushSizeSeekBar.setEnabled(interactive && showBrush);

        TextView doneButton = toolbar.doneButton;
        doneButton.setEnabled(interactive && current != null);
        int strokeColor = doneButton.isEnabled() ? accentColor : Color.argb(46, 255, 255, 255);
        doneButton.setBackground(toolbar.createRippleBackground(strokeColor, 7.0f));
        doneButton.setTextColor(doneButton.isEnabled() ? Color.WHITE : Color.argb(90, 255, 255, 255));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A background fill is painted first so the view is cleared even when nothing else can be
        // drawn.
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(0.0F, 0.0F, width, height, paint);
        // Returns until the source exists, a region is selected and there is one crop per region.
        if (sourceBitmap == null || cachedCrops.size() != regions.size() || currentRegion == null) {
            return;
        }
        RectF bounds = imageBounds;
        // A preview bitmap, when present, replaces the whole source-and-crops composite.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            canvas.drawBitmap(previewBitmap, null, bounds, paint);
        } else if (!bounds.isEmpty()) {
            canvas.drawBitmap(sourceBitmap, null, bounds, PrivacyRenderer.drawPaint);
            // Crops are drawn in list order, so later regions paint over earlier ones.
            for (int i = 0; i < regions.size(); i++) {
                BitmapRegion crop = (BitmapRegion) cachedCrops.get(i);
                if (crop != null && crop.bitmap != null) {
                    PrivacyRenderer.drawRegion(canvas, crop, bounds, ((Region2) regions.get(i)).regionShape);
                }
            }
        }

        // Dashed outline of the selected region
        Path outline = PrivacyRenderer.buildRectPath(bounds, currentRegion);
        // The outline and markers are drawn over either the preview or the composite; the paint is
        // put back to fill with no dash at the end so the next draw starts from the same state.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1.0F));
        paint.setColor(Color.argb(225, 255, 255, 255));
        paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(5.0F), dpToPx(4.0F)}, 0.0F));
        canvas.drawPath(outline, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);

        // The brush cursor radius is brushWidth times half the shorter side of the image, never
        // below 2 dp; for example 0.01 on a 1000x800 image gives 4 px.
        if ("brush".equals(currentRegion.shape)) {
            if (Float.isFinite(brushX) && Float.isFinite(brushY)) {
                float radius = (float) (currentRegion.brushWidth * Math.min(bounds.width(), bounds.height()) * 0.5);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.25F));
                paint.setColor(Color.argb(225, 255, 255, 255));
                paint.setPathEffect(null);
                canvas.drawCircle(brushX, brushY, Math.max(dpToPx(2.0F), radius), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        } else {
            // Resize handle with a diagonal double arrow
            Point2D handle = ImageOps.handlePoint(
                    ImageOps.transformRect(currentRegion, bounds.left, bounds.top, bounds.width(), bounds.height()), 12);
            // The handle is found with anchor 12, the same value onTouchEvent checks to start a
            // resize.
            float handleX = (float) handle.x;
            float handleY = (float) handle.y;
            float angle = (float) currentRegion.rotation;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(80, 0, 0, 0));
            // A dark circle 1 dp lower and slightly larger than the white disc makes a shadow
            // under it.
            canvas.drawCircle(handleX, dpToPx(1.0F) + handleY, dpToPx(13.5F), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(handleX, handleY, dpToPx(12.0F), paint);
            int save = canvas.save();
            // The arrow is rotated with the rectangle so it points along the rectangle's own
            // diagonal; save and restoreToCount keep that rotation away from later drawing.
            canvas.rotate(angle, handleX, handleY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(dpToPx(1.6F));
            paint.setColor(Color.rgb(22, 21, 24));
            float arm = dpToPx(4.5F);
            float tip = dpToPx(2.2F);
            float left = handleX - arm;
            float bottom = handleY + arm;
            float top = handleY - arm;
            float right = handleX + arm;
            // One diagonal stroke plus two short strokes at each end make the double-headed arrow.
            canvas.drawLine(left, bottom, right, top, paint);
            canvas.drawLine(right, top, right - tip, top, paint);
            canvas.drawLine(right, top, right, top + tip, paint);
            canvas.drawLine(left, bottom, left + tip, bottom, paint);
            canvas.drawLine(left, bottom, left, bottom - tip, paint);
            canvas.restoreToCount(save);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The toolbar is laid out over the whole view, and the image is fitted into the space left
        // free by the toolbar.
        int width = right - left;
        int height = bottom - top;
        toolbar.layout(0, 0, width, height);
        RectF bounds = imageBounds;
        bounds.setEmpty();
        Bitmap shown = previewBitmap;
        if (shown == null) {
            shown = sourceBitmap;
        }
        // Leaves 18 dp on each side, 72 dp at the top and the panel height plus 12 dp at the
        // bottom, then scales the bitmap to fit while keeping its shape and centres it. For
        // example, a 4000x2000 bitmap in a 1000x800 area gets min(0.25, 0.4) = 0.25, which is
        // 1000x500 centred.
        if (shown != null) {
            RectF available = new RectF(dpToPx(18.0F), dpToPx(72.0F), width - dpToPx(18.0F),
                    height - dpToPx(toolbar.panelHeight + 12));
            float scale = Math.min(available.width() / shown.getWidth(), available.height() / shown.getHeight());
            float halfWidth = shown.getWidth() * scale / 2.0F;
            float halfHeight = shown.getHeight() * scale / 2.0F;
            bounds.set(available.centerX() - halfWidth, available.centerY() - halfHeight,
                    available.centerX() + halfWidth, available.centerY() + halfHeight);
        }
        // The 44 dp spinner is centred in that same image band, even when no bitmap is shown.
        int centerY = Math.round((dpToPx(72.0F) + height - dpToPx(toolbar.panelHeight + 12)) / 2.0F);
        int centerX = width / 2;
        progressSpinner.layout(centerX - dpToPx(22.0F), centerY - dpToPx(22.0F),
                dpToPx(22.0F) + centerX, dpToPx(22.0F) + centerY);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, and gives the toolbar exactly that size so it can
        // cover the view.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        progressSpinner.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(44.0F), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dpToPx(44.0F), View.MeasureSpec.EXACTLY));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Events are consumed but ignored while busy or before an image and a selection exist, so
        // the parent doesn't act on them.
        if (overlayVisible || currentRegion == null || sourceBitmap == null) {
            return true;
        }
        RectF bounds = imageBounds;
        if (bounds.isEmpty()) {
            return true;
        }
        // Touches become image fractions here; the rectangle gestures store these values and turn
        // them back into pixels as needed.
        float normX = (event.getX() - bounds.left) / bounds.width();
        float normY = (event.getY() - bounds.top) / bounds.height();
        int action = event.getActionMasked();

        // Brush masks take a stroke: down inside the image starts one, move adds points, up adds
        // the last point and cancel restores the mask from before the stroke.
        if ("brush".equals(currentRegion.shape)) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (bounds.contains(event.getX(), event.getY())) {
                    dragStartRegion = currentRegion;
                    touchMode = 3;
                    // The cursor is clamped to the image rectangle while the stroke points
                    // themselves are not clamped here.
                    brushX = Math.max(bounds.left, Math.min(bounds.right, event.getX()));
                    brushY = Math.max(bounds.top, Math.min(bounds.bottom, event.getY()));
                    setCurrentRegion(currentRegion.startingStroke(toNormalizedPoint(event.getX(), event.getY())), false);
                    // The parent is blocked from taking the gesture until the stroke ends, so
                    // scrolling does not cut the stroke short.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (touchMode == 3 && dragStartRegion != null) {
                    setCurrentRegion(appendTouchHistory(currentRegion, event, true), false);
                    brushX = Math.max(bounds.left, Math.min(bounds.right, event.getX()));
                    brushY = Math.max(bounds.top, Math.min(bounds.bottom, event.getY()));
                    return true;
                }
                return false;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (touchMode == 3 && dragStartRegion != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    PrivacyMask startRegion = dragStartRegion;
                    if (action == MotionEvent.ACTION_UP) {
                        setCurrentRegion(appendTouchHistory(currentRegion, event, false), false);
                    }
                    dragStartRegion = null;
                    touchMode = 0;
                    brushX = Float.NaN;
                    brushY = Float.NaN;
                    // State is reset before a cancel reverts the mask, so the cursor disappears in
                    // either case.
                    invalidate();
                    if (action == MotionEvent.ACTION_CANCEL) {
                        setCurrentRegion(startRegion, false);
                        return true;
                    }
                    // The listener is told only when the stroke changed the mask, which gives one
                    // report per stroke.
                    if (!startRegion.equals(currentRegion) && listener != null) {
                        listener.onSelect(selectedRegionId, currentRegion);
                    }
                    return true;
                }
            }
            return false;
        }

        // Masks that are neither brush nor rectangle take no gestures, but the events are still
        // consumed.
        if (!"rectangle".equals(currentRegion.shape)) {
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            if (!bounds.contains(event.getX(), event.getY())) {
                return false;
            }
            // A touch on the resize handle starts a resize of the selected rectangle; otherwise
            // the topmost rectangle under the finger is found.
            if (BoundsMath.findNearestAnchorFour(ImageOps.transformRect(currentRegion, bounds.left, bounds.top, bounds.width(), bounds.height()),
                    event.getX(), event.getY(), getResources().getDisplayMetrics().density) == 12) {
                touchMode = 2;
            } else {
                float touchX = event.getX();
                float touchY = event.getY();
                // Topmost rectangle under the finger
                Region2 hit = null;
                for (Object regionObj : regions) {
                    Region2 r = (Region2) regionObj;
                    if (!"rectangle".equals(r.regionShape.shape)) {
                        continue;
                    }
                    double regionLeft = bounds.left;
                    if (BoundsMath.containsPoint(ImageOps.transformRect(r.regionShape, regionLeft, bounds.top, bounds.width(), bounds.height()),
                            touchX, touchY, 0.0) && (hit == null || r.regionIndex >= hit.regionIndex)) {
                        hit = r;
                    }
                }
                if (hit != null) {
                    String hitId = hit.regionId;
                    // Tapping another rectangle selects it at once, and the listener is told so
                    // that the outer state can follow.
                    if (!hitId.equals(selectedRegionId)) {
                        selectedRegionId = hitId;
                        currentRegion = hit.regionShape;
                        refreshToolbar();
                        invalidate();
                        if (listener != null) {
                            listener.onAction(hitId);
                        }
                    }
                    touchMode = 1;
                } else {
                    // A touch on the image but on no rectangle starts a drag that redraws the
                    // selected mask's bounds through updateRectFromDrag.
                    touchMode = 4;
                }
            }
            // Every drag is measured from this snapshot and the touch-down point, not from the
            // previous move, so errors do not add up.
            dragStartRegion = currentRegion;
            touchDownX = normX;
            touchDownY = normY;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            int mode = touchMode;
            if (mode == 0) {
                return false;
            }
            PrivacyMask startRegion = dragStartRegion;
            if (startRegion == null) {
                return false;
            }
            if (mode == 1) {
                // The move offset is the normalized delta turned into pixels, for example a delta
                // of 0.1 on a 1000 px wide image is 100 px.
                float dx = normX - touchDownX;
                double offsetX = bounds.width() * dx;
                float dy = normY - touchDownY;
                setCurrentRegion(ImageOps.translateMask(startRegion, offsetX, bounds.height() * dy, bounds.width(), bounds.height()), false);
            } else if (mode == 2) {
                // The resize anchor is in pixels from the image's top-left corner, and 48 dp is
                // passed along with the image size.
                double anchorX = bounds.width() * touchDownX;
                setCurrentRegion(ImageOps.applyHandleDrag(startRegion, anchorX, bounds.height() * touchDownY,
                        bounds.width() * normX, bounds.height() * normY, bounds.width(), bounds.height(), dpToPx(48.0F)), false);
            } else if (mode == 4) {
                updateRectFromDrag(normX, normY);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (touchMode == 0) {
                return false;
            }
            getParent().requestDisallowInterceptTouchEvent(false);
            // The up point is applied once more so that a drag-rectangle gesture ends exactly
            // where the finger lifted.
            if (touchMode == 4 && action == MotionEvent.ACTION_UP) {
                updateRectFromDrag(normX, normY);
            }
            PrivacyMask startRegion = dragStartRegion;
            dragStartRegion = null;
            touchMode = 0;
            // A finished gesture that changed the mask is reported through onSelect.
            if (action == MotionEvent.ACTION_UP && startRegion != null && !startRegion.equals(currentRegion)
                    && listener != null) {
                listener.onSelect(selectedRegionId, currentRegion);
                return true;
            }
            // A cancelled gesture restores the starting mask with notify set, so listeners get the
            // restored region list through onItems.
            if (action == MotionEvent.ACTION_CANCEL && startRegion != null) {
                setCurrentRegion(startRegion, true);
            }
            return true;
        }
        return false;
    }
}
