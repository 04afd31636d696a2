/*
 * Shows a collage state fitted and centered in the view, either from a cached bitmap or by
 * rendering it, and draws dashed frames and handles over the selected freeform layer and the
 * selected poster text. Touch gestures edit the overlay's own copy of the state. ACTION_DOWN takes
 * a snapshot and picks a drag mode by hit-testing handles first, then the topmost text, then the
 * topmost layer. ACTION_MOVE moves or resizes texts and freeform layers, pinch-zooms a layer's
 * crop scale, or pans the crop offset, and sends preview copies to the controller's callbacks.
 * ACTION_UP commits a copy when something changed and may open the text editor; ACTION_CANCEL
 * restores the snapshot. Touches do nothing until setContent supplies a state.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import app.camera.DismissListener;

import app.editor.CollageTemplates;
import app.editor.BoundsMath;
import app.editor.ImageOps;
import app.editor.Point2D;
import app.editor.RotatedRect;
import app.editor.TemplateInfo;

public final class CollageOverlayView extends View {

    /**
     * Dashed white stroke, set up in the constructor, used for every selection frame.
     */
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by all handle drawing and restyled each time, so each drawing step sets its own style
     * and color first.
     */
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Recomputed on every onDraw; touch hit tests use the value from the last frame drawn, in view
     * coordinates.
     */
    public final RectF contentRect = new RectF();
    /**
     * The content rect inset by the outer margin, filled by updateCropRect; it serves as the frame
     * for freeform layer moves and resizes.
     */
    public final RectF cropRect = new RectF();
    /**
     * The overlay's own copy, mutated in place by gestures; the owner only sees it through preview
     * and commit callbacks.
     */
    public ImageStudioCollageProject.State state;
    /**
     * While this is empty, onDraw paints only the dark background and no collage or handles.
     */
    public ArrayList posterTexts = new ArrayList<>();
    public List images = new ArrayList<>();
    /**
     * When null, gestures still edit the local state, but no preview or commit is sent and the
     * text editor never opens.
     */
    public EditorCallbackHolder listener;
    /**
     * When set and not recycled, it is drawn instead of rendering the collage; every ACTION_DOWN
     * frees it so edits render live.
     */
    public Bitmap background;
    // 1 = default drag, 2 = move, 4 = text edit handle, 12 = resize handle
    public int dragMode = 1;
    /**
     * Pointer position of the previous event, used for incremental crop panning.
     */
    public float lastX;
    public float lastY;
    /**
     * Pointer position at ACTION_DOWN; drags of texts and freeform layers apply the total
     * displacement from here to a snapshot.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Zero means there is no baseline yet, so the first two-finger move only records the distance
     * and scales nothing.
     */
    public float pinchDistance;
    /**
     * Set when the current gesture changed the state, including a pure selection change; it gates
     * previews and the commit on ACTION_UP.
     */
    public boolean dirty;
    /**
     * Becomes true once a text drag passes 1 dp from the down point; it separates a tap on the
     * edit handle from a drag.
     */
    public boolean moved;
    /**
     * Copy of the whole state taken at ACTION_DOWN, restored on ACTION_CANCEL.
     */
    public ImageStudioCollageProject.State stateSnapshot;
    /**
     * The selected freeform layer as it was at ACTION_DOWN; it is null for non-freeform templates
     * or when no layer was hit.
     */
    public ImageStudioCollageProject.Layer layerSnapshot;
    /**
     * Copy of the touched text as it was at ACTION_DOWN; while it is non-null, move events handle
     * only the text and skip layer handling.
     */
    public ImageStudioCollageProject.PosterText selectedText;

    /**
     * Uses a hardware layer; the frame dash is 5 dp on and 4 dp off.
     */
    public CollageOverlayView(Activity activity) {
        super(activity);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1.25f));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(4)}, 0));
        setContentDescription(activity.getString(R.string.image_studio_text_selection_overlay_desc));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Writes the center, size and rotation from bounds into the live text. The font size is the
     * gesture-start size times the multiplier, clamped to [0.008, 0.25], so scaling never
     * compounds across move events. For example, 0.05 × 2 gives 0.1, while 0.05 × 10 gives 0.5,
     * which is clamped to 0.25. Call it only while selectedText is set.
     */
    public final void applyTextTransform(ImageStudioCollageProject.PosterText text, RotatedRect bounds, double scaleMultiplier) {
        text.x = bounds.centerX;
        text.y = bounds.centerY;
        text.width = bounds.width;
        text.height = bounds.height;
        text.rotationDegrees = bounds.rotationDegrees;
        text.fontSize = Math.max(0.008, Math.min(0.25, selectedText.fontSize * scaleMultiplier));
    }

    /**
     * Frees the cached bitmap and invalidates, so the next frame renders from the state.
     */
    public final void recycleBackground() {
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        background = null;
        invalidate();
    }

    /**
     * Converts dp to pixels by the screen density; at density 2, dp(12) is 24 px.
     */
    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Draws a translucent shadow disc of 13.5 dp shifted 1 dp down, then a white 12 dp disc; both
     * handle styles are built on it.
     */
    public final void drawRotateHandle(Canvas canvas, float x, float y) {
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.argb(80, 0, 0, 0));
        canvas.drawCircle(x, y + dp(1), dp(13.5f), handlePaint);
        handlePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, dp(12), handlePaint);
    }

    /**
     * Adds a dark diagonal double arrow, 4.5 dp from the center to each tip with 2.2 dp arrowhead
     * arms, from the bottom-left to the top-right. It then restores the BUTT cap so later strokes
     * with the shared paint do not get round ends.
     */
    public final void drawResizeHandle(Canvas canvas, float x, float y) {
        drawRotateHandle(canvas, x, y);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setStrokeJoin(Paint.Join.ROUND);
        handlePaint.setStrokeWidth(dp(1.6f));
        handlePaint.setColor(Color.rgb(22, 21, 24));
        float length = dp(4.5f);
        float arm = dp(2.2f);
        float left = x - length;
        float bottom = y + length;
        float right = x + length;
        float top = y - length;
        canvas.drawLine(left, bottom, right, top, handlePaint);
        canvas.drawLine(right, top, right - arm, top, handlePaint);
        canvas.drawLine(right, top, right, top + arm, handlePaint);
        canvas.drawLine(left, bottom, left + arm, bottom, handlePaint);
        canvas.drawLine(left, bottom, left, bottom - arm, handlePaint);
        handlePaint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Looks the template up by id on each call; it returns false with no state or an unknown
     * template id.
     */
    public final boolean isFreeformTemplate() {
        if (state == null) {
            return false;
        }
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        return template != null && "freeform".equals(template.mode);
    }

    public final boolean isPosterTemplate() {
        if (state == null) {
            return false;
        }
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        return template != null && "poster".equals(template.mode);
    }

    /**
     * Linear search that returns the first text with a matching id: the live object in the state,
     * not a copy. It returns null for a null id or when there is no state or no text list.
     */
    public final ImageStudioCollageProject.PosterText findPosterText(String id) {
        if (id == null || state == null || state.posterTexts == null) {
            return null;
        }
        ArrayList<ImageStudioCollageProject.PosterText> texts = state.posterTexts;
        int size = texts.size();
        for (int i = 0; i < size; i++) {
            ImageStudioCollageProject.PosterText text = texts.get(i);
            if (id.equals(text.id)) {
                return text;
            }
        }
        return null;
    }

    /**
     * The outer margin is a fraction of the content size. For example, a 1000×800 content rect
     * with a margin of 0.05 is inset by 50 px left and right and 40 px top and bottom. It needs a
     * non-null state.
     */
    public final void updateCropRect() {
        float outerMarginX = (float) state.outerMargin * contentRect.width();
        float outerMarginY = (float) state.outerMargin * contentRect.height();
        cropRect.set(
                contentRect.left + outerMarginX,
                contentRect.top + outerMarginY,
                contentRect.right - outerMarginX,
                contentRect.bottom - outerMarginY);
    }

    /**
     * Keeps the lists by reference but copies the state, so gestures never touch the caller's
     * state object directly.
     */
    public final void setContent(ArrayList loadedPosterTexts, List loadedImages, ImageStudioCollageProject.State currentState) {
        posterTexts = loadedPosterTexts;
        images = loadedImages;
        state = currentState == null ? null : currentState.copy();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dark fill covers the whole view, including the letterbox bands around the collage.
        canvas.drawColor(Color.rgb(8, 8, 9));
        if (state == null || posterTexts.isEmpty()) {
            return;
        }
        // Fit the rendered canvas (or the cached bitmap) into the view, centered
        int[] size;
        if (background == null) {
            size = new int[]{state.canvasWidth, state.canvasHeight};
        } else {
            size = new int[]{background.getWidth(), background.getHeight()};
        }
        // Scales uniformly to fit. For example, a 2000×2000 canvas in a 1080×1920 view gives a
        // scale of min(0.54, 0.96) = 0.54, so the content is 1080×1080 with its top at (1920 −
        // 1080) / 2 = 420.
        float scale = Math.min((float) getWidth() / size[0], (float) getHeight() / size[1]);
        float width = size[0] * scale;
        float height = size[1] * scale;
        contentRect.set((getWidth() - width) * 0.5f, (getHeight() - height) * 0.5f, (getWidth() + width) * 0.5f, (getHeight() + height) * 0.5f);
        // A bitmap that has already been recycled cannot be drawn, so the collage is rendered from
        // the state instead.
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, contentRect, null);
        } else {
            CollageRenderer.renderCollage(null, canvas, contentRect, posterTexts, images, state, null);
        }
        boolean freeform = isFreeformTemplate();
        // The selection frame is shown only for a freeform template whose selected layer index is
        // in range.
        if (freeform && state.selectedLayer >= 0 && state.selectedLayer < state.layers.size()) {
            RectF bounds = CollageRenderer.layerBoundsWithMargin(
                    contentRect,
                    state.layers.get(state.selectedLayer),
                    state.outerMargin,
                    state.spacing);
            canvas.save();
            // Rotates around the frame center so the frame and its resize handle follow the
            // layer's rotation; restore undoes it for the text pass below.
            canvas.rotate((float) state.layers.get(state.selectedLayer).rotationDegrees, bounds.centerX(), bounds.centerY());
            canvas.drawRect(bounds, borderPaint);
            drawResizeHandle(canvas, bounds.right, bounds.bottom);
            canvas.restore();
        }
        ImageStudioCollageProject.PosterText selected = findPosterText(state != null ? state.selectedPosterTextId : null);
        // Selected text gets a dashed frame, a disc at the top-right marked with a diagonal stroke
        // and a short tick, and a resize handle at the bottom-right.
        if (isPosterTemplate() && selected != null) {
            RectF bounds = CollageRenderer.posterTextBounds(contentRect, selected);
            canvas.save();
            canvas.rotate((float) selected.rotationDegrees, bounds.centerX(), bounds.centerY());
            canvas.drawRect(bounds, borderPaint);
            drawRotateHandle(canvas, bounds.right, bounds.top);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeCap(Paint.Cap.ROUND);
            handlePaint.setStrokeWidth(dp(1.8f));
            handlePaint.setColor(Color.rgb(22, 21, 24));
            float arrow = dp(3.8f);
            canvas.drawLine(bounds.right - arrow, bounds.top + arrow, bounds.right + arrow, bounds.top - arrow, handlePaint);
            canvas.drawLine(bounds.right - dp(4.8f), bounds.top + dp(4.8f), bounds.right - dp(2.3f), bounds.top + dp(4.0f), handlePaint);
            handlePaint.setStrokeCap(Paint.Cap.BUTT);
            drawResizeHandle(canvas, bounds.right, bounds.bottom);
            canvas.restore();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go to other views; otherwise every event is consumed,
        // since each branch returns true.
        if (!isEnabled() || state == null) {
            return false;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops ancestors such as scroll containers from taking over the gesture until it ends
            // or is cancelled.
            getParent().requestDisallowInterceptTouchEvent(true);
            recycleBackground();
            // Snapshot used to undo everything on ACTION_CANCEL.
            stateSnapshot = state.copy();
            touchDownX = touchX;
            touchDownY = touchY;
            moved = false;
            selectedText = null;
            ImageStudioCollageProject.PosterText selected = findPosterText(state == null ? null : state.selectedPosterTextId);
            dragMode = 1;
            // Handles are checked only for the currently selected text and only in poster
            // templates.
            if (isPosterTemplate() && selected != null) {
                RectF bounds = CollageRenderer.posterTextBounds(contentRect, selected);
                RotatedRect rotated = new RotatedRect(bounds.centerX(), bounds.centerY(), bounds.width(), bounds.height(), selected.rotationDegrees, 0);
                // Only anchor codes 4 (edit) and 12 (resize) are kept; any other result falls back
                // to mode 1 below.
                dragMode = BoundsMath.findNearestAnchorFive(
                        rotated, touchX, touchY, getResources().getDisplayMetrics().density, true);
                Point2D rotateHandle = ImageOps.handlePoint(rotated, 4);
                // A touch within 24 dp of handle point 4 selects the edit handle and overrides any
                // other anchor; at density 3 that radius is 72 px.
                if (Math.hypot(touchX - rotateHandle.x, touchY - rotateHandle.y) <= getResources().getDisplayMetrics().density * 24.0f) {
                    dragMode = 4;
                } else if (dragMode != 4 && dragMode != 12) {
                    dragMode = 1;
                }
            }
            // Without a handle hit, pick the topmost poster text under the finger
            String hitId = null;
            if (dragMode == 1) {
                if (isPosterTemplate()) {
                    // Walks from the last text to the first, so the text drawn on top wins; the
                    // hit test allows 4 dp of tolerance.
                    for (int i = state.posterTexts.size() - 1; i >= 0; i--) {
                        ImageStudioCollageProject.PosterText candidate = state.posterTexts.get(i);
                        RectF bounds = CollageRenderer.posterTextBounds(contentRect, candidate);
                        if (BoundsMath.containsPoint(new RotatedRect(bounds.centerX(), bounds.centerY(), bounds.width(), bounds.height(),
                                candidate.rotationDegrees, 0), touchX, touchY, dp(4.0f))) {
                            hitId = candidate.id;
                            break;
                        }
                    }
                }
            } else {
                // A handle hit keeps the current selection as the target.
                hitId = state.selectedPosterTextId;
            }
            // A text hit marks dirty only when the selection actually changes, turns a plain hit
            // into a move (mode 2), and returns before any layer hit testing.
            if (hitId != null) {
                if (!hitId.equals(state.selectedPosterTextId)) {
                    state.selectedPosterTextId = hitId;
                    dirty = true;
                } else {
                    dirty = false;
                }
                // The copy freezes the text's geometry and font size as references for the whole
                // drag.
                selectedText = findPosterText(hitId).copy();
                if (dragMode == 1) {
                    dragMode = 2;
                }
                layerSnapshot = null;
                invalidate();
                lastX = touchX;
                lastY = touchY;
                pinchDistance = 0;
                return true;
            }
            // Touching outside every text clears the text selection, and that change counts as an
            // edit to commit.
            if (state.selectedPosterTextId != null) {
                state.selectedPosterTextId = null;
                dirty = true;
            }
            dragMode = 1;
            if (isFreeformTemplate() && state.selectedLayer >= 0 && state.selectedLayer < state.layers.size()) {
                ImageStudioCollageProject.Layer layer = state.layers.get(state.selectedLayer);
                RectF bounds = CollageRenderer.layerBoundsWithMargin(
                        contentRect,
                        layer,
                        state.outerMargin,
                        state.spacing);
                // Only the resize anchor (code 12) of the selected freeform layer counts; other
                // anchors fall through to layer hit testing.
                if (BoundsMath.findNearestAnchorFour(
                        new RotatedRect(bounds.centerX(), bounds.centerY(), bounds.width(), bounds.height(), layer.rotationDegrees, 0),
                        touchX,
                        touchY,
                        getResources().getDisplayMetrics().density) == 12) {
                    dragMode = 12;
                }
            }
            // Without a resize hit, pick the topmost layer under the finger
            int selectedLayer;
            if (dragMode == 1) {
                selectedLayer = -1;
                // Topmost layer first, with no tolerance. On a miss the index stays −1, and
                // state.selectedLayer is left as it was.
                for (int i = state.layers.size() - 1; i >= 0; i--) {
                    ImageStudioCollageProject.Layer layer = state.layers.get(i);
                    RectF bounds = CollageRenderer.layerBoundsWithMargin(contentRect, layer, state.outerMargin, state.spacing);
                    if (BoundsMath.containsPoint(new RotatedRect(bounds.centerX(), bounds.centerY(), bounds.width(), bounds.height(),
                            layer.rotationDegrees, 0), touchX, touchY, 0.0)) {
                        selectedLayer = i;
                        break;
                    }
                }
            } else {
                selectedLayer = state.selectedLayer;
            }
            if (selectedLayer >= 0 && selectedLayer != state.selectedLayer) {
                state.selectedLayer = selectedLayer;
                dirty = true;
                invalidate();
            }
            // Only freeform layers get a snapshot and move mode 2; in other templates mode 1
            // stays, and one-finger moves pan the crop offset instead.
            if (selectedLayer >= 0 && isFreeformTemplate()) {
                layerSnapshot = state.layers.get(selectedLayer).copy();
                if (dragMode == 1) {
                    dragMode = 2;
                }
            } else {
                layerSnapshot = null;
            }
            lastX = touchX;
            lastY = touchY;
            pinchDistance = 0;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Text gestures ignore jitter under 1 dp from the down point and always consume the
            // event, whether or not anything changed.
            if (selectedText != null) {
                if (Math.hypot(touchX - touchDownX, touchY - touchDownY) >= dp(1.0f)) {
                    moved = true;
                    if (dragMode == 12) {
                        ImageStudioCollageProject.PosterText text = findPosterText(state != null ? state.selectedPosterTextId : null);
                        if (text != null && selectedText != null) {
                            // A temporary Layer built from the text's gesture-start geometry lets
                            // the layer layout helpers be reused for texts.
                            ImageStudioCollageProject.Layer layer = new ImageStudioCollageProject.Layer();
                            layer.x = selectedText.x;
                            layer.y = selectedText.y;
                            layer.width = selectedText.width;
                            layer.height = selectedText.height;
                            layer.rotationDegrees = selectedText.rotationDegrees;
                            // Coordinates are relative to the content rect's top-left, sizes are
                            // floored at 1 px, and the minimum size is 48 dp.
                            RotatedRect bounds = LayerLayoutUtil.fitLayerToMinimumSize(
                                    layer,
                                    touchDownX - contentRect.left,
                                    touchDownY - contentRect.top,
                                    touchX - contentRect.left,
                                    touchY - contentRect.top,
                                    Math.max(1.0f, contentRect.width()),
                                    Math.max(1.0f, contentRect.height()),
                                    dp(48.0f));
                            // The font scales with the width ratio to the start. For example, a
                            // width growing from 0.2 to 0.3 gives 1.5×; the 1e-6 floor avoids
                            // dividing by zero.
                            applyTextTransform(text, bounds, bounds.width / Math.max(1.0E-6, selectedText.width));
                            dirty = true;
                            invalidate();
                            return true;
                        }
                    } else if (dragMode == 2) {
                        ImageStudioCollageProject.PosterText text = findPosterText(state != null ? state.selectedPosterTextId : null);
                        if (text != null && selectedText != null) {
                            ImageStudioCollageProject.Layer layer = new ImageStudioCollageProject.Layer();
                            layer.x = selectedText.x;
                            layer.y = selectedText.y;
                            layer.width = selectedText.width;
                            layer.height = selectedText.height;
                            layer.rotationDegrees = selectedText.rotationDegrees;
                            // Moves by the total displacement from the down point; a multiplier of
                            // 1.0 keeps the gesture-start font size.
                            applyTextTransform(text, LayerLayoutUtil.layerBounds(layer, touchX - touchDownX, touchY - touchDownY, Math.max(1.0f, contentRect.width()), Math.max(1.0f, contentRect.height())), 1.0);
                            dirty = true;
                            invalidate();
                            return true;
                        }
                    }
                }
                return true;
            }
            if (event.getPointerCount() >= 2) {
                // Only the first two pointers are measured.
                float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                if (pinchDistance > 0 && state.selectedLayer >= 0 && state.selectedLayer < state.layers.size()) {
                    ImageStudioCollageProject.Layer layer = state.layers.get(state.selectedLayer);
                    // Scales by the change in distance since the last event, clamped to [1, 8].
                    // For example, cropScale 2 with the distance going from 200 to 300 px gives 3.
                    // It applies in any template.
                    layer.cropScale = Math.max(1.0, Math.min(8.0, layer.cropScale * distance / pinchDistance));
                    dirty = true;
                    invalidate();
                    if (listener != null) {
                        ImageStudioCollageProject.State preview = state.copy();
                        CollageChangeListener changeListener = listener.controller.callbacks;
                        if (changeListener != null) {
                            // The pinch sends its own preview and returns before the general
                            // preview step, so this preview is sent even in freeform templates.
                            changeListener.onStatePreview(preview);
                        }
                    }
                }
                // Updated on every event so each ratio is relative to the previous event, not to
                // the gesture start.
                pinchDistance = distance;
                return true;
            }
            // A freeform resize starts from the layer snapshot, measured in cropRect coordinates,
            // and rewrites the live layer each time.
            if (dragMode == 12) {
                if (layerSnapshot != null && state.selectedLayer >= 0 && state.selectedLayer < state.layers.size()) {
                    updateCropRect();
                    RotatedRect bounds = LayerLayoutUtil.fitLayerToMinimumSize(
                            layerSnapshot,
                            touchDownX - cropRect.left,
                            touchDownY - cropRect.top,
                            touchX - cropRect.left,
                            touchY - cropRect.top,
                            Math.max(1.0f, cropRect.width()),
                            Math.max(1.0f, cropRect.height()),
                            dp(48.0f));
                    ImageStudioCollageProject.Layer layer = state.layers.get(state.selectedLayer);
                    layer.x = bounds.centerX;
                    layer.y = bounds.centerY;
                    layer.width = bounds.width;
                    layer.height = bounds.height;
                    layer.rotationDegrees = bounds.rotationDegrees;
                    dirty = true;
                    invalidate();
                }
            } else {
                // Change since the previous event, used for the incremental crop pan.
                float dx = touchX - lastX;
                float dy = touchY - lastY;
                if (state.selectedLayer >= 0 && state.selectedLayer < state.layers.size()) {
                    ImageStudioCollageProject.Layer layer = state.layers.get(state.selectedLayer);
                    TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
                    if (template != null) {
                        if ("freeform".equals(template.mode)) {
                            if (layerSnapshot != null) {
                                updateCropRect();
                                // lastX + dx − touchDownX equals touchX − touchDownX, so the
                                // snapshot is moved by the total displacement rather than step by
                                // step.
                                RotatedRect bounds = LayerLayoutUtil.layerBounds(layerSnapshot, lastX + dx - touchDownX, lastY + dy - touchDownY, Math.max(1.0f, cropRect.width()), Math.max(1.0f, cropRect.height()));
                                layer.x = bounds.centerX;
                                layer.y = bounds.centerY;
                                layer.width = bounds.width;
                                layer.height = bounds.height;
                                layer.rotationDegrees = bounds.rotationDegrees;
                                dirty = true;
                                invalidate();
                            }
                        } else {
                            // Pan the image inside its cell; offsets are clamped to [-1, 1]
                            RectF bounds = CollageRenderer.layerBoundsWithMargin(contentRect, layer, state.outerMargin, state.spacing);
                            // A drag across the full cell width changes the offset by 2. For
                            // example, 50 px across a 200 px cell adds 0.5.
                            layer.cropOffsetX = Math.max(-1.0, Math.min(1.0, layer.cropOffsetX + dx / Math.max(1.0f, bounds.width()) * 2.0f));
                            layer.cropOffsetY = Math.max(-1.0, Math.min(1.0, layer.cropOffsetY + dy / Math.max(1.0f, bounds.height()) * 2.0f));
                            dirty = true;
                            invalidate();
                        }
                    }
                }
            }
            lastX = touchX;
            lastY = touchY;
            // Freeform moves and resizes send no preview here, so the owner only sees them on
            // commit; other templates preview after each change.
            if (dirty && listener != null && !isFreeformTemplate()) {
                ImageStudioCollageProject.State preview = state.copy();
                CollageChangeListener changeListener = listener.controller.callbacks;
                if (changeListener != null) {
                    changeListener.onStatePreview(preview);
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() >= 2) {
                // Sets the pinch baseline as soon as a second finger lands.
                pinchDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture restores the snapshot and sends no callback, then resets all
            // gesture fields.
            getParent().requestDisallowInterceptTouchEvent(false);
            if (stateSnapshot != null) {
                state = stateSnapshot.copy();
                invalidate();
            }
            dirty = false;
            stateSnapshot = null;
            layerSnapshot = null;
            selectedText = null;
            dragMode = 1;
            moved = false;
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // Commits a copy, so later local edits cannot change what the callback received.
            if (dirty && listener != null) {
                ImageStudioCollageProject.State committed = state.copy();
                CollageChangeListener changeListener = listener.controller.callbacks;
                if (changeListener != null) {
                    changeListener.onStateCommitted(committed);
                }
            }
            // A tap on the edit handle opens the text editor dialog
            if (!moved && selectedText != null && dragMode == 4 && listener != null) {
                String textId = selectedText.id;
                ImageStudioCollageView controller = listener.controller;
                // Skips this while the controller is loading or already has a dialog open. The
                // text is looked up in the controller's own state, not in the overlay copy.
                if (!controller.loading) {
                    ImageStudioCollageProject.State projectState = controller.state;
                    if (projectState != null && textId != null && controller.dialog == null) {
                        ArrayList<ImageStudioCollageProject.PosterText> texts = projectState.posterTexts;
                        int size = texts.size();
                        ImageStudioCollageProject.PosterText target = null;
                        for (int i = 0; i < size; i++) {
                            ImageStudioCollageProject.PosterText candidate = texts.get(i);
                            if (textId.equals(candidate.id)) {
                                target = candidate;
                                break;
                            }
                        }
                        if (target != null) {
                            // The editor works against this copy of the controller state, taken
                            // when the dialog opens.
                            ImageStudioCollageProject.State editState = controller.state.copy();
                            Dialog dialog = new Dialog(controller.getContext());
                            dialog.setContentView(new PosterTextPanel(controller.getContext(), target, new TextEditResult(controller, editState, dialog)));
                            dialog.setCanceledOnTouchOutside(false);
                            // The dialog is created with outside touches not cancelling it, so it
                            // closes only through its own controls or back navigation.
                            dialog.setOnDismissListener(new DismissListener(controller, 1));
                            Window window = dialog.getWindow();
                            if (window != null) {
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                WindowManager.LayoutParams attributes = window.getAttributes();
                                attributes.gravity = Gravity.BOTTOM;
                                // The window is anchored to the bottom and dims the screen behind
                                // it.
                                attributes.dimAmount = 0.48f;
                                window.setAttributes(attributes);
                            }
                            // Stored before show so another tap cannot open a second editor while
                            // this one exists.
                            controller.dialog = dialog;
                            dialog.show();
                            if (window != null) {
                                // Full width; the height is the controller height minus 40 dp,
                                // capped at 620 dp. For example, at density 2 with a controller
                                // height of 1600 px, min(1520, 1240) = 1240 px.
                                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(controller.getHeight() - controller.dpToPx(40.0f), controller.dpToPx(620.0f)));
                            }
                        }
                    }
                }
            }
            // Per-gesture fields are reset so the next ACTION_DOWN starts clean.
            dirty = false;
            stateSnapshot = null;
            layerSnapshot = null;
            selectedText = null;
            dragMode = 1;
            moved = false;
            return true;
        }
        // Other actions, such as a lifted second pointer, are consumed without effect and leave
        // pinchDistance as it was.
        return true;
    }
}
