/*
 * Turns touch events on the editor's image into privacy-mask edits: freehand brush strokes, new
 * rectangles, moving, resizing or deleting existing blur rectangles, and a two-finger pinch that
 * changes scale and offset. onTouch drives it all: on ACTION_DOWN it uses hitTestBlurMask and
 * findHandleAt to pick a mode, each move rebuilds currentShape from dragShape and hands it to the
 * PreviewRenderer2 task, and ACTION_UP serializes the result and sends it to the host editor as a
 * privacyMask.selection edit. Positions are kept relative to the bounds captured at down, and
 * shapes are stored normalized to that rectangle. reset drops all gesture state and shuts the
 * preview executor down.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import app.camera.ConstantLookups;
import ExportUtils.CoordMapper;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.CollageEditorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class PrivacyMaskTouchHandler {

    public final ImageStudioActivity activity;

    /**
     * Pixels per dp; every touch distance below (handle radii, the 2dp commit threshold, the 0.4dp
     * point spacing) is multiplied by it.
     */
    public final float density;

    public final float touchSlop;

    /**
     * Receives the edits (through its editor) and the error messages this handler produces.
     */
    public final EditorActionHandler host;

    /**
     * Background preview renderer; its currentTask gets every intermediate shape while a blur-mask
     * gesture is in progress.
     */
    public final PreviewRenderer2 worker;

    /**
     * Points of the current brush stroke, each normalized to 0..1 of the bounds width and height.
     */
    public final ArrayList points;

    public final Paint paint;

    /**
     * Copy of the image rectangle taken at ACTION_DOWN, so every later event of the gesture is
     * measured against the same rectangle.
     */
    public final android.graphics.RectF bounds;

    // 0 idle, 1 brush stroke, 2 new rectangle, 3 move, 4 corner handle, 5 delete handle, 6..9 edge handles
    public int mode;

    /**
     * Existing regions; searches that run from the end of the list give later entries priority.
     */
    public List shapes;

    public StickerConfig layer;

    public NumericEditState config;

    /**
     * config.stamp captured at down; written into config.revision on commit so the next stroke can
     * tell whether settings changed in between.
     */
    public long configVersion;

    /**
     * Down position relative to bounds.left/top, in pixels.
     */
    public float downX;

    public float downY;

    /**
     * Latest position relative to bounds.left/top, in pixels.
     */
    public float curX;

    public float curY;

    /**
     * Preview rendering is only started when this is non-null.
     */
    public app.editor.PrivacyScene renderer;

    public app.editor.PrivacyMask committedShape;

    /**
     * Shape being edited in this gesture; null while idle.
     */
    public app.editor.PrivacyMask currentShape;

    /**
     * Shape as it was at ACTION_DOWN; move and resize steps are always computed from it with the
     * total delta since down, so errors do not accumulate across events.
     */
    public app.editor.PrivacyMask dragShape;

    /**
     * Id of the existing region being continued or edited; null when the gesture creates a new
     * region.
     */
    public String groupId;

    public android.graphics.Bitmap bitmap;

    public android.graphics.Bitmap previewBitmap;

    /**
     * Pinch zoom factor, kept within 1..6 by onTouch.
     */
    public float scale;

    public float offsetX;

    public float offsetY;

    /**
     * Finger distance at the start of a pinch; 0 means no pinch is running, which blocks scale
     * updates.
     */
    public float pinchStartDistance;

    public float pinchStartCenterX;

    public float pinchStartCenterY;

    public float pinchStartScale;

    public float pinchStartOffsetX;

    public float pinchStartOffsetY;

    /**
     * Set when a gesture must be ignored until its last finger lifts or it is cancelled.
     */
    public boolean ignoreGesture;

    /**
     * Set when a brush stroke hit the point limit, so ACTION_UP does not commit it.
     */
    public boolean strokeCancelled;

    /**
     * True once a preview has been started for this gesture.
     */
    public boolean previewActive;

    /**
     * True after a down in rectangle mode hit no existing blur rectangle; it shrinks the handle
     * radius in hitTestBlurMask and skips the handle search on the next down.
     */
    public boolean blurSelecting;

    public String lastGroup;

    public PrivacyMaskTouchHandler(ImageStudioActivity activity, float density, EditorActionHandler host) {
        this.scale = 1.0F;
        this.bounds = new android.graphics.RectF();
        this.points = new ArrayList();
        this.paint = new Paint(1);
        this.shapes = Collections.emptyList();
        this.activity = activity;
        this.density = density;
        // Scaled touch slop in pixels; drags shorter than this on blur rectangles are treated as
        // taps.
        this.touchSlop = android.view.ViewConfiguration.get((android.content.Context) activity).getScaledTouchSlop();
        this.host = host;
        // Type 9 is passed to the adapter with the host, which receives the renderer's events.
        this.worker = new PreviewRenderer2(new EditorEventAdapter(9, host));
    }

    /**
     * Decides whether a down event belongs to this handler. Any point inside the image rectangle
     * counts. Otherwise only rectangle mode on a blurMask layer can claim it, when the point lies
     * within a handle radius of a visible, unlocked blur rectangle placed in screen space by
     * transformRect. Returns false whenever layer or config is null.
     */
    public final boolean hitTestBlurMask(float x, float y, android.graphics.RectF rect) {
        if (this.layer == null || this.config == null) {
            return false;
        }
        if (rect.contains(x, y)) {
            return true;
        }
        // Outside the image only the handles of blur rectangles can be grabbed
        if (this.config.enabled && "blurMask".equals(this.layer.secondary)) {
            for (Region2 shape : (List<Region2>) this.shapes) {
                if (!shape.hidden && !shape.locked) {
                    PrivacyMask s = shape.regionShape;
                    if ("blur".equals(s.effect)) {
                        if ("rectangle".equals(s.shape)) {
                            RotatedRect rect2 = ImageOps.transformRect((app.editor.PrivacyMask) shape.regionShape, (double) rect.left, (double) rect.top, (double) rect.width(), (double) rect.height());
                            // The selected region gets a larger grab radius unless a selection is
                            // being drawn; with density 3 that is 72px for the selected region and
                            // 24px for the others.
                            float handleRadius = (!this.blurSelecting) ? ((shape.regionId.equals(this.layer.selectedLayerID)) ? 24.0F : 8.0F) : 8.0F;
                            if (ImageOps.isWithinBounds(rect2, (double) x, (double) y, (double) (handleRadius * this.density))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the handler to idle and stops all preview work. Also clears the bitmaps but leaves
     * scale, offsets, shapes, layer and config untouched.
     */
    public final void reset() {
        this.mode = 0;
        this.ignoreGesture = false;
        this.previewActive = false;
        this.blurSelecting = false;
        this.points.clear();
        this.currentShape = null;
        this.committedShape = null;
        this.bitmap = null;
        this.previewBitmap = null;
        PreviewRenderer2 previewRenderer2 = this.worker;
        previewRenderer2.clearPreviews();
        ThreadPoolExecutor threadPoolExecutor = previewRenderer2.executor;
        if (threadPoolExecutor != null) {
            // shutdownNow returns tasks that never started, so their cleanup is done here: each
            // PreviewRenderer is flagged cancelled under its own lock, notifyAll wakes any thread
            // waiting on it, its source bitmap is recycled unless already recycled, and its
            // callback is released.
            for (Runnable runnable : threadPoolExecutor.shutdownNow()) {
                if (runnable instanceof PreviewRenderer) {
                    PreviewRenderer previewRenderer = (PreviewRenderer) runnable;
                    synchronized (previewRenderer) {
                        previewRenderer.cancelled.set(true);
                        previewRenderer.notifyAll();
                    }
                    Bitmap source = previewRenderer.source;
                    if (!source.isRecycled()) {
                        source.recycle();
                    }
                    PrivacyScene privacyScene = previewRenderer.callback;
                    if (privacyScene != null) {
                        privacyScene.release();
                    }
                }
            }
            // Executor is dropped after shutdown so it is not reused.
            previewRenderer2.executor = null;
        }
    }

    /**
     * Returns which handle of a rotated rectangle is under the touch: 5 or 4 for the two grab
     * corners, 6..9 for edge midpoints, 0 for none. The touch is turned into the rectangle's own
     * frame (origin at its centre, axes along its sides) before comparing with corner and edge
     * positions.
     */
    public final int findHandleAt(PrivacyMask config, float x, float y, android.graphics.RectF rect) {
        double angle = java.lang.Math.toRadians(config.rotation);
        double dx = x - rect.left;
        double d = config.width;
        double rw = d / 2.0d + config.x;
        double dx2 = dx - rect.width() * rw;
        double dy2 = (y - rect.top) - (rect.height() * (config.height / 2.0d + config.y));
        // Rotates the offset from the centre by the negative of the shape's rotation, undoing it
        // so the sides line up with the local axes.
        double localX = (java.lang.Math.cos(angle) * dx2) + (java.lang.Math.sin(angle) * dy2);
        double localY = (-dx2 * java.lang.Math.sin(angle)) + (java.lang.Math.cos(angle) * dy2);
        double halfWidth = (config.width * rect.width()) / 2.0d;
        double halfHeight = (config.height * rect.height()) / 2.0d;
        float f = this.density;
        // Top-left local corner; tested before the bottom-right one, so on a very small rectangle
        // where both radii overlap the delete handle wins.
        if (java.lang.Math.hypot(localX + halfWidth, localY + halfHeight) <= ((double) (24.0f * f))) {
            return 5;
        }
        if (java.lang.Math.hypot(localX - halfWidth, localY - halfHeight) <= ((double) (24.0f * f))) {
            return 4;
        }
        // Edge midpoints in order top, bottom, left, right, giving ids 6, 7, 8, 9. Example: image
        // 400x400 at the origin, shape x=y=0.25, width=height=0.5, rotation 0, density 2: centre
        // (200,200), halves 100. Touch (300,205) gives local (100,5); only the right edge is
        // within 40px (distance 5), so 9 is returned.
        double[][] corners = {new double[] { 0.0d, -halfHeight }, new double[] { 0.0d, halfHeight }, new double[] { -halfWidth, 0.0d }, new double[] { halfWidth, 0.0d }};
        double closestDist = (double) (20.0f * f);
        int closestId = 0;
        for (int i = 0; i < 4; i++) {
            double[] corner = corners[i];
            double d2 = java.lang.Math.hypot(localX - corner[0], localY - corner[1]);
            // Radius shrinks to each hit so the nearest midpoint wins; on an exact tie the later
            // edge is kept because of <=.
            if (d2 <= closestDist) {
                closestId = i + 6;
                closestDist = d2;
            }
        }
        return closestId;
    }

    /**
     * Connects the stroke points in order, starting with moveTo at the first; an empty point list
     * gives an empty path.
     */
    public final Path buildPath(android.graphics.RectF rect) {
        Path path = new Path();
        for (int i = 0; i < this.points.size(); i++) {
            ClampedPair point = (ClampedPair) this.points.get(i);
            float px = CoordMapper.mapX((float) point.offsetX, rect.left, rect);
            float py = CoordMapper.mapY((float) point.offsetY, rect.top, rect);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        return path;
    }

    /**
     * Handles one touch event for the given image rectangle and returns whether it was consumed.
     * False is returned only for a single-finger down that misses every mask target and for events
     * while the mode is 0 and no gesture is ignored, so the view can pass them on.
     */
    public final boolean onTouch(MotionEvent event, android.graphics.RectF rect) {
        int action = event.getActionMasked();
        // ACTION_CANCEL ends any gesture outright; a running brush stroke or preview is passed to
        // commitPending first.
        if (action == 3) {
            if (this.mode == 1 || this.previewActive) {
                this.worker.commitPending();
            }
            this.mode = 0;
            this.currentShape = null;
            this.points.clear();
            this.ignoreGesture = false;
            this.pinchStartDistance = 0.0f;
            return true;
        }
        // A second finger aborts the single-finger gesture and turns on ignoreGesture, so lifting
        // back to one finger does not resume drawing.
        if (event.getPointerCount() > 1) {
            if (this.mode == 1 || this.previewActive) {
                this.worker.commitPending();
            }
            this.mode = 0;
            this.currentShape = null;
            this.points.clear();
            this.ignoreGesture = true;
            float distance = (float) java.lang.Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            float centerX = (event.getX(0) + event.getX(1)) / 2.0f;
            float centerY = (event.getY(0) + event.getY(1)) / 2.0f;
            // ACTION_POINTER_DOWN records the pinch start so later moves scale and pan relative to
            // it.
            if (action == 5) {
                this.pinchStartDistance = distance;
                this.pinchStartScale = this.scale;
                this.pinchStartCenterX = centerX;
                this.pinchStartCenterY = centerY;
                this.pinchStartOffsetX = this.offsetX;
                this.pinchStartOffsetY = this.offsetY;
            }
            if (action == 2 && this.pinchStartDistance > 0.0f) {
                // Example: start distance 100 at scale 1, now 250 gives 2.5; 800 would give 8 and
                // is clamped to 6. The offset follows how far the two-finger centre moved.
                this.scale = java.lang.Math.max(1.0f, java.lang.Math.min(6.0f, (this.pinchStartScale * distance) / this.pinchStartDistance));
                this.offsetX = (this.pinchStartOffsetX + centerX) - this.pinchStartCenterX;
                this.offsetY = (this.pinchStartOffsetY + centerY) - this.pinchStartCenterY;
                return true;
            }
        } else if (!this.ignoreGesture) {
            double localShiftY = 0.0d;
            // ACTION_DOWN chooses the mode; the later code then treats this same event as the
            // first position of the drag.
            if (action == 0) {
                if (this.layer == null || this.config == null || !hitTestBlurMask(event.getX(), event.getY(), rect)) {
                    return false;
                }
                this.bounds.set(rect);
                this.downX = event.getX() - rect.left;
                this.downY = event.getY() - rect.top;
                this.curX = this.downX;
                this.curY = this.downY;
                this.strokeCancelled = false;
                this.previewActive = false;
                this.points.clear();
                // Version of the settings at the start of the stroke, compared later in the
                // continuation check.
                this.configVersion = this.config.stamp;
                this.committedShape = null;
                // Brush width is normalized to the shorter side of the image. Example: amount 20,
                // density 3, bounds 600x900 gives 60 / 600 = 0.1. The max(1, …) keeps a zero-sized
                // rectangle from dividing by zero.
                double brushWidth = (this.config.amount * this.density) / ((double) java.lang.Math.max(1.0f, java.lang.Math.min(this.bounds.width(), this.bounds.height())));
                // A width of 0, above 128, infinite or NaN is refused in the else branch below.
                if (brushWidth > 0.0d && brushWidth <= 128.0d && java.lang.Double.isFinite(brushWidth)) {
                    // New shape of the layer's mask type: a rectangle when config.enabled,
                    // otherwise a brush.
                    this.currentShape = this.dragShape = MaskTools.configFor(this.layer.secondary).withShape(this.config.enabled ? "rectangle" : "brush").withLineWidth(brushWidth).withMosaicScale(this.config.offset);
                    this.groupId = null;
                    if (this.config.enabled) {
                        this.mode = 2;
                    } else {
                        this.mode = 1;
                    }
                    boolean valuesMatch = false;
                    // Continuation needs a brush, a remembered region label, an unchanged settings
                    // version and the same brush width as the last commit (config.low, within
                    // 1e-8), which are the values written at commit time.
                    if (this.mode == 1 && this.config.label != null && this.config.revision == this.configVersion && java.lang.Math.abs(this.config.low - brushWidth) < 1.0E-8d) {
                        valuesMatch = true;
                    }
                    // Continue the previous brush region when the brush settings are unchanged
                    if (valuesMatch) {
                        // Looks for the labelled region that is still visible, unlocked, a brush
                        // and of this layer's mask type; the stroke is then added to it instead of
                        // a new region.
                        Iterator it = this.shapes.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Region2 shape = (Region2) it.next();
                            if (shape.regionId.equals(this.config.label) && !shape.hidden && !shape.locked && "brush".equals(shape.regionShape.shape) && this.layer.secondary.equals(MaskTools.maskTypeOf(shape.regionShape))) {
                                this.dragShape = shape.regionShape;
                                this.currentShape = shape.regionShape;
                                this.groupId = shape.regionId;
                                break;
                            }
                        }
                        // The matched region is only kept when it is the one
                        // ConstantLookups.getFromEnd(shapes, 1) returns; otherwise a fresh brush
                        // config is built and no group is set.
                        if (!this.shapes.isEmpty() && this.groupId != null && !((Region2) ConstantLookups.getFromEnd(this.shapes, 1)).regionId.equals(this.groupId)) {
                            this.groupId = null;
                            this.currentShape = this.dragShape = MaskTools.configFor(this.layer.secondary).withShape("brush").withLineWidth(brushWidth).withMosaicScale(this.config.offset);
                        }
                    }
                    // In rectangle mode on a blur-mask layer, the down may grab an existing
                    // rectangle instead of starting a new one.
                    if (this.mode == 2 && "blurMask".equals(this.layer.secondary)) {
                        Iterator it2 = this.shapes.iterator();
                        while (true) {
                            if (!it2.hasNext()) {
                                break;
                            }
                            Region2 shape2 = (Region2) it2.next();
                            if (!this.blurSelecting && shape2.regionId.equals(this.layer.selectedLayerID) && !shape2.hidden && !shape2.locked && "blur".equals(shape2.regionShape.effect) && "rectangle".equals(shape2.regionShape.shape)) {
                                // Only the selected region's handles are checked, and not while
                                // blurSelecting; a handle hit switches to that handle's mode.
                                int handle = findHandleAt(shape2.regionShape, event.getX(), event.getY(), this.bounds);
                                if (handle != 0) {
                                    this.dragShape = shape2.regionShape;
                                    this.currentShape = shape2.regionShape;
                                    this.groupId = shape2.regionId;
                                    this.mode = handle;
                                    break;
                                }
                            }
                        }
                        // First pass needs an exact hit, the second allows a small margin
                        int pass = 0;
                        // Runs only if no handle was hit, and stops after the first pass that
                        // finds a rectangle. Regions are scanned from the end so the later of
                        // overlapping rectangles wins; a hit switches to move mode.
                        while (pass < 2 && this.mode == 2) {
                            for (int index = this.shapes.size() - 1; index >= 0; index--) {
                                Region2 shape3 = (Region2) this.shapes.get(index);
                                if (!shape3.hidden && !shape3.locked && "blurMask".equals(MaskTools.maskTypeOf(shape3.regionShape)) && "rectangle".equals(shape3.regionShape.shape) && ImageOps.isWithinBounds(ImageOps.transformRect((app.editor.PrivacyMask) shape3.regionShape, 0.0d, 0.0d, (double) this.bounds.width(), (double) this.bounds.height()), (double) this.downX, (double) this.downY, (double) (pass == 0 ? 0.0f : this.density * 8.0f))) {
                                    this.dragShape = shape3.regionShape;
                                    this.currentShape = shape3.regionShape;
                                    String regionId = shape3.regionId;
                                    this.groupId = regionId;
                                    this.mode = 3;
                                    this.blurSelecting = false;
                                    // Grabbing an unselected rectangle also makes it the selected
                                    // layer.
                                    if (!shape3.regionId.equals(this.layer.selectedLayerID)) {
                                        EditorActionHandler handler = this.host;
                                        CompactValue value = CompactValue.ofOption(1, regionId);
                                        handler.editor.notifyEdit("workspace.selectedLayerID", value, true);
                                    }
                                    break;
                                }
                            }
                            pass++;
                        }
                        // blurSelecting stays on only when this down will draw a new rectangle.
                        this.blurSelecting = this.mode == 2;
                    }
                    // Brush strokes on a blur mask start their preview at down, since they draw
                    // from the first point.
                    if (this.mode == 1 && "blurMask".equals(this.layer.secondary)) {
                        try {
                            if (this.renderer != null) {
                                this.worker.updatePreview(this.previewBitmap, this.shapes, this.groupId, this.renderer, this.layer.document, this.currentShape);
                            }
                        } catch (OutOfMemoryError e) {
                            this.worker.clearPreviews();
                            this.host.showError("模糊预览内存不足，松手后完成正式处理");
                        }
                    }
                } else {
                    // Refused brush width: the error is shown and the rest of the gesture is
                    // ignored.
                    this.host.showError("画布比例超出当前笔刷范围，请放大画布后重试");
                    this.ignoreGesture = true;
                    return true;
                }
            }
            int i = this.mode;
            if (i == 0) {
                return false;
            }
            // Delete handle: nothing happens until ACTION_UP, and the region is only deleted when
            // the finger is released within 12dp of where it went down.
            if (i == 5) {
                if (action != 1) {
                    return true;
                }
                String id = this.groupId;
                double hypot = java.lang.Math.hypot((event.getX() - this.bounds.left) - this.downX, (event.getY() - this.bounds.top) - this.downY);
                float f = this.density;
                boolean match = hypot <= ((double) (12.0f * f));
                this.mode = 0;
                this.currentShape = null;
                this.worker.clearPreviews();
                if (!match) {
                    return true;
                }
                // The delete action carries no region id, so the region is made the selected layer
                // just before it is sent.
                CollageEditorView view = this.host.editor;
                view.notifyEdit("workspace.selectedLayerID", CompactValue.ofOption(1, id), true);
                view.notifyEdit("privacyMask.regionActions", CompactValue.ofOption(6, "deleteRegion"), true);
                view.invalidate();
                return true;
            }
            if (action == 3) {
                this.worker.clearPreviews();
                this.mode = 0;
                this.currentShape = null;
                this.points.clear();
                return true;
            } else if (action != 0 && action != 2 && action != 1) {
                return true;
            } else {
                this.curX = event.getX() - this.bounds.left;
                this.curY = event.getY() - this.bounds.top;
                // Rectangle-type gestures on a blur mask start their preview only after the finger
                // has moved beyond the touch slop; an up within the slop ends the gesture as a tap
                // with nothing committed.
                if (this.mode != 1 && "blurMask".equals(this.layer.secondary) && !this.previewActive) {
                    if (java.lang.Math.hypot(this.curX - this.downX, this.curY - this.downY) <= this.touchSlop) {
                        if (action == 1) {
                            this.mode = 0;
                            this.currentShape = null;
                        }
                        return true;
                    }
                    this.previewActive = true;
                    try {
                        if (this.renderer != null) {
                            this.worker.updatePreview(this.previewBitmap, this.shapes, this.groupId, this.renderer, this.layer.document, this.dragShape);
                        }
                    } catch (OutOfMemoryError e2) {
                        this.worker.clearPreviews();
                        this.host.showError("模糊预览内存不足，松手后完成正式处理");
                    }
                }
                int i2 = this.mode;
                if (i2 == 1) {
                    // Brush points are normalized and clamped to 0..1, so a drag outside the image
                    // stays on its edge.
                    float clampedX = java.lang.Math.max(0.0f, java.lang.Math.min(1.0f, this.curX / this.bounds.width()));
                    float clampedY = java.lang.Math.max(0.0f, java.lang.Math.min(1.0f, this.curY / this.bounds.height()));
                    // A point is added only if it is at least 0.4dp from the last one in pixels,
                    // e.g. 1.2px at density 3, which thins out dense move events.
                    if (this.points.isEmpty() || java.lang.Math.hypot((clampedX - ((ClampedPair) DrawableFactory.ShapeFactory.fromEnd(1, this.points)).offsetX) * this.bounds.width(), (clampedY - ((ClampedPair) DrawableFactory.ShapeFactory.fromEnd(1, this.points)).offsetY) * this.bounds.height()) >= this.density * 0.4f) {
                        // At 2048 points the whole stroke is discarded and the rest of the gesture
                        // ignored instead of truncating it.
                        if (this.points.size() >= 2048) {
                            this.worker.clearPreviews();
                            this.strokeCancelled = true;
                            this.mode = 0;
                            this.points.clear();
                            this.currentShape = null;
                            this.ignoreGesture = true;
                            this.host.showError("本笔轨迹已达上限，请缩短笔画后重试");
                            return true;
                        }
                        this.points.add(new ClampedPair((double) clampedX, (double) clampedY));
                    }
                } else if (i2 == 2) {
                    // Rectangle between the down and current points, valid in any drag direction.
                    // Example: bounds 400x200, down (300,50), current (100,150) gives x 0.25, y
                    // 0.25, width 0.5, height 0.5.
                    this.currentShape = this.dragShape.withBounds((double) (java.lang.Math.min(this.downX, this.curX) / this.bounds.width()), (double) (java.lang.Math.min(this.downY, this.curY) / this.bounds.height()), (double) (java.lang.Math.abs(this.curX - this.downX) / this.bounds.width()), (double) (java.lang.Math.abs(this.curY - this.downY) / this.bounds.height()));
                } else if (i2 == 3) {
                    // Move: the original shape is shifted by the total pixel delta since down.
                    this.currentShape = ImageOps.translateMask(this.dragShape, (double) (this.curX - this.downX), (double) (this.curY - this.downY), (double) this.bounds.width(), (double) this.bounds.height());
                } else if (i2 >= 6) {
                    // Edge resize (modes 6..9): the drag is turned into the shape's local frame
                    // and only the axis of the dragged edge changes size.
                    PrivacyMask shape = this.dragShape;
                    int handle2 = this.mode - 6;
                    double dx = (double) (this.curX - this.downX);
                    double dy = (double) (this.curY - this.downY);
                    double boxWidth = (double) this.bounds.width();
                    double boxHeight = (double) this.bounds.height();
                    double minSize = (double) (this.density * 24.0f);
                    ImageOps.validateCanvasState(shape, boxWidth, boxHeight);
                    double angle = java.lang.Math.toRadians(shape.rotation);
                    double cos = java.lang.Math.cos(angle);
                    double sin = java.lang.Math.sin(angle);
                    double deltaLocalX = (dy * sin) + (dx * cos);
                    double startLocalWidth = shape.width * boxWidth;
                    double deltaLocalY = (dy * cos) + ((-dx) * sin);
                    double startLocalHeight = shape.height * boxHeight;
                    // handle2 follows findHandleAt's order: 0 top, 1 bottom, 2 left, 3 right; left
                    // and right change the width.
                    boolean horizontalHandle = handle2 >= 2;
                    double maxWidth = java.lang.Math.abs(cos);
                    double maxHeight = java.lang.Math.abs(sin);
                    // Largest size on the resized axis that still fits the image once rotated,
                    // given the other side's length; each limit is only used when its cos or sin
                    // factor is non-zero, and the result is kept at least 0.001.
                    double maxDimension = horizontalHandle ? boxWidth : boxHeight;
                    if (maxWidth > 1.0E-6d) {
                        maxDimension = java.lang.Math.min(maxDimension, (horizontalHandle ? boxWidth - (maxHeight * startLocalHeight) : boxHeight - (maxHeight * startLocalWidth)) / maxWidth);
                    }
                    if (maxHeight > 1.0E-6d) {
                        maxDimension = java.lang.Math.min(maxDimension, (horizontalHandle ? boxHeight - (maxWidth * startLocalHeight) : boxWidth - (maxWidth * startLocalWidth)) / maxHeight);
                    }
                    double maxDimension2 = java.lang.Math.max(0.001d, maxDimension);
                    // Blur rectangles may grow to 1024 times the image side instead.
                    if (ImageOps.isBlurRectangleEffect(shape)) {
                        maxDimension2 = 1024.0d * (horizontalHandle ? boxWidth : boxHeight);
                    }
                    double startLocalWidth2 = horizontalHandle ? startLocalWidth : startLocalHeight;
                    if (horizontalHandle) {
                        // Dragging the left or top edge outward gives a negative local delta, so
                        // it is negated to grow the shape.
                        deltaLocalX = handle2 == 2 ? -deltaLocalX : deltaLocalX;
                    } else {
                        deltaLocalX = handle2 == 0 ? -deltaLocalY : deltaLocalY;
                    }
                    // New size is the start size plus the drag, clamped between the smaller of
                    // 24dp and the maximum, and the maximum.
                    double unscaledAxisSize = ImageOps.clampOrCenter(startLocalWidth2 + deltaLocalX, java.lang.Math.min(minSize, maxDimension2), maxDimension2);
                    double newLocalWidth = horizontalHandle ? unscaledAxisSize : startLocalWidth;
                    double newLocalHeight = horizontalHandle ? startLocalHeight : unscaledAxisSize;
                    // Keep the opposite edge in place while resizing
                    double newCenterLocalX;
                    if (horizontalHandle) {
                        // Centre moves by half the size change towards the dragged edge. Example:
                        // right edge, rotation 0, width 100px dragged +40 gives width 140 and a
                        // centre shift of +20, so the left edge stays put.
                        newCenterLocalX = ((double) (handle2 != 2 ? 1 : -1)) * ((newLocalWidth - startLocalWidth) / 2.0d);
                    } else {
                        newCenterLocalX = 0.0d;
                    }
                    if (!horizontalHandle) {
                        localShiftY = ((double) (handle2 == 0 ? -1 : 1)) * ((newLocalHeight - startLocalHeight) / 2.0d);
                    }
                    double requestedLocalCenterX = localShiftY;
                    double halfLocalWidth = newLocalWidth / 2.0d;
                    double requestedCenterX = (shape.width / 2.0d) + shape.x;
                    // Insets are the half extents of the rotated box (never less than half the
                    // local size), so the clamped centre keeps the whole rotated shape inside the
                    // image.
                    double maxInsetX = java.lang.Math.max(halfLocalWidth, ((newLocalWidth * maxWidth) + (newLocalHeight * maxHeight)) / 2.0d);
                    double halfLocalHeight = newLocalHeight / 2.0d;
                    double maxInsetY = java.lang.Math.max(halfLocalHeight, ((newLocalWidth * maxHeight) + (newLocalHeight * maxWidth)) / 2.0d);
                    // Local centre shift rotated back to image pixels and added to the old centre.
                    double centerX = (requestedCenterX * boxWidth) + (newCenterLocalX * cos) - (requestedLocalCenterX * sin);
                    double boundedCenterX = ImageOps.clampOrCenter(centerX, maxInsetX, boxWidth - maxInsetX);
                    double centerY = (((shape.height / 2.0d) + shape.y) * boxHeight) + (newCenterLocalX * sin) + (requestedLocalCenterX * cos);
                    double boundedCenterY = ImageOps.clampOrCenter(centerY, maxInsetY, boxHeight - maxInsetY);
                    // Blur rectangles may extend beyond the canvas
                    if (!ImageOps.isBlurRectangleEffect(shape)) {
                        centerX = boundedCenterX;
                        centerY = boundedCenterY;
                    }
                    // Shape rebuilt from the new centre and size, normalized to the bounds and
                    // keeping its rotation.
                    this.currentShape = shape.withCrop((centerX - halfLocalWidth) / boxWidth, (centerY - halfLocalHeight) / boxHeight, newLocalWidth / boxWidth, newLocalHeight / boxHeight, shape.rotation);
                } else {
                    // Remaining mode 4 (corner handle) is resized through applyHandleDrag with a
                    // 24dp minimum size.
                    this.currentShape = ImageOps.applyHandleDrag(this.dragShape, (double) this.downX, (double) this.downY, (double) this.curX, (double) this.curY, (double) this.bounds.width(), (double) this.bounds.height(), (double) (this.density * 24.0f));
                }
                if ("blurMask".equals(this.layer.secondary)) {
                    PrivacyMask shape2 = this.currentShape;
                    if (this.mode == 1) {
                        // The preview shows the in-progress stroke as one more stroke on a copy of
                        // the shape, leaving currentShape's stroke list unchanged.
                        ArrayList newStrokes = new ArrayList(this.currentShape.strokes);
                        newStrokes.add(new ArrayList(this.points));
                        shape2 = new PrivacyMask(this.currentShape.effect, this.currentShape.shape, this.currentShape.x, this.currentShape.y, this.currentShape.width, this.currentShape.height, this.currentShape.rotation, this.currentShape.strength, this.currentShape.softness, this.currentShape.brushWidth, newStrokes);
                    }
                    // Latest shape is handed to the running preview task under its lock; the
                    // timestamp increment and notifyAll let a waiting render thread pick up the
                    // new request.
                    PreviewRenderer previewRenderer = this.worker.currentTask;
                    if (previewRenderer != null) {
                        synchronized (previewRenderer) {
                            previewRenderer.currentRequest = shape2;
                            previewRenderer.pendingRequest = shape2;
                            previewRenderer.timestamp++;
                            previewRenderer.notifyAll();
                        }
                    }
                }
                if (action == 1) {
                    int previousMode = this.mode;
                    this.mode = 0;
                    // Brush strokes always commit; a new rectangle needs at least 2dp on both
                    // axes, and any other drag must exceed 2dp, so accidental taps do not create
                    // or move regions.
                    boolean shouldCommit = previousMode == 1 || (previousMode == 2
                            ? java.lang.Math.abs(this.curX - this.downX) >= this.density * 2.0f && java.lang.Math.abs(this.curY - this.downY) >= this.density * 2.0f
                            : java.lang.Math.hypot(this.curX - this.downX, this.curY - this.downY) > (this.density * 2.0f));
                    if (this.strokeCancelled || !shouldCommit) {
                        this.worker.commitPending();
                    } else {
                        this.blurSelecting = false;
                        this.committedShape = this.currentShape;
                        // Stops the preview task with its last request as the pending one, so its
                        // final render matches the committed shape.
                        PreviewRenderer previewRenderer2 = this.worker.currentTask;
                        if (previewRenderer2 != null) {
                            synchronized (previewRenderer2) {
                                previewRenderer2.stopped = true;
                                previewRenderer2.pendingRequest = previewRenderer2.currentRequest;
                                previewRenderer2.timestamp++;
                                previewRenderer2.notifyAll();
                            }
                        }
                        // The selection is sent as key/value parameters: the group when editing an
                        // existing region, the shape type and widths, then either the stroke
                        // points as [x, y] pairs or the rectangle geometry.
                        I1.t_2 params = new I1.t_2();
                        if (this.groupId != null) {
                            params.putString("group", this.groupId);
                        }
                        params.putString("shape", this.currentShape.shape);
                        params.putNumber("lineWidth", this.currentShape.brushWidth);
                        params.putNumber("mosaicScale", this.currentShape.softness);
                        if (previousMode == 1) {
                            I1.p_2 strokePoints = new I1.p_2();
                            Iterator it3 = this.points.iterator();
                            while (it3.hasNext()) {
                                ClampedPair clampedPair = (ClampedPair) it3.next();
                                I1.p_2 strokePoint = new I1.p_2();
                                strokePoint.addNumber(clampedPair.offsetX);
                                strokePoint.addNumber(clampedPair.offsetY);
                                strokePoints.addArray(strokePoint);
                            }
                            params.putElement(strokePoints, "points");
                        } else {
                            params.putNumber("x", this.currentShape.x);
                            params.putNumber("y", this.currentShape.y);
                            params.putNumber("width", this.currentShape.width);
                            params.putNumber("height", this.currentShape.height);
                            params.putNumber("rotation", this.currentShape.rotation);
                        }
                        // Remembers the settings version and brush width of this commit; the
                        // continuation check at the next down compares against them.
                        this.config.revision = this.configVersion;
                        this.config.low = this.currentShape.brushWidth;
                        this.config.high = this.currentShape.softness;
                        String selection = params.toString();
                        CollageEditorView view = this.host.editor;
                        // Serialized parameters go to the editor as one text edit, followed by a
                        // redraw.
                        view.notifyEdit("privacyMask.selection", CompactValue.textOf(selection), true);
                        view.invalidate();
                    }
                    this.currentShape = null;
                    this.points.clear();
                }
                return true;
            }
        } else if (action == 1 || action == 3) {
            this.ignoreGesture = false;
            return true;
        }
        return true;
    }
}
