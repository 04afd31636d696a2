/*
 * Routes touches on the photo editor's views to one of several gesture handlers, chosen by the
 * fixed mode given at construction. Mode 0 samples the colour under the finger and snaps its hue
 * to one of eight colour channels. Mode 1 goes through handleTouch, which moves and resizes
 * stickers, edits the crop rectangle, or pans and zooms the preview, depending on the editor's
 * state. Mode 2 feeds clamped, normalised curve coordinates to the listener, and any other mode
 * only toggles the pressed and loading state. All gesture state lives in fields of the shared
 * PhotoEditorView, so ACTION_DOWN must set the baselines that later move and up events read, and
 * every path that returns reports the event as consumed.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.camera.DoubleRect;

public final class StudioTouchListener implements View.OnTouchListener {
    /**
     * Fixed dispatch key for onTouch: 0 samples hue channels, 1 runs handleTouch, 2 edits curves,
     * and any other value only drives the pressed and loading feedback.
     */
    public final int mode;
    /**
     * Holds all gesture state; this listener reads and writes the editor's fields directly instead
     * of keeping its own copies.
     */
    public final PhotoEditorView editor;

    public StudioTouchListener(PhotoEditorView editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    /**
     * Picks among three gesture models: sticker editing when module is "sticker", crop editing
     * when isParameterOnly() is true, and preview pan and zoom otherwise. Action codes are
     * MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up. The
     * sticker and crop branches add the view's left and top to event coordinates, so touches land
     * in the parent's coordinate space and can be compared with the rectangles from stickerBounds,
     * previewBounds and cropRectInView.
     */
    private final boolean handleTouch(View view, MotionEvent event) {
        PhotoEditorView editor = this.editor;
        if ("sticker".equals(editor.module)) {
            // Without a listener or session there is nowhere to report changes, so the event is
            // swallowed with no state change.
            if (!view.isEnabled() || editor.listener == null || editor.session == null) {
                return true;
            }
            int action = event.getActionMasked();
            float x = event.getX() + view.getLeft();
            float y = event.getY() + view.getTop();
            float[][] directions;
            RectF rect;
            // A new gesture first clears the drag state, then hit-tests the selected sticker's
            // handles, and only after that tests sticker bodies, so a handle that overlaps another
            // sticker still wins.
            if (action == 0) {
                editor.draggedStickerIndex = -1;
                editor.touchMode = 0;
                editor.stickerGestureActive = false;
                rect = editor.stickerBounds(editor.selectedStickerIndex);
                if (rect != null) {
                    // Handles are laid out on a box at least 72dp per side, so tiny stickers keep
                    // their handles apart; a 30dp-wide sticker still gets a half-width of 36dp.
                    float handleRadius = editor.dp(72);
                    float handleHalfWidth = Math.max(rect.width(), handleRadius) / 2.0f;
                    float handleHalfHeight = Math.max(rect.height(), handleRadius) / 2.0f;
                    // The result is used as an offset from the rectangle's centre in the sticker's
                    // unrotated frame, as the ±half-size comparisons below assume.
                    float[] localPoint = PhotoEditorView
                            .rotatePoint(rect, editor.stickerRotation(editor.selectedStickerIndex), x, y);
                    // Handles 1-8 sit on the corners and edge midpoints; 9 drags the sticker itself.
                    directions = new float[][] {
                            {-handleHalfWidth, -handleHalfHeight}, {handleHalfWidth, -handleHalfHeight},
                            {-handleHalfWidth, handleHalfHeight}, {handleHalfWidth, handleHalfHeight},
                            {0.0f, -handleHalfHeight}, {0.0f, handleHalfHeight},
                            {-handleHalfWidth, 0.0f}, {handleHalfWidth, 0.0f}
                    };
                    // A handle counts as hit within 24dp of its point, and the first match in
                    // array order wins, setting touchMode to index+1. The top-left handle (mode 1)
                    // is only active when more than one sticker layer exists.
                    for (int i = 0; i < directions.length; i++) {
                        if ((i != 0 || editor.session.getStickerLayers().size() > 1)
                                && Math.hypot(localPoint[0] - directions[i][0], localPoint[1] - directions[i][1])
                                <= editor.dp(24)) {
                            editor.touchMode = i + 1;
                            editor.draggedStickerIndex = editor.selectedStickerIndex;
                            break;
                        }
                    }
                }
                // With no handle hit, sticker bodies are tested from the highest index down, so
                // the highest-indexed sticker under the finger is picked and switched to mode 9, a
                // plain move.
                if (editor.draggedStickerIndex < 0) {
                    for (int i = editor.session.getStickerLayers().size() - 1; i >= 0; i--) {
                        RectF candidate = editor.stickerBounds(i);
                        if (candidate != null) {
                            float[] localPoint = PhotoEditorView.rotatePoint(candidate, editor.stickerRotation(i), x, y);
                            if (Math.abs(localPoint[0]) <= candidate.width() / 2.0f
                                    && Math.abs(localPoint[1]) <= candidate.height() / 2.0f) {
                                editor.draggedStickerIndex = i;
                                editor.touchMode = 9;
                                break;
                            }
                        }
                    }
                }
                // Snapshots the sticker's transform at touch-down; every move rebuilds the
                // transform from these baselines plus the total displacement since touchDownX/Y,
                // rather than adding up per-event deltas.
                if (editor.draggedStickerIndex >= 0) {
                    editor.selectedStickerIndex = editor.draggedStickerIndex;
                    editor.listener.onSelected(editor.draggedStickerIndex);
                    StickerState sticker = editor.session.getStickerLayers().get(editor.draggedStickerIndex);
                    editor.stickerAtGestureStart = sticker;
                    editor.startScale = sticker.scale;
                    editor.stickerStartPositionX = sticker.offsetX;
                    editor.stickerStartPositionY = sticker.offsetY;
                    editor.stickerStartRotation = sticker.rotation;
                    editor.startWidthScale = sticker.widthScale;
                    editor.startHeightScale = sticker.heightScale;
                    editor.touchDownX = x;
                    editor.touchDownY = y;
                    editor.pinchStartDistance = 0.0f;
                    rect = editor.stickerBounds(editor.draggedStickerIndex);
                    // The box size floors at 72dp, matching the handle layout, and startDistance
                    // floors at 1 so the corner rotate-scale ratio never divides by zero; both
                    // fall back to defaults when bounds are missing.
                    editor.startBoxWidth = rect == null ? editor.dp(72) : Math.max(rect.width(), editor.dp(72));
                    editor.startBoxHeight = rect == null ? editor.dp(72) : Math.max(rect.height(), editor.dp(72));
                    editor.startAngle = rect == null ? 0.0f : (float) Math.atan2(y - rect.centerY(), x - rect.centerX());
                    editor.startDistance = rect == null
                            ? 1.0f
                            : Math.max(1.0f, (float) Math.hypot(x - rect.centerX(), y - rect.centerY()));
                } else {
                    // A tap on empty space clears the selection and the start snapshot.
                    editor.selectedStickerIndex = -1;
                    editor.stickerAtGestureStart = null;
                }
                editor.invalidate();
            } else if (editor.draggedStickerIndex >= 0) {
                // A second finger turns any handle gesture into a mode 9 move or pinch and
                // re-baselines everything. The anchor becomes the midpoint of the first two
                // pointers, so the sticker does not jump.
                if (action == 5 && event.getPointerCount() >= 2) {
                    editor.touchMode = 9;
                    editor.pinchStartDistance = PhotoEditorView.pointerDistance(event);
                    StickerState sticker = editor.session.getStickerLayers().get(editor.draggedStickerIndex);
                    editor.startScale = sticker.scale;
                    editor.stickerStartPositionX = sticker.offsetX;
                    editor.stickerStartPositionY = sticker.offsetY;
                    editor.stickerStartRotation = sticker.rotation;
                    editor.startWidthScale = sticker.widthScale;
                    editor.startHeightScale = sticker.heightScale;
                    editor.touchDownX = (event.getX(0) + event.getX(1)) / 2.0f + view.getLeft();
                    editor.touchDownY = (event.getY(0) + event.getY(1)) / 2.0f + view.getTop();
                } else if (action == 6) {
                    editor.pinchStartDistance = 0.0f;
                    StickerState sticker = editor.session.getStickerLayers().get(editor.draggedStickerIndex);
                    editor.startScale = sticker.scale;
                    editor.stickerStartPositionX = sticker.offsetX;
                    editor.stickerStartPositionY = sticker.offsetY;
                    editor.touchDownX = PhotoEditorView.averageX(event, event.getActionIndex()) + view.getLeft();
                    editor.touchDownY = PhotoEditorView.averageY(event, event.getActionIndex()) + view.getTop();
                } else {
                    // Only modes 4–9 transform on move. Modes 1–3 are tap handles that act on
                    // release, so their moves fall through to the consume-and-ignore return below.
                    if (action == 2 && editor.touchMode >= 4) {
                        RectF workspace = editor.previewBounds();
                        rect = editor.stickerBounds(editor.draggedStickerIndex);
                        if (rect == null) {
                            return true;
                        }
                        // The focus point is the midpoint of the first two pointers while
                        // pinching, otherwise the single pointer, converted the same way as x and
                        // y.
                        float focusX = event.getPointerCount() >= 2
                                ? (event.getX(0) + event.getX(1)) / 2.0f + view.getLeft() : x;
                        float focusY = event.getPointerCount() >= 2
                                ? (event.getY(0) + event.getY(1)) / 2.0f + view.getTop() : y;
                        double scale = editor.startScale;
                        double rotation = editor.stickerStartRotation;
                        double widthScale = editor.startWidthScale;
                        double heightScale = editor.startHeightScale;
                        double offsetX = editor.stickerStartPositionX;
                        double offsetY = editor.stickerStartPositionY;
                        // A pinch scales by the ratio of current to starting finger span, for
                        // example 200 px spread to 300 px gives scale ×1.5. It needs a start span
                        // above 1 px to avoid dividing by almost zero, and it overrides the handle
                        // modes.
                        if (event.getPointerCount() >= 2 && editor.pinchStartDistance > 1.0f) {
                            scale *= PhotoEditorView.pointerDistance(event) / editor.pinchStartDistance;
                        } else if (editor.touchMode == 4) {
                            rotation += Math.toDegrees(
                                    (float) Math.atan2(y - rect.centerY(), x - rect.centerX()) - editor.startAngle);
                            scale *= Math.max(0.1, Math.hypot(x - rect.centerX(), y - rect.centerY()) / editor.startDistance);
                        } else if (editor.touchMode >= 5 && editor.touchMode <= 8) {
                            // Edge handles 5 top, 6 bottom, 7 left and 8 right. The drag is
                            // rotated into the sticker's frame, and the sign makes an outward drag
                            // positive. The factor is 1 + pixels / start box side, floored at
                            // 0.25. Example: dragging the right handle 50 px outward on a 200 px
                            // box gives widthScale ×1.25.
                            float[] delta = PhotoEditorView.rotatePoint(
                                    new RectF(0.0f, 0.0f, 0.0f, 0.0f), editor.stickerRotation(editor.draggedStickerIndex),
                                    focusX - editor.touchDownX, focusY - editor.touchDownY);
                            boolean horizontalHandle = editor.touchMode >= 7;
                            int sign = editor.touchMode == 5 || editor.touchMode == 7 ? -1 : 1;
                            float axisPixels = horizontalHandle ? delta[0] : delta[1];
                            float pixels = sign * axisPixels;
                            double factor = Math.max(
                                    0.25, 1.0f + pixels / (horizontalHandle ? editor.startBoxWidth : editor.startBoxHeight));
                            if (horizontalHandle) {
                                widthScale *= factor;
                            } else {
                                heightScale *= factor;
                            }
                            // Shifts the centre by half the axis drag along the handle's rotated
                            // axis, converted to image units. While the factor stays above its
                            // floor, this keeps the opposite edge roughly fixed as the dragged
                            // edge follows the finger.
                            double radians = Math.toRadians(editor.stickerRotation(editor.draggedStickerIndex));
                            float localDx = (float) ((horizontalHandle ? axisPixels : -axisPixels)
                                    * (horizontalHandle ? Math.cos(radians) : Math.sin(radians)) / 2.0);
                            float localDy = (float) ((horizontalHandle ? axisPixels : axisPixels)
                                    * (horizontalHandle ? Math.sin(radians) : Math.cos(radians)) / 2.0);
                            float[] imageDelta = editor.screenToImageDelta(localDx, localDy, workspace, rect);
                            offsetX += imageDelta[0];
                            offsetY += imageDelta[1];
                        } else {
                            // Mode 9, or two fingers without a usable start span, translates by
                            // the focus displacement since touch-down, converted from screen to
                            // image units against the preview and sticker rectangles.
                            float[] imageDelta = editor.screenToImageDelta(
                                    focusX - editor.touchDownX, focusY - editor.touchDownY, workspace, rect);
                            offsetX += imageDelta[0];
                            offsetY += imageDelta[1];
                        }
                        // stickerGestureActive records that something moved, so release commits
                        // and cancel reverts. The trailing false marks this as a live, non-final
                        // update.
                        editor.stickerGestureActive = true;
                        editor.transformChanged = true;
                        editor.listener.onTransformChanged(
                                editor.draggedStickerIndex, scale, offsetX, offsetY, rotation, widthScale, heightScale, false);
                        editor.invalidate();
                        return true;
                    }
                    // Every other non-terminal action, including moves in modes 1–3, is consumed
                    // with no effect.
                    if (action != 1 && action != 3) {
                        return true;
                    }
                    // A cancel after movement hands the touch-down snapshot back through
                    // onOverlayChanged and clears transformChanged; a cancel without movement only
                    // resets.
                    if (action == 3 && editor.stickerGestureActive && editor.stickerAtGestureStart != null) {
                        editor.listener.onOverlayChanged(editor.draggedStickerIndex, editor.stickerAtGestureStart);
                        editor.transformChanged = false;
                    } else if (action == 1 && editor.touchMode == 1) {
                        editor.listener.onStepChanged(editor.draggedStickerIndex);
                    } else if (action == 1 && editor.touchMode == 2) {
                        editor.listener.onProgress(editor.draggedStickerIndex);
                    } else if (action == 1 && editor.touchMode == 3) {
                        editor.listener.onModeChanged(editor.draggedStickerIndex);
                    } else if (action == 1 && editor.stickerGestureActive) {
                        // Reads the sticker back from the session, so the final report with true
                        // carries whatever values the listener stored during the live updates.
                        StickerState sticker = editor.session.getStickerLayers().get(editor.draggedStickerIndex);
                        editor.listener.onTransformChanged(
                                editor.draggedStickerIndex, sticker.scale, sticker.offsetX, sticker.offsetY, sticker.rotation,
                                sticker.widthScale, sticker.heightScale, true);
                    }
                    // Clearing draggedStickerIndex makes later events ignored by the >= 0 guard
                    // until the next ACTION_DOWN.
                    editor.draggedStickerIndex = -1;
                    editor.touchMode = 0;
                    editor.stickerAtGestureStart = null;
                    editor.stickerGestureActive = false;
                    editor.invalidate();
                }
            }
        } else {
            if (editor.isParameterOnly()) {
                if (!view.isEnabled() || editor.listener == null || editor.session == null) {
                    return true;
                }
                int action = event.getActionMasked();
                float x = event.getX() + view.getLeft();
                float y = event.getY() + view.getTop();
                // Prefers geometryImage over image. The on-screen image rectangle is recomputed on
                // every event, so hit tests and clamping follow the current layout.
                Bitmap bitmap = editor.geometryImage == null ? editor.image : editor.geometryImage;
                RectF viewportRect = editor.previewBounds();
                RectF imageRect;
                // A missing or recycled bitmap yields an empty rectangle, and the event is then
                // dropped below.
                if (bitmap == null || bitmap.isRecycled()) {
                    imageRect = new RectF();
                } else if (editor.geometryImage == null || editor.session == null) {
                    imageRect = PhotoEditorView.fitBitmapRect(bitmap, viewportRect);
                } else {
                    imageRect = PhotoEditorView.fitAspectRect(viewportRect, editor.geometryFor(bitmap));
                }
                if (imageRect.isEmpty()) {
                    return true;
                }
                if (action == 0) {
                    // Starts from the pending crop if one is still showing, otherwise from the
                    // session's crop mapped into the view; either way pendingCropRect now mirrors
                    // the gesture base.
                    editor.cropGestureStart = editor.pendingCropRect == null ? editor.cropRectInView(imageRect) : editor.pendingCropRect;
                    editor.pendingCropRect = editor.cropGestureStart;
                    // 1: outside the crop, 2: inside it, 3-10: a corner or edge handle.
                    if (editor.isCropEditable()) {
                        // Handles are listed corners first (3 top-left, 5 top-right, 7
                        // bottom-right, 9 bottom-left), then edges (4 top, 6 right, 8 bottom, 10
                        // left), so where boxes overlap a corner wins. Edge handles only exist in
                        // free crop.
                        DoubleRect crop = editor.cropGestureStart;
                        double touchRadius = editor.dp(24);
                        boolean freeCrop = editor.session.isFreeCrop();
                        int[] handles = {3, 5, 7, 9, 4, 6, 8, 10};
                        int hitHandle = 0;
                        for (int i = 0; i < handles.length; i++) {
                            int handle = handles[i];
                            if (freeCrop || handle != 4 && handle != 6 && handle != 8 && handle != 10) {
                                double hitSize = touchRadius * 2.0;
                                // Each hit box is 48dp but capped at a third of the crop side, so
                                // boxes never cover the whole crop and leave the middle for
                                // moving. With dp(24) at 60 px and a 90 px wide crop, the width
                                // shrinks to 30 px. Boxes sit inside the crop at their corner or
                                // edge.
                                double hitWidth = Math.min(hitSize, crop.width() / 3.0);
                                double hitHeight = Math.min(hitSize, crop.height() / 3.0);
                                boolean left = handle == 3 || handle == 10 || handle == 9;
                                boolean right = handle == 5 || handle == 6 || handle == 7;
                                boolean top = handle == 3 || handle == 4 || handle == 5;
                                boolean bottom = handle == 9 || handle == 8 || handle == 7;
                                double hitLeft = left ? crop.left
                                        : right ? crop.right - hitWidth : crop.centerX() - hitWidth / 2.0;
                                double hitTop = top ? crop.top
                                        : bottom ? crop.bottom - hitHeight : crop.centerY() - hitHeight / 2.0;
                                if (x >= hitLeft && x <= hitLeft + hitWidth && y >= hitTop && y <= hitTop + hitHeight) {
                                    hitHandle = handle;
                                    break;
                                }
                            }
                        }
                        // A touch that hits no handle becomes a move (2) inside the crop or an
                        // outside touch (1).
                        if (hitHandle == 0) {
                            hitHandle = crop.contains(x, y) ? 2 : 1;
                        }
                        editor.cropHandle = hitHandle;
                    } else {
                        editor.cropHandle = editor.cropGestureStart.contains(x, y) ? 2 : 1;
                    }
                    // An outside touch abandons the gesture; a null cropGestureStart makes later
                    // move, pointer-up and up events ignored.
                    if (editor.cropHandle == 1) {
                        editor.pendingCropRect = null;
                        editor.cropGestureStart = null;
                        return true;
                    }
                    editor.dragStartX = x;
                    editor.dragStartY = y;
                    editor.pinchStartSpan = 0.0f;
                    editor.pinchActive = false;
                    // Keeps the view alive and stops ancestors from intercepting, so a scrolling
                    // parent cannot steal the drag; both are undone on release.
                    view.setHasTransientState(true);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    editor.scheduleFrame();
                } else if (action == 5 && editor.isCropEditable()
                        && event.getPointerCount() >= 2 && editor.pendingCropRect != null) {
                    // A second finger on an editable crop re-bases on the current pending
                    // rectangle. The pinch only activates with a span above 1 px, which avoids
                    // dividing by nearly zero later.
                    editor.cropGestureStart = editor.pendingCropRect;
                    editor.pinchStartSpan = PhotoEditorView.pointerDistance(event);
                    editor.pinchActive = editor.pinchStartSpan > 1.0f;
                    editor.scheduleFrame();
                } else {
                    if (action == 2 && editor.cropGestureStart != null) {
                        // A non-editable crop can only be moved, so multi-finger moves are
                        // ignored.
                        if (!editor.isCropEditable() && event.getPointerCount() >= 2) {
                            return true;
                        }
                        DoubleRect bounds = new DoubleRect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom, false);
                        // Minimum size: 48dp capped at the image for free crop. Fixed aspect uses
                        // a quarter of the full-viewport crop, at least 48dp, capped at the image.
                        // Example: an 800 px image whose full crop is 800 px gets a 200 px minimum
                        // width when 48dp is smaller.
                        double minimumWidth = editor.session == null || editor.session.isFreeCrop()
                                ? Math.min(editor.dp(48), imageRect.width())
                                : Math.min(
                                imageRect.width(),
                                Math.max(editor.dp(48), editor.cropRectForViewport(imageRect, 1.0, 0.0, 0.0).width() / 4.0));
                        double minimumHeight = editor.session == null || editor.session.isFreeCrop()
                                ? Math.min(editor.dp(48), imageRect.height())
                                : Math.min(
                                imageRect.height(),
                                Math.max(editor.dp(48), editor.cropRectForViewport(imageRect, 1.0, 0.0, 0.0).height() / 4.0));
                        // The pinch scales the crop about its fixed centre. The upper limit keeps
                        // it inside the image on the nearer side, and it is applied last, so it
                        // beats the minimum. Example: a 200 px crop centred 150 px from the left
                        // and 250 px from the right edge caps at 2·150/200 = 1.5, so a 2.0 pinch
                        // gives 1.5.
                        if (event.getPointerCount() >= 2 && editor.pinchActive
                                && editor.pinchStartSpan > 1.0f) {
                            DoubleRect cropBase = editor.cropGestureStart;
                            double pinchScale = PhotoEditorView.pointerDistance(event) / editor.pinchStartSpan;
                            double minimumScale = Math.max(
                                    minimumWidth / Math.max(1.0, cropBase.width()),
                                    minimumHeight / Math.max(1.0, cropBase.height()));
                            double maximumScale = Math.min(
                                    Math.min(
                                            2.0 * Math.min(cropBase.centerX() - imageRect.left,
                                                    imageRect.right - cropBase.centerX())
                                                    / Math.max(1.0, cropBase.width()),
                                            2.0 * Math.min(cropBase.centerY() - imageRect.top,
                                                    imageRect.bottom - cropBase.centerY())
                                                    / Math.max(1.0, cropBase.height())),
                                    Math.max(minimumScale, pinchScale));
                            double pinchWidth = cropBase.width() * maximumScale;
                            double pinchHeight = cropBase.height() * maximumScale;
                            editor.pendingCropRect = new DoubleRect(
                                    cropBase.centerX() - pinchWidth * 0.5, cropBase.centerY() - pinchHeight * 0.5,
                                    cropBase.centerX() + pinchWidth * 0.5, cropBase.centerY() + pinchHeight * 0.5, false);
                        } else if (editor.session.isFreeCrop()) {
                            // Free-aspect drags hand the handle, total drag and limits to
                            // BoundsMath.resizeRect.
                            editor.pendingCropRect = BoundsMath.resizeRect(editor.cropGestureStart, editor.cropHandle, x - editor.dragStartX,
                                    y - editor.dragStartY, bounds, minimumWidth, minimumHeight);
                        } else {
                            DoubleRect base = editor.cropGestureStart;
                            int handle = editor.cropHandle;
                            double deltaX = x - editor.dragStartX;
                            double deltaY = y - editor.dragStartY;
                            if (handle == 1) {
                                editor.pendingCropRect = base;
                            } else if (handle == 2) {
                                // The move handle goes through resizeRect with handle 2, the same
                                // call free crop uses.
                                editor.pendingCropRect = BoundsMath.resizeRect(base, handle, deltaX, deltaY, bounds, minimumWidth, minimumHeight);
                            } else {
                                // Fixed-aspect resize: scale about the opposite corner or edge.
                                boolean left = handle == 3 || handle == 10 || handle == 9;
                                boolean right = handle == 5 || handle == 6 || handle == 7;
                                boolean top = handle == 3 || handle == 4 || handle == 5;
                                boolean bottom = handle == 9 || handle == 8 || handle == 7;
                                double leadingX = left ? base.left : right ? base.right : base.centerX();
                                double leadingY = top ? base.top : bottom ? base.bottom : base.centerY();
                                double anchorX = left ? base.right : right ? base.left : base.centerX();
                                double anchorY = top ? base.bottom : bottom ? base.top : base.centerY();
                                // The scale is the drag projected onto the anchor-to-handle
                                // vector, (dragged·pivot)/|pivot|². Corner 7 of a 200×100 crop has
                                // pivot (200,100); a (+20,+10) drag gives 55000/50000 = 1.1.
                                // Bottom edge 8 with pivot (0,100) and drag (+50,+20) gives
                                // 12000/10000 = 1.2, so the sideways part is ignored.
                                double pivotVectorX = leadingX - anchorX;
                                double pivotVectorY = leadingY - anchorY;
                                double draggedVectorX = leadingX + deltaX - anchorX;
                                double draggedVectorY = leadingY + deltaY - anchorY;
                                double pivotLengthSquared = pivotVectorX * pivotVectorX + pivotVectorY * pivotVectorY;
                                double requestedScale = (draggedVectorX * pivotVectorX + draggedVectorY * pivotVectorY)
                                        / Math.max(1.0E-6, pivotLengthSquared);
                                // On an axis where the handle is centred, the crop grows
                                // symmetrically about the anchor, so the room is twice the smaller
                                // gap to the bounds. Otherwise the room runs from the anchor to
                                // the bound on the dragged side.
                                double availableWidth = pivotVectorX == 0.0
                                        ? Math.min(anchorX - bounds.left, bounds.right - anchorX) * 2.0
                                        : left ? anchorX - bounds.left : bounds.right - anchorX;
                                double availableHeight = pivotVectorY == 0.0
                                        ? Math.min(anchorY - bounds.top, bounds.bottom - anchorY) * 2.0
                                        : top ? anchorY - bounds.top : bounds.bottom - anchorY;
                                double minimumScale = Math.max(
                                        minimumWidth / Math.max(1.0, base.width()),
                                        minimumHeight / Math.max(1.0, base.height()));
                                double allowedWidthScale = availableWidth / Math.max(1.0, base.width());
                                double allowedHeightScale = availableHeight / Math.max(1.0, base.height());
                                // Clamps the requested scale up to the minimum, then down to the
                                // room on both axes; room wins if the two conflict. Both sides use
                                // one factor, so the aspect ratio is kept.
                                double appliedScale = Math.min(
                                        Math.min(allowedWidthScale, allowedHeightScale),
                                        Math.max(minimumScale, requestedScale));
                                double resizedWidth = base.width() * appliedScale;
                                double resizedHeight = base.height() * appliedScale;
                                // Rebuilds the rectangle from the anchor: centred on axes where
                                // the handle is centred, otherwise extending from the anchor
                                // towards the dragged side.
                                editor.pendingCropRect = new DoubleRect(
                                        pivotVectorX == 0.0 ? anchorX - resizedWidth / 2.0 : left ? anchorX - resizedWidth : anchorX,
                                        pivotVectorY == 0.0 ? anchorY - resizedHeight / 2.0 : top ? anchorY - resizedHeight : anchorY,
                                        pivotVectorX == 0.0 ? anchorX + resizedWidth / 2.0 : left ? anchorX : anchorX + resizedWidth,
                                        pivotVectorY == 0.0 ? anchorY + resizedHeight / 2.0 : top ? anchorY : anchorY + resizedHeight,
                                        false);
                            }
                        }
                        editor.scheduleFrame();
                        return true;
                    }
                    // A lifted finger commits the pending rectangle as the new base, restarts the
                    // drag from the pointer average, ends any pinch and switches to the move
                    // handle, so the remaining finger drags the crop without a jump.
                    if (action == 6 && editor.cropGestureStart != null) {
                        int pointerIndex = event.getActionIndex();
                        editor.cropGestureStart = editor.pendingCropRect;
                        editor.dragStartX = PhotoEditorView.averageX(event, pointerIndex) + view.getLeft();
                        editor.dragStartY = PhotoEditorView.averageY(event, pointerIndex) + view.getTop();
                        editor.pinchStartSpan = 0.0f;
                        editor.pinchActive = false;
                        editor.cropHandle = 2;
                    } else {
                        // Past this point, only the up or cancel of an active crop gesture
                        // remains.
                        if (action != 1 && action != 3 || editor.cropGestureStart == null) {
                            return true;
                        }
                        view.setHasTransientState(false);
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        DoubleRect draggedCrop = editor.pendingCropRect;
                        DoubleRect currentCrop = editor.cropRectInView(imageRect);
                        // Only an up counts, and only if some edge moved more than half a pixel
                        // from the session's crop; a cancel never commits.
                        boolean changed = action == 1 && draggedCrop != null
                                && (Math.abs(draggedCrop.left - currentCrop.left) > 0.5
                                || Math.abs(draggedCrop.top - currentCrop.top) > 0.5
                                || Math.abs(draggedCrop.right - currentCrop.right) > 0.5
                                || Math.abs(draggedCrop.bottom - currentCrop.bottom) > 0.5);
                        editor.cropGestureStart = null;
                        editor.cropHandle = 1;
                        editor.pinchStartSpan = 0.0f;
                        editor.pinchActive = false;
                        if (changed) {
                            // Converts to fractions of the image rectangle, floored at a 1 px
                            // span, before normalising and reporting. Example: image left 100 and
                            // width 800 with crop left 300 gives 0.25.
                            double boundLeft = imageRect.left;
                            double boundTop = imageRect.top;
                            double boundRight = imageRect.right;
                            double boundBottom = imageRect.bottom;
                            DoubleRect normalizedCrop = BoundsMath.normalizedRect(
                                    (draggedCrop.left - boundLeft) / Math.max(1.0, boundRight - boundLeft),
                                    (draggedCrop.top - boundTop) / Math.max(1.0, boundBottom - boundTop),
                                    (draggedCrop.right - boundLeft) / Math.max(1.0, boundRight - boundLeft),
                                    (draggedCrop.bottom - boundTop) / Math.max(1.0, boundBottom - boundTop));
                            editor.listener.onCropChanged(normalizedCrop.left, normalizedCrop.top,
                                    normalizedCrop.right, normalizedCrop.bottom);
                        } else {
                            // When nothing changed, dropping the pending rectangle makes the next
                            // touch-down start from cropRectInView again.
                            editor.pendingCropRect = null;
                        }
                        editor.scheduleFrame();
                    }
                }
            } else {
                // Preview pan and zoom works in view-local coordinates, with no left and top
                // offset, and needs no session.
                if (!view.isEnabled() || editor.listener == null) {
                    return true;
                }
                int action = event.getActionMasked();
                if (action == 0) {
                    // Each gesture starts from an identity offset and scale; the result is only
                    // handed over on release, not kept here.
                    editor.handlingTouch = true;
                    editor.lastTouchX = event.getX();
                    editor.lastTouchY = event.getY();
                    editor.previewOffsetX = 0.0f;
                    editor.previewOffsetY = 0.0f;
                    editor.gestureStartOffsetX = 0.0f;
                    editor.gestureStartOffsetY = 0.0f;
                    editor.previewScale = 1.0f;
                    editor.gestureStartScale = 1.0f;
                    editor.zoomStartSpan = 0.0f;
                    event.getPointerId(0);
                    view.setHasTransientState(true);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == 5 && event.getPointerCount() >= 2) {
                    // A second finger re-baselines offset and scale at their current values and
                    // takes the pointer average as the new anchor, so the view does not jump.
                    editor.gestureStartOffsetX = editor.previewOffsetX;
                    editor.gestureStartOffsetY = editor.previewOffsetY;
                    editor.lastTouchX = PhotoEditorView.averageX(event, -1);
                    editor.lastTouchY = PhotoEditorView.averageY(event, -1);
                    editor.zoomStartSpan = PhotoEditorView.pointerDistance(event);
                    editor.gestureStartScale = editor.previewScale;
                } else if (action == 2 && editor.handlingTouch) {
                    // The offset is the baseline plus the focus displacement, with the focus at
                    // the midpoint of the first two pointers. Zoom is the span ratio clamped to
                    // 0.5–4; from a 1.0 baseline, 100→250 px gives 2.5 and 100→500 px is capped at
                    // 4.
                    float currentX = event.getPointerCount() >= 2
                            ? (event.getX(0) + event.getX(1)) * 0.5f : event.getX();
                    float currentY = event.getPointerCount() >= 2
                            ? (event.getY(0) + event.getY(1)) * 0.5f : event.getY();
                    editor.previewOffsetX = editor.gestureStartOffsetX + currentX - editor.lastTouchX;
                    editor.previewOffsetY = editor.gestureStartOffsetY + currentY - editor.lastTouchY;
                    if (event.getPointerCount() >= 2 && editor.zoomStartSpan > 1.0f) {
                        editor.previewScale = Math.max(0.5f,
                                Math.min(4.0f, editor.gestureStartScale * PhotoEditorView.pointerDistance(event) / editor.zoomStartSpan));
                    }
                    editor.scheduleFrame();
                } else if (action == 6 && editor.handlingTouch) {
                    int pointerIndex = event.getActionIndex();
                    // A lifted finger re-baselines offset, anchor and scale and ends the span
                    // zoom, so the remaining finger pans from where it is.
                    editor.gestureStartOffsetX = editor.previewOffsetX;
                    editor.gestureStartOffsetY = editor.previewOffsetY;
                    editor.lastTouchX = PhotoEditorView.averageX(event, pointerIndex);
                    editor.lastTouchY = PhotoEditorView.averageY(event, pointerIndex);
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        if (i != pointerIndex) {
                            event.getPointerId(i);
                            break;
                        }
                    }
                    editor.zoomStartSpan = 0.0f;
                    editor.gestureStartScale = editor.previewScale;
                } else {
                    // Only up or cancel of an active gesture gets past this point.
                    if (action != 1 && action != 3 || !editor.handlingTouch) {
                        return true;
                    }
                    float zoom = editor.previewScale;
                    // Offsets become negated fractions of twice the view size, floored at 1 px;
                    // for example +250 px on a 1000 px wide view gives −0.5.
                    double offsetX = editor.previewOffsetX * -2.0 / Math.max(1, view.getWidth());
                    double offsetY = editor.previewOffsetY * -2.0 / Math.max(1, view.getHeight());
                    editor.handlingTouch = false;
                    view.setHasTransientState(false);
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    // Commits through onColorChanged only on up, and only when zoom or either
                    // offset moved past 0.002; a cancel or negligible change calls resetZoom
                    // instead.
                    if (action == 1 && (Math.abs(zoom - 1.0f) > 0.002
                            || Math.abs(offsetX) > 0.002 || Math.abs(offsetY) > 0.002)) {
                        editor.listener.onColorChanged(zoom, offsetX, offsetY);
                    } else {
                        editor.resetZoom();
                    }
                    editor.scheduleFrame();
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        final PhotoEditorView editor = this.editor;
        // Each mode handles events independently; only mode 1 shares code with handleTouch.
        switch (mode) {
            case 0: {
                EditSession es = editor.session;
                // Without a session or listener nothing can be sampled or reported, so the event
                // is swallowed.
                if (!view.isEnabled() || es == null || editor.listener == null) {
                    return true;
                }
                int tmAction = event.getActionMasked();
                // Pointer-down and pointer-up are ignored, so sampling follows only the primary
                // pointer's down, move, up and cancel.
                if (tmAction != MotionEvent.ACTION_DOWN && tmAction != MotionEvent.ACTION_MOVE
                        && tmAction != MotionEvent.ACTION_UP && tmAction != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                if (tmAction == MotionEvent.ACTION_DOWN) {
                    // Touch-down records the current "globalHLS" selection, defaulting to "red",
                    // in both colour-key fields before sampling starts.
                    editor.selectedColorKey = editor.lastColorKey = es.getSelection("globalHLS", "red");
                }
                if (tmAction == MotionEvent.ACTION_CANCEL) {
                    editor.flushPendingSelection();
                    return true;
                }
                // Samples originalImage while comparing is set, otherwise image; with no usable
                // bitmap only a release flushes.
                Bitmap hslBitmap = editor.comparing ? editor.originalImage : editor.image;
                if (hslBitmap == null || hslBitmap.isRecycled()) {
                    if (tmAction == MotionEvent.ACTION_UP) {
                        editor.flushPendingSelection();
                    }
                    return true;
                }
                // Maps the touch through a fit-centre layout: scale by the smaller ratio and
                // centre the bitmap. Example: a 1080×1920 view and a 2000×1000 bitmap give scale
                // 0.54, a 1080×540 image and top 690. Touches outside are ignored, except that a
                // release flushes.
                float hslScale = Math.min(
                        (float) view.getWidth() / hslBitmap.getWidth(),
                        (float) view.getHeight() / hslBitmap.getHeight());
                float hslBmpW = hslBitmap.getWidth() * hslScale;
                float hslBmpH = hslBitmap.getHeight() * hslScale;
                float hslLeft = (view.getWidth() - hslBmpW) * 0.5f;
                float hslTop = (view.getHeight() - hslBmpH) * 0.5f;
                float tx = event.getX();
                float ty = event.getY();
                if (tx < hslLeft || tx >= hslLeft + hslBmpW || ty < hslTop || ty >= hslTop + hslBmpH) {
                    if (tmAction == MotionEvent.ACTION_UP) {
                        editor.flushPendingSelection();
                    }
                    return true;
                }
                // Rounds to the nearest pixel and clamps into the bitmap, so edge touches never
                // index out of range.
                int px = Math.max(0, Math.min(hslBitmap.getWidth() - 1, Math.round((tx - hslLeft) / hslScale)));
                int py = Math.max(0, Math.min(hslBitmap.getHeight() - 1, Math.round((ty - hslTop) / hslScale)));
                int argb = hslBitmap.getPixel(px, py);
                float[] hsv = new float[3];
                Color.colorToHSV(argb, hsv);
                // The sample point and colour are stored before the saturation check, so the
                // marker is drawn even for grey picks.
                editor.hslSampleX = view.getLeft() + tx;
                editor.hslSampleY = view.getTop() + ty;
                editor.hslSampleColor = argb;
                // Saturation below 0.03 has no meaningful hue, so no channel is chosen; release
                // shows a localised toast and flushes the pending selection.
                if (hsv[1] < 0.03f) {
                    if (tmAction == MotionEvent.ACTION_UP) {
                        Toast.makeText(editor.getContext(),
                                editor.localize("image_studio.this_color_is_not_saturated_enough"),
                                Toast.LENGTH_SHORT).show();
                        editor.flushPendingSelection();
                    }
                    editor.invalidate();
                    return true;
                }
                float hue = hsv[0];
                if (!Float.isFinite(hue)) {
                    throw new IllegalArgumentException("Hue is not finite");
                }
                // Snap the touched hue to the nearest channel on the hue circle.
                float normalizedHue = (hue % 360.0f + 360.0f) % 360.0f;
                // Picks the channel with the smallest circular distance, min(d, 360−d). Hue 350 is
                // 10 from 0 and 35 from 315, so index 0. Hue 90 is 30 from both 60 and 120; the
                // strict less-than keeps the earlier, 60.
                float[] channelHues = {0.0f, 30.0f, 60.0f, 120.0f, 180.0f, 240.0f, 275.0f, 315.0f};
                float closestDistance = Float.MAX_VALUE;
                int closestIndex = 0;
                for (int i = 0; i < 8; i++) {
                    float difference = Math.abs(normalizedHue - channelHues[i]);
                    float distance = Math.min(difference, 360.0f - difference);
                    if (distance < closestDistance) {
                        closestIndex = i;
                        closestDistance = distance;
                    }
                }
                List channelKeys = HslChannelsView.CHANNEL_NAMES;
                // Channel names are matched to channelHues by position in CHANNEL_NAMES.
                String channel = (String) channelKeys.get(closestIndex);
                HslChannelsView hslChannels = editor.hslChannelStrip;
                hslChannels.selectedChannel = channelKeys.contains(channel) ? channel : "red";
                hslChannels.updateViews();
                editor.selectedColorKey = channel;
                // Release flushes the pending selection; during down and move the listener is only
                // told when the channel differs from the session's current selection.
                if (tmAction == MotionEvent.ACTION_UP) {
                    editor.flushPendingSelection();
                } else if (!channel.equals(es.getSelection("globalHLS", "red"))) {
                    editor.listener.onToggled(channel, false);
                }
                editor.invalidate();
                return true;
            }

            case 1:
                return handleTouch(view, event);

            case 2: {
                if (!view.isEnabled() || editor.session == null || editor.listener == null) return true;
                int ctAction = event.getActionMasked();
                // Touch-down clears dragLayer, so the listener treats it as a new point rather
                // than a continued drag.
                if (ctAction == MotionEvent.ACTION_DOWN) editor.dragLayer = -1;
                if (ctAction != MotionEvent.ACTION_DOWN && ctAction != MotionEvent.ACTION_MOVE
                        && ctAction != MotionEvent.ACTION_UP && ctAction != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                // Normalises to 0–1 with y flipped so the bottom edge is 0, with zero view sizes
                // floored at 1 px. Example: on a 400 px high view, y = 100 gives 0.75.
                double cx = Math.max(0, Math.min(1, event.getX() / Math.max(1, view.getWidth())));
                double cy = 1 - Math.max(0, Math.min(1, event.getY() / Math.max(1, view.getHeight())));
                boolean ctDone = ctAction == MotionEvent.ACTION_UP || ctAction == MotionEvent.ACTION_CANCEL;
                // addLayer returns the index to pass back on later moves. Up or cancel is flagged
                // done, after which the index is cleared for the next gesture.
                editor.dragLayer = editor.listener.addLayer(editor.curveChannel, editor.dragLayer, cx, cy, ctDone);
                editor.invalidate();
                if (ctDone) editor.dragLayer = -1;
                return true;
            }

            default:
                // Any other mode only gives press feedback and switches loading on at touch-down
                // and off at up or cancel.
                if (!view.isEnabled() || editor.listener == null) return true;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    editor.listener.onLoading(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                    editor.listener.onLoading(false);
                }
                return true;
        }
    }
}
