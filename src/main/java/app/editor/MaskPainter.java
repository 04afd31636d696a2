/*
 * Runs the brush-mask editing overlay of an image editor. Touch input becomes either a freehand
 * stroke, recorded as normalized points, or a two-finger zoom and pan. On top of the image it
 * draws stroke cursors, rectangle outlines, handles and a magnifier loupe. Strokes on mask-key
 * items are streamed to a RenderTask owned by the renderer session: scheduleRender starts that
 * task on a single-thread executor, ACTION_DOWN writes the stroke parameters into it, addPoint
 * pushes points under the task's monitor, and ACTION_UP marks it finishing. Region-editor mask
 * types go to the editState handler, whose config, bitmap and layer fields are refreshed before
 * each hit test, draw or preview request.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.mm.camera.editor.ImageStudioActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.camera.ConstantLookups;

/**
 * State machine held in public fields. mode and strokeFinished separate three phases: idle,
 * drawing, and a finished stroke still waiting on its render. The touch and draw paths branch on
 * these two fields.
 */
public final class MaskPainter {

    /**
     * Built lazily by drawCheckerboard and shared by all instances. Its cell scale is fixed by the
     * density passed on first use, so later calls with another density keep that first scale.
     */
    public static BitmapShader checkerboardShader;

    /**
     * Set as soon as a second pointer appears and kept until ACTION_UP or ACTION_CANCEL. This
     * stops the finger left behind after a pinch from starting a stroke.
     */
    public boolean multiTouch;
    /**
     * True from the ACTION_UP that ends a stroke until revertStroke or cancelStroke clears it.
     * While it is set, a new gesture is buffered in pendingEvents instead of being handled.
     */
    public boolean strokeFinished;
    /**
     * Pan offset in view pixels produced by pinch gestures, applied together with zoom.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Finger distance captured on ACTION_POINTER_DOWN. Zero means no pinch baseline exists, which
     * blocks zoom and pan updates on move.
     */
    public float pinchStartDistance;
    public float pinchStartScale;
    /**
     * Midpoint of the two fingers when the pinch starts. The pan is the movement of the current
     * midpoint away from this point.
     */
    public float pinchCenterX;
    public float pinchCenterY;
    /**
     * Offsets captured at pinch start, so each move sets an absolute pan instead of adding to the
     * previous one.
     */
    public float startOffsetX;
    public float startOffsetY;

    // ── 编辑状态 ──────────────────────────────────────────────────────────
    public StickerConfig currentItem;
    public PrivacyMask primaryShape;
    /**
     * Shape drawn by the non-mask branch of onDraw while mode is 1. When idle, getMaskConfig
     * supplies the shape instead.
     */
    public PrivacyMask activeShape;
    public float lastTouchX;
    public float lastTouchY;

    // 画笔模式：0=空闲，1=正在绘制
    public int mode;

    /**
     * Copied into editState.config before each region-editor hit test, draw and preview request,
     * so the handler works with the current numeric settings.
     */
    public NumericEditState maskInfo;
    /**
     * Fallback bitmap for the region handler's loupe when the worker has no blur preview to show.
     */
    public Bitmap baseImage;
    public Bitmap previewBitmap;
    /**
     * Brush options read on ACTION_DOWN. dirty selects erasing, selectedOption and selectedIndex
     * name the brush, and startValue or endValue give its size. When this is null, no stroke can
     * start.
     */
    public ChoiceState brushSettings;
    /**
     * Image handed to scheduleRender. If it is null or recycled, the renderer is released instead
     * of a task being started.
     */
    public Bitmap sourceBitmap;
    /**
     * Scene passed to each new RenderTask. It is retained once per task created.
     */
    public PrivacyScene renderTarget;
    /**
     * A fresh random value for each stroke, handed to the render task as an unsigned long.
     */
    public int randomSeed;
    /**
     * layerId, strokeType, strokeKey, brushIndex and brushSize are captured at ACTION_DOWN and
     * copied to the render task. They therefore stay fixed for the whole stroke.
     */
    public String layerId;
    public String strokeType;
    public String strokeKey;
    public int brushIndex;
    /**
     * Brush width as a fraction of the shorter side of viewBounds, not in pixels.
     */
    public double brushSize;
    /**
     * Image rectangle in view coordinates, frozen at ACTION_DOWN. Points are stored as fractions
     * of it, so they keep their meaning if the caller's rect moves or scales during a stroke.
     */
    public final RectF viewBounds = new RectF();
    /**
     * Normalized two-number points appended by addPathPoint, drawn as a polyline in onDraw while
     * mode is 1.
     */
    public final I1.p_2 strokePath = new I1.p_2();
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);
    /**
     * Normalized stroke points, capped at 4096. The same cap makes onTouchEvent cancel the stroke
     * and show an error.
     */
    public final ArrayList<ClampedPair> points = new ArrayList<>();
    /**
     * Copies made with MotionEvent.obtain while strokeFinished is set. Each copy must be recycled;
     * revertStroke, cancelStroke and the ACTION_CANCEL path do this.
     */
    public final ArrayList<MotionEvent> pendingEvents = new ArrayList<>();
    /**
     * Pinch scale, kept within [1, 6] by the move handling.
     */
    public float zoom = 1.0f;
    public final float density;
    public final EditorActionHandler listener;
    public final ImageSessionState renderer;
    public final PrivacyMaskTouchHandler editState;

    /**
     * Builds the render session around a filter handler that receives this painter and the
     * listener. It also builds a separate touch handler for region-editor masks with the same
     * density and listener.
     */
    public MaskPainter(ImageStudioActivity activity, float density, EditorActionHandler listener) {
        this.density = density;
        this.listener = listener;
        this.renderer = new ImageSessionState(new app.camera.filter.ImageFilterHandler(this, listener, 11, false));
        this.editState = new PrivacyMaskTouchHandler(activity, density, listener);
    }

    /**
     * Fills rect with a repeating 2x2 tile whose cells are 10*density pixels, e.g. 30px cells at
     * density 3. Afterwards it clears the shader and resets colour and bitmap filtering, so the
     * same paint can draw the loupe bitmap straight after.
     */
    public static void drawCheckerboard(Canvas canvas, RectF rect, Paint paint, float density) {
        if (checkerboardShader == null) {
            // The four pixels repeat their first value on the diagonal, so tiling produces
            // alternating squares.
            Bitmap bitmap = Bitmap.createBitmap(new int[]{-2631721, -5526613, -5526613, -2631721}, 2, 2, Bitmap.Config.ARGB_8888);
            Shader.TileMode tileMode = Shader.TileMode.REPEAT;
            checkerboardShader = new BitmapShader(bitmap, tileMode, tileMode);
            Matrix matrix = new Matrix();
            float scale = density * 10.0f;
            matrix.setScale(scale, scale);
            checkerboardShader.setLocalMatrix(matrix);
        }
        // Full opacity is forced regardless of the alpha the paint carried in.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setShader(checkerboardShader);
        canvas.drawRect(rect, paint);
        paint.setShader(null);
        paint.setColor(-1);
        paint.setFilterBitmap(true);
    }

    /**
     * Returns true while a stroke is drawing or waiting on its render, or while the region handler
     * is in a gesture or ignoring one. It returns false only when both editors are idle.
     */
    public final boolean hasContent() {
        if (mode == 0 && !strokeFinished) {
            PrivacyMaskTouchHandler handler = this.editState;
            if (handler.mode == 0 && !handler.ignoreGesture) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stroke is cancelled and the region handler reset before anything else is updated in
     * three cases: the item is cleared, the mask type changes, or the document changes mid-stroke.
     */
    public final void setCurrentItem(StickerConfig item) {
        PrivacyMaskTouchHandler h = editState;
        if (item != null) {
            StickerConfig current = this.currentItem;
            if (current != null && (!current.secondary.equals(item.secondary)
                    || mode != 0 && !this.currentItem.document.equals(item.document))) {
                cancelStroke();
                h.reset();
            }
        } else {
            cancelStroke();
            h.reset();
        }

        // currentItem is replaced only when no stroke is running. Any cancel above has already set
        // mode to 0, so only a same-type, same-document item arriving mid-stroke leaves the old
        // item in place.
        if (mode == 0) {
            currentItem = item;
        }

        // While the handler is busy or ignoring a gesture, it is updated only if the new item
        // belongs to the same document as its layer. Otherwise the handler is left untouched.
        if (h.mode != 0 || h.ignoreGesture) {
            StickerConfig oldLayer = h.layer;
            if (oldLayer == null || item == null || !oldLayer.document.equals(item.document)) {
                return;
            }
        }

        // Blur selection is dropped unless the new item targets the same selected layer in the
        // same document as the old one.
        StickerConfig oldLayer2 = h.layer;
        if (oldLayer2 == null || item == null
                || !Objects.equals(oldLayer2.selectedLayerID, item.selectedLayerID)
                || !h.layer.document.equals(item.document)) {
            h.blurSelecting = false;
        }

        h.layer = item;

        // A null item clears the handler's region list and group key, so the next non-null item
        // always reloads its regions.
        if (item == null) {
            h.shapes = Collections.emptyList();
            h.lastGroup = null;
            return;
        }
        // Regions are reloaded from the workspace only when the document key differs from
        // lastGroup. Repeated calls for the same document keep the loaded list.
        String lastGroup = h.lastGroup;
        String groupKey = item.document;
        if (!groupKey.equals(lastGroup)) {
            h.shapes = ImageStudioProject.openPrivacyWorkspace(groupKey).getPrivacyRegions();
            h.lastGroup = groupKey;
        }
    }

    /**
     * Converts a view coordinate to a fraction of viewBounds clamped to [0,1]. For example, x=150
     * with bounds left 100 and width 200 gives 0.25. The point is then appended locally and to the
     * render task.
     */
    public final void addPoint(float x, float y) {
        RectF bounds = this.viewBounds;
        double fx = Math.max(0.0f, Math.min(1.0f, (x - bounds.left) / bounds.width()));
        RectF bounds2 = this.viewBounds;
        double fy = Math.max(0.0f, Math.min(1.0f, (y - bounds2.top) / bounds2.height()));
        // Once 4096 points are stored, further points are silently dropped here. onTouchEvent
        // checks the same limit before calling this.
        if (points.size() < 4096) {
            if (!points.isEmpty()) {
                ClampedPair last = (ClampedPair) DrawableFactory.ListUtils.fromEnd(1, points);
                // 与上一个点过近时忽略
                if (Math.hypot(fx - last.offsetX, fy - last.offsetY) < 0.0015) {
                    return;
                }
            }
            points.add(new ClampedPair(fx, fy));
            RenderTask task = renderer.task;
            if (task != null) {
                // The render task's point queue is read by the executor thread, so it is appended
                // under the task's monitor. Setting hasWork and calling notifyAll wakes any thread
                // waiting on the task.
                synchronized (task) {
                    // When the task's queue is full, the point is kept in points but never reaches
                    // the renderer.
                    if (task.pendingPoints.size() < 4096) {
                        task.pendingPoints.add(new ClampedPair(fx, fy));
                        task.hasWork = true;
                        task.notifyAll();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns false in two cases: ACTION_DOWN misses the editable area or lacks an input, or an
     * idle single-finger event is not a down. Every other event is consumed.
     */
    public final boolean onTouchEvent(MotionEvent event, RectF rect) {
        int actionMasked = event.getActionMasked();
        // While the last stroke is still rendering, a new gesture is buffered. ACTION_DOWN opens
        // the buffer and each later event joins it.
        if (strokeFinished) {
            // ACTION_CANCEL removes buffered events from the newest back to the most recent
            // ACTION_DOWN, recycling each one. For [down, move, up, down, move] it drops the last
            // two and keeps the first gesture.
            if (actionMasked == 3) {
                for (int index = pendingEvents.size() - 1; index >= 0; index--) {
                    MotionEvent queued = pendingEvents.remove(index);
                    boolean wasDown = queued.getActionMasked() == 0;
                    queued.recycle();
                    if (wasDown) {
                        return true;
                    }
                }
                return true;
            }
            // A move or up with an empty buffer belongs to no buffered gesture and is consumed
            // without effect.
            if (actionMasked == 0 || !pendingEvents.isEmpty()) {
                pendingEvents.add(MotionEvent.obtain(event));
                return true;
            }
        } else {
            // A cancel while drawing or idle rolls back the stroke and ends any pinch.
            if (actionMasked == 3) {
                revertStroke();
                multiTouch = false;
                pinchStartDistance = 0.0f;
                return true;
            }
            // A second finger abandons an in-progress stroke, rolling the render back to its
            // cached bitmap.
            if (event.getPointerCount() > 1) {
                // 双指缩放与平移
                if (this.mode != 0) {
                    revertStroke();
                }
                multiTouch = true;
                float distance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                float x0 = event.getX(0);
                float centerX = (event.getX(1) + x0) / 2.0f;
                float y0 = event.getY(0);
                float centerY = (event.getY(1) + y0) / 2.0f;
                // ACTION_POINTER_DOWN (5) records the baseline that later moves are measured
                // against.
                if (actionMasked == 5) {
                    pinchStartDistance = distance;
                    pinchStartScale = zoom;
                    pinchCenterX = centerX;
                    pinchCenterY = centerY;
                    startOffsetX = offsetX;
                    startOffsetY = offsetY;
                }
                // On ACTION_MOVE, scale follows the ratio of finger distances and pan follows the
                // midpoint. Starting at zoom 2 with fingers 100px apart, spreading to 150px gives
                // 3; spreading to 400px would give 8 but is clamped to 6.
                if (actionMasked == 2) {
                    float startDistance = pinchStartDistance;
                    if (startDistance > 0.0f) {
                        zoom = Math.max(1.0f, Math.min(6.0f, pinchStartScale * distance / startDistance));
                        offsetX = startOffsetX + centerX - pinchCenterX;
                        offsetY = startOffsetY + centerY - pinchCenterY;
                        return true;
                    }
                }
            } else {
                // Single-finger handling applies only when no pinch is active. After a pinch, the
                // remaining finger is ignored until it lifts.
                if (!multiTouch) {
                    if (actionMasked == 0) {
                        // A stroke starts only if the touch hits the editable area and brush
                        // settings, source image and render target are all present.
                        if (!isTouchInside(event.getX(), event.getY(), rect) || brushSettings == null
                                || sourceBitmap == null || renderTarget == null) {
                            return false;
                        }
                        // Bounds are frozen here, so every point of this stroke is normalized
                        // against the same rectangle.
                        viewBounds.set(rect);
                        this.mode = 1;
                        this.randomSeed = new Random().nextInt();
                        this.layerId = currentItem.secondary;
                        ChoiceState settings = brushSettings;
                        // dirty selects erasing. Erasers take endValue as their size and skip the
                        // brush factor below.
                        boolean erasing = settings.dirty;
                        this.strokeType = erasing ? "erase" : "draw";
                        String brushName = this.strokeKey = settings.selectedOption;
                        this.brushIndex = settings.selectedIndex;
                        double size = erasing ? settings.endValue : settings.startValue;
                        double factor = 1.0;
                        // A drawing brush found among the first eight entries of brushEffectIds is
                        // scaled to 0.3, except ids 17 and 19. A brush not found there keeps a
                        // factor of 1.0.
                        if (!erasing) {
                            int[] order = BrushEffects.brushEffectIds;
                            for (int index = 0; index < 8; index++) {
                                int styleIndex = order[index];
                                if (BrushEffects.effectNames[styleIndex].equals(brushName)) {
                                    if (styleIndex != 17 && styleIndex != 19) {
                                        factor = 0.3;
                                    }
                                    break;
                                }
                            }
                        }
                        // Size becomes a fraction of the shorter bounds side. For example,
                        // startValue 20, factor 0.3, density 3 and bounds 600x900 give
                        // 20*0.3*3/600 = 0.03. The max(1, ...) avoids dividing by zero on empty
                        // bounds.
                        this.brushSize = size * factor * density / Math.max(1.0f, Math.min(viewBounds.width(), viewBounds.height()));
                        points.clear();
                        try {
                            // scheduleRender runs first because it may replace renderer.task with
                            // a new task. Parameters written before that call would be lost.
                            scheduleRender();
                            ImageSessionState session = this.renderer;
                            String toolKey = this.layerId;
                            String type = this.strokeType;
                            String key = this.strokeKey;
                            int index = this.brushIndex;
                            int seed = this.randomSeed;
                            double lineWidth = this.brushSize;
                            RenderTask task = session.task;
                            if (task != null) {
                                synchronized (task) {
                                    task.toolKey = toolKey;
                                    task.strokeType = type;
                                    task.brushName = key;
                                    // Ints are widened with an unsigned mask, so a seed of -1
                                    // reaches the task as 4294967295.
                                    task.brushIndex = index & 0xffffffffL;
                                    task.seed = seed & 0xffffffffL;
                                    task.brushSize = lineWidth;
                                }
                            }
                        } catch (Exception e) {
                            cancelStroke();
                            this.listener.showError(e.getMessage());
                            return true;
                        }
                    }
                    if (this.mode != 0) {
                        // Only down, move and up feed points. Other actions during a stroke are
                        // consumed without adding any.
                        if (actionMasked != 0 && actionMasked != 2 && actionMasked != 1) {
                            return true;
                        }
                        // At the point cap, the stroke is cancelled entirely rather than
                        // truncated, and the listener shows an error.
                        if (points.size() >= 4096) {
                            cancelStroke();
                            this.listener.showError("\u672c\u7b14\u8f68\u8ff9\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u7f29\u77ed\u7b14\u753b\u540e\u91cd\u8bd5");
                            return true;
                        }
                        // Historical samples batched into this event are added first, in order, so
                        // fast strokes keep their full resolution.
                        for (int index = 0; index < event.getHistorySize(); index++) {
                            addPoint(event.getHistoricalX(index), event.getHistoricalY(index));
                        }
                        addPoint(event.getX(), event.getY());
                        // ACTION_UP ends drawing and enters the finished state. The task is marked
                        // finishing, with hasWork set only if points are still queued.
                        if (actionMasked == 1) {
                            this.mode = 0;
                            strokeFinished = true;
                            RenderTask task = this.renderer.task;
                            if (task != null) {
                                synchronized (task) {
                                    task.finishing = true;
                                    task.hasWork = !task.pendingPoints.isEmpty();
                                    task.notifyAll();
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    return false;
                }
                // The pinch ends only when the last finger lifts or the gesture is cancelled.
                // After that, single-finger handling resumes.
                if (actionMasked == 1 || actionMasked == 3) {
                    multiTouch = false;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Only item types listed in MASK_TYPES can be hit. Region-editor types defer to the handler's
     * hit test with the current maskInfo; other types accept any point inside rect.
     */
    public final boolean isTouchInside(float x, float y, RectF rect) {
        StickerConfig item = this.currentItem;
        if (item != null && MaskTools.MASK_TYPES.contains(item.secondary)) {
            if (ImageOps.usesRegionEditor(this.currentItem.secondary)) {
                NumericEditState state = this.maskInfo;
                PrivacyMaskTouchHandler handler = this.editState;
                handler.config = state;
                return handler.hitTestBlurMask(x, y, rect);
            }
            return rect.contains(x, y);
        }
        return false;
    }

    /**
     * Unlike cancelStroke, this keeps the render session alive. Pending work is cancelled and the
     * output is rolled back to cachedBitmap.
     */
    public final void revertStroke() {
        int index = 0;
        this.mode = 0;
        strokeFinished = false;
        ArrayList<MotionEvent> list = pendingEvents;
        int size = list.size();
        // Each buffered copy came from MotionEvent.obtain and must be recycled before the list is
        // cleared.
        while (index < size) {
            MotionEvent queued = list.get(index);
            index++;
            queued.recycle();
        }
        list.clear();
        ImageSessionState session = this.renderer;
        session.cancelPending();
        Bitmap output = session.outputBitmap;
        // The identity check keeps cachedBitmap from being recycled, since it becomes the output
        // on the next line.
        if (output != null && output != session.cachedBitmap && !output.isRecycled()) {
            session.outputBitmap.recycle();
        }
        session.outputBitmap = session.cachedBitmap;
        points.clear();
    }

    /**
     * Resets stroke state and buffered events exactly as revertStroke does, but releases the whole
     * render session instead of restoring cachedBitmap.
     */
    public final void cancelStroke() {
        int index = 0;
        this.mode = 0;
        strokeFinished = false;
        ArrayList<MotionEvent> list = pendingEvents;
        int size = list.size();
        while (index < size) {
            MotionEvent queued = list.get(index);
            index++;
            queued.recycle();
        }
        list.clear();
        renderer.release();
        points.clear();
    }

    /**
     * Draws the overlay above the image. rect is the image area; rect2 positions the loupe and
     * clips blur rectangles. Region-editor types draw the handler's shape, cursor and loupe,
     * mask-key types draw a brush cursor and loupe while drawing, and other types draw the live
     * stroke or the selected rectangle.
     */
    public final void onDraw(Canvas canvas, RectF rect, RectF rect2) {
        RectF drawRect = rect;
        StickerConfig item = this.currentItem;
        if (item == null || !MaskTools.MASK_TYPES.contains(item.secondary)) {
            return;
        }
        boolean regionEditor = ImageOps.usesRegionEditor(this.currentItem.secondary);
        PrivacyMaskTouchHandler handler = this.editState;
        if (regionEditor) {
            handler.config = this.maskInfo;
            StickerConfig layer = handler.layer;
            PreviewRenderer2 worker = handler.worker;
            Bitmap displayed;
            // Only blur layers show the worker's rendered preview. Any other layer, or a missing
            // preview, makes the loupe sample baseImage.
            if (layer != null && "blurMask".equals(layer.secondary)) {
                displayed = worker.displayedBitmap;
            } else {
                displayed = null;
            }
            handler.bitmap = displayed == null ? this.baseImage : displayed;
            StickerConfig activeLayer = handler.layer;
            if (activeLayer == null) {
                return;
            }
            NumericEditState config = handler.config;
            if (config == null) {
                return;
            }
            int handlerMode = handler.mode;
            PrivacyMask shape;
            // When idle, the committed shape is drawn inside rect. During a gesture, the current
            // shape is drawn inside handler.bounds.
            if (handlerMode == 0) {
                shape = handler.committedShape;
            } else {
                shape = handler.currentShape;
            }
            RectF r = handler.bounds;
            if (handlerMode != 0) {
                drawRect = r;
            }
            boolean selecting = handler.blurSelecting;
            // During blur selection the outline is hidden, unless a live preview is active
            // mid-gesture.
            if (selecting && (!handler.previewActive || handlerMode == 0)) {
                shape = null;
            }
            // Idle, nothing committed, rectangle mode on a blur layer: the selected region is
            // outlined if it is visible, unlocked and a rectangle. If ids repeat, the last match
            // wins.
            if (handlerMode == 0 && handler.committedShape == null && !selecting && config.enabled
                    && "blurMask".equals(activeLayer.secondary) && handler.layer.selectedLayerID != null) {
                for (Region2 region : (List<Region2>) handler.shapes) {
                    if (region.regionId.equals(handler.layer.selectedLayerID) && !region.hidden && !region.locked) {
                        PrivacyMask regionShape = region.regionShape;
                        if ("rectangle".equals(regionShape.shape)) {
                            shape = regionShape;
                        }
                    }
                }
            }

            PrivacyMask previewShape = worker.displayedState;
            // The worker's displayed rectangle replaces the shape when it belongs to the same
            // group, so the outline matches the preview currently shown.
            if ((handler.previewActive && handler.mode != 0 || handler.committedShape != null)
                    && Objects.equals(handler.groupId, worker.displayedKey)
                    && shape != null && previewShape != null
                    && "rectangle".equals(shape.shape) && "rectangle".equals(previewShape.shape)
                    && "blurMask".equals(handler.layer.secondary)) {
                shape = previewShape;
            }

            ArrayList touchPoints = handler.points;
            Paint p = handler.paint;
            float density = handler.density;

            if (shape != null) {
                canvas.save();
                boolean blur = "blurMask".equals(handler.layer.secondary);
                String shapeType = shape.shape;
                // Blur rectangles are clipped to rect2; every other shape is clipped to the
                // drawing rectangle.
                canvas.clipRect(blur && "rectangle".equals(shapeType) ? rect2 : drawRect);
                Paint.Style style = Paint.Style.STROKE;
                p.setStyle(style);
                p.setStrokeWidth(density * 1.5f);
                p.setPathEffect(null);
                // Object-removal brush gesture: the path is drawn with round caps at the brush
                // width. A single touch point gets a filled circle of that width instead.
                if (handler.mode == 1 && "objectRemoval".equals(handler.layer.secondary)) {
                    Path path2 = handler.buildPath(drawRect);
                    p.setColor(-1929423041);
                    double minSide = Math.min(drawRect.width(), drawRect.height());
                    // brushWidth is a fraction of the shorter side, e.g. 0.05 on a 600px side
                    // gives a 30px stroke.
                    p.setStrokeWidth((float) (shape.brushWidth * minSide));
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    if (touchPoints.size() == 1) {
                        float cx = drawRect.left + handler.curX;
                        float cy = drawRect.top + handler.curY;
                        float radius = p.getStrokeWidth() / 2.0f;
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(-1929423041);
                        canvas.drawCircle(cx, cy, radius, p);
                    } else {
                        canvas.drawPath(path2, p);
                    }
                } else if ("rectangle".equals(shapeType)) {
                    float left = drawRect.left;
                    double width = shape.width;
                    double x = shape.x;
                    // The rectangle's centre is mapped to view space and the canvas is rotated
                    // around it, so the unrotated rect6 below draws at the shape's rotation.
                    float centerX = ExportUtils.CoordMapper.mapX((float) (width / 2.0 + x), left, drawRect);
                    float top = drawRect.top;
                    double height = shape.height;
                    double y = shape.y;
                    float centerY = ExportUtils.CoordMapper.mapY((float) (height / 2.0 + y), top, drawRect);
                    canvas.rotate((float) shape.rotation, centerX, centerY);

                    RectF rect6 = new RectF(
                            ExportUtils.CoordMapper.mapX((float) x, drawRect.left, drawRect),
                            ExportUtils.CoordMapper.mapY((float) y, drawRect.top, drawRect),
                            ExportUtils.CoordMapper.mapX((float) (x + width), drawRect.left, drawRect),
                            ExportUtils.CoordMapper.mapY((float) (y + height), drawRect.top, drawRect));
                    // Mode 2 on object removal fills the rectangle and switches the outline to
                    // dashes of 5 and 4 density units.
                    if (handler.mode == 2 && "objectRemoval".equals(handler.layer.secondary)) {
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(1207916351);
                        canvas.drawRect(rect6, p);
                        p.setStyle(style);
                        p.setPathEffect(new DashPathEffect(new float[]{density * 5.0f, density * 4.0f}, 0.0f));
                    }

                    p.setColor(-1);
                    p.setStrokeWidth(("blurMask".equals(handler.layer.secondary) ? 1.25f : 1.5f) * density);
                    canvas.drawRect(rect6, p);
                    p.setPathEffect(null);

                    // Blur rectangles get a delete handle at the top-left, a rotate handle at the
                    // bottom-right, and four rounded bars at the edge midpoints.
                    if ("blurMask".equals(handler.layer.secondary)) {
                        float handleLeft = rect6.left;
                        float handleTop = rect6.top;
                        SelectionOverlay.drawHandle(handler.activity, canvas, p, handleLeft, handleTop, handler.density, "studioHandleDelete", true);
                        float handleRight = rect6.right;
                        float handleBottom = rect6.bottom;
                        SelectionOverlay.drawHandle(handler.activity, canvas, p, handleRight, handleBottom, handler.density, "studioHandleRotate", true);
                        p.setColor(-1);
                        p.setStyle(Paint.Style.FILL);
                        float[][] handles = {{rect6.centerX(), rect6.top}, {rect6.centerX(), rect6.bottom},
                                {rect6.left, rect6.centerY()}, {rect6.right, rect6.centerY()}};

                        // 上下边为横条，左右边为竖条
                        for (int i3 = 0; i3 < 4; i3++) {
                            int heightUnits = 3;
                            // Indices 0 and 1 are the top and bottom bars at 20x6 density units;
                            // indices 2 and 3 are the side bars at 6x20.
                            float halfWidth = (i3 < 2 ? 10 : 3) * density;
                            if (i3 >= 2) {
                                heightUnits = 10;
                            }
                            float halfHeight = heightUnits * density;
                            float[] handle = handles[i3];
                            float hx = handle[0];
                            float hy = handle[1];
                            RectF rect7 = new RectF(hx - halfWidth, hy - halfHeight, hx + halfWidth, hy + halfHeight);
                            float corner = density * 3.0f;
                            canvas.drawRoundRect(rect7, corner, corner, p);
                        }
                    }
                }
                canvas.restore();
            }

            // The cursor ring and loupe appear for any active handler mode except 5. On blur
            // layers they appear only in mode 1 or while a preview is active.
            int currentMode = handler.mode;
            if (currentMode != 0 && currentMode != 5
                    && (currentMode == 1 || handler.previewActive || !"blurMask".equals(handler.layer.secondary))) {
                // In mode 1 the ring radius is half the brush width in pixels; in other modes it
                // is a fixed 6 density units.
                float radius = handler.mode == 1
                        ? (float) (handler.currentShape.brushWidth * Math.min(r.width(), r.height()) / 2.0)
                        : density * 6.0f;
                Paint.Style style = Paint.Style.STROKE;
                p.setStyle(style);
                p.setColor(-1);
                float strokeWidth = density * 1.5f;
                p.setStrokeWidth(strokeWidth);
                canvas.drawCircle(r.left + handler.curX, r.top + handler.curY, radius, p);
                Bitmap bitmap2 = handler.bitmap;
                // 放大镜
                if (bitmap2 != null && !bitmap2.isRecycled()) {
                    // The loupe side is 112 density units, capped at rect2's shorter side minus 16
                    // units, and sits 8 units in from rect2's top-left corner.
                    float min3 = Math.min(density * 112.0f, Math.min(rect2.width(), rect2.height()) - density * 16.0f);
                    float f8 = density * 8.0f;
                    float loupeLeft = rect2.left + f8;
                    float loupeTop = f8 + rect2.top;
                    RectF rect8 = new RectF(loupeLeft, loupeTop, loupeLeft + min3, loupeTop + min3);
                    float x = Math.max(0.0f, Math.min(1.0f, handler.curX / r.width()));
                    float y = Math.max(0.0f, Math.min(1.0f, handler.curY / r.height()));
                    // Half-width of the sampled square in bitmap pixels, covering a quarter of the
                    // loupe side in view terms, which gives 2x magnification. Loupe 336px, view
                    // width 1000 and bitmap 4000 give 336 bitmap pixels either side of the cursor.
                    // Near edges the clamped source shrinks.
                    float width2 = min3 / 4.0f / r.width() * handler.bitmap.getWidth();
                    Rect rect9 = new Rect((int) Math.max(0.0f, handler.bitmap.getWidth() * x - width2),
                            (int) Math.max(0.0f, handler.bitmap.getHeight() * y - width2),
                            (int) Math.min(handler.bitmap.getWidth(), handler.bitmap.getWidth() * x + width2),
                            (int) Math.min(handler.bitmap.getHeight(), handler.bitmap.getHeight() * y + width2));
                    // A source rectangle with no area is skipped, so the loupe is not drawn at
                    // all.
                    if (rect9.width() > 0 && rect9.height() > 0) {
                        canvas.save();
                        canvas.clipRect(rect8);
                        drawCheckerboard(canvas, rect8, p, density);
                        canvas.drawBitmap(handler.bitmap, rect9, rect8, p);
                        // The canvas is mapped so bitmap pixel coordinates land inside the loupe.
                        // This lets the brush path and rectangle be redrawn in bitmap space.
                        canvas.translate(rect8.left, rect8.top);
                        float width3 = rect8.width() / rect9.width();
                        canvas.scale(width3, width3);
                        canvas.translate(-rect9.left, -rect9.top);
                        if (handler.mode == 1 && "objectRemoval".equals(handler.layer.secondary)) {
                            // The path is rebuilt against the full bitmap rectangle, so its points
                            // come out in bitmap pixels.
                            Path path2 = handler.buildPath(new RectF(0.0f, 0.0f, handler.bitmap.getWidth(), handler.bitmap.getHeight()));
                            p.setColor(-1929423041);
                            p.setStyle(style);
                            p.setStrokeWidth((float) (handler.currentShape.brushWidth * Math.min(handler.bitmap.getWidth(), handler.bitmap.getHeight())));
                            if (touchPoints.size() == 1) {
                                float cx2 = handler.bitmap.getWidth() * x;
                                float cy2 = handler.bitmap.getHeight() * y;
                                float radius2 = p.getStrokeWidth() / 2.0f;
                                p.setStyle(Paint.Style.FILL);
                                p.setColor(-1929423041);
                                canvas.drawCircle(cx2, cy2, radius2, p);
                            } else {
                                canvas.drawPath(path2, p);
                            }
                        } else if (handler.mode == 2 && "objectRemoval".equals(handler.layer.secondary)) {
                            // The current rectangle's normalized edges are converted to bitmap
                            // pixels to match the loupe transform.
                            float x2 = (float) handler.currentShape.x * handler.bitmap.getWidth();
                            float y2 = (float) handler.currentShape.y * handler.bitmap.getHeight();
                            PrivacyMask current = handler.currentShape;
                            float right = (float) (current.x + current.width) * handler.bitmap.getWidth();
                            PrivacyMask current2 = handler.currentShape;
                            float bottom = (float) (current2.y + current2.height) * handler.bitmap.getHeight();
                            p.setStyle(Paint.Style.FILL);
                            p.setColor(1207916351);
                            canvas.drawRect(x2, y2, right, bottom, p);
                        }
                        // Restored before the frame is drawn, so the loupe outline and centre ring
                        // are not scaled.
                        canvas.restore();
                        p.setColor(-1);
                        p.setStyle(style);
                        p.setStrokeWidth(strokeWidth);
                        float corner = density * 6.0f;
                        canvas.drawRoundRect(rect8, corner, corner, p);
                        // The centre ring is twice the cursor radius, capped at 0.35 of the loupe
                        // side.
                        canvas.drawCircle(rect8.centerX(), rect8.centerY(), Math.min(min3 * 0.35f, radius * 2.0f), p);
                    }
                }
            }
            // The shared handler paint is left opaque, filled and undashed for whatever draws with
            // it next.
            p.setPathEffect(null);
            p.setAlpha(255);
            p.setStyle(Paint.Style.FILL);
            return;
        }

        // Mask-key types draw only while a stroke is active, and only mosaic masks show the cursor
        // and loupe.
        boolean maskTool = BrushEffects.isMaskKey(this.currentItem.secondary);
        Paint paint = this.paint;
        float f = this.density;
        if (maskTool) {
            if (this.mode != 0) {
                ArrayList<ClampedPair> points = this.points;
                if (!points.isEmpty() && "mosaicMask".equals(this.currentItem.secondary)) {
                    ClampedPair l = (ClampedPair) DrawableFactory.ListUtils.fromEnd(1, points);
                    float left = rect.left;
                    float i = ExportUtils.CoordMapper.mapX((float) l.offsetX, left, rect);
                    float top = rect.top;
                    double offsetY = l.offsetY;
                    float w = rect.height() * (float) offsetY + top;
                    paint.setColor(-1);
                    paint.setAlpha(255);
                    Paint.Style style = Paint.Style.STROKE;
                    paint.setStyle(style);
                    paint.setStrokeWidth(f * 1.5f);
                    // The cursor radius is half of brushSize applied to the shorter side of rect.
                    float min = (float) (this.brushSize * Math.min(rect.width(), rect.height()) / 2.0);
                    canvas.drawCircle(i, w, min, paint);

                    StickerConfig current = this.currentItem;
                    Bitmap bitmap;
                    // Region-editor blur layers sample the worker's preview. Every other mask-key
                    // type samples the live render output.
                    if (current != null && ImageOps.usesRegionEditor(current.secondary)) {
                        StickerConfig layer = handler.layer;
                        if (layer != null && "blurMask".equals(layer.secondary)) {
                            bitmap = handler.worker.displayedBitmap;
                        } else {
                            bitmap = null;
                        }
                    } else {
                        bitmap = this.renderer.outputBitmap;
                    }

                    // 放大镜
                    if (bitmap != null) {
                        float min2 = Math.min(f * 112.0f, Math.min(rect2.width(), rect2.height()) - f * 16.0f);
                        float f3 = 8.0f * f;
                        float loupeLeft = f3 + rect2.left;
                        float loupeTop = f3 + rect2.top;
                        RectF rect4 = new RectF(loupeLeft, loupeTop, loupeLeft + min2, loupeTop + min2);
                        float i2 = (float) l.offsetX * bitmap.getWidth();
                        float h = (float) offsetY * bitmap.getHeight();
                        // Same sampling as the region loupe: a quarter of the loupe side,
                        // converted to bitmap pixels, either side of the last point.
                        float width = min2 / 4.0f / rect.width() * bitmap.getWidth();
                        Rect source = new Rect((int) Math.max(0.0f, i2 - width), (int) Math.max(0.0f, h - width),
                                (int) Math.min(bitmap.getWidth(), i2 + width),
                                (int) Math.min(bitmap.getHeight(), h + width));
                        drawCheckerboard(canvas, rect4, paint, f);
                        canvas.drawBitmap(bitmap, source, rect4, paint);
                        paint.setStyle(style);
                        float corner = f * 6.0f;
                        canvas.drawRoundRect(rect4, corner, corner, paint);
                        canvas.drawCircle(rect4.centerX(), rect4.centerY(), Math.min(min2 * 0.35f, min * 2.0f), paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    return;
                }
            }
            return;
        }

        // Non-mask types show the configured shape when idle. While drawing, they show activeShape
        // inside the frozen viewBounds.
        PrivacyMask maskConfig;
        if (this.mode == 0) {
            maskConfig = getMaskConfig();
        } else {
            maskConfig = this.activeShape;
        }

        RectF rect3;
        if (this.mode == 0) {
            rect3 = rect;
        } else {
            rect3 = this.viewBounds;
        }

        if (maskConfig != null && !rect3.isEmpty()) {
            canvas.save();
            canvas.clipRect(rect3);
            paint.setColor(-1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f * 2.0f);

            // While drawing, the stored points form a polyline at the shape's brush width, drawn
            // at alpha 150 and then restored to opaque.
            if (this.mode == 1) {
                Path path = new Path();
                ArrayList elements = this.strokePath.elements;
                int size = elements.size();
                boolean first = true;
                int index = 0;
                while (index < size) {
                    Object element = elements.get(index);
                    index++;
                    I1.p_2 g = ((I1.q_2) element).getAsJsonArray();
                    float left = rect3.left;
                    float i5 = ExportUtils.CoordMapper.mapX(g.get(0).asFloat(), left, rect3);
                    float top = rect3.top;
                    float w5 = ExportUtils.CoordMapper.mapY(g.get(1).asFloat(), top, rect3);
                    if (first) {
                        path.moveTo(i5, w5);
                    } else {
                        path.lineTo(i5, w5);
                    }
                    first = false;
                }
                double minSide = Math.min(rect3.width(), rect3.height());
                paint.setStrokeWidth((float) (maskConfig.brushWidth * minSide));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAlpha(150);
                canvas.drawPath(path, paint);
                paint.setAlpha(255);
            } else if ("rectangle".equals(maskConfig.shape) && (this.mode != 0 || this.currentItem.selectedLayerID != null)) {
                float left = rect3.left;
                double width = maskConfig.width;
                double x = maskConfig.x;
                float f6 = ExportUtils.CoordMapper.mapX((float) (width / 2.0 + x), left, rect3);
                float top = rect3.top;
                double height = maskConfig.height;
                double y = maskConfig.y;
                float w6 = ExportUtils.CoordMapper.mapY((float) (height / 2.0 + y), top, rect3);
                canvas.rotate((float) maskConfig.rotation, f6, w6);
                RectF rect5 = new RectF(ExportUtils.CoordMapper.mapX((float) x, rect3.left, rect3),
                        ExportUtils.CoordMapper.mapY((float) y, rect3.top, rect3),
                        ExportUtils.CoordMapper.mapX((float) (x + width), rect3.left, rect3),
                        ExportUtils.CoordMapper.mapY((float) (y + height), rect3.top, rect3));
                canvas.drawRect(rect5, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(rect5.right, rect5.bottom, f * 10.0f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
    }

    /**
     * x and y are treated as offsets from the bounds origin: they are divided by the bounds size
     * without subtracting left or top. The point cap is 4096 for mask-key items and 2048
     * otherwise.
     */
    public final void addPathPoint(float x, float y) {
        I1.p_2 path = this.strokePath;
        int size = path.elements.size();
        StickerConfig item = this.currentItem;
        if (size < (item != null && BrushEffects.isMaskKey(item.secondary) ? 4096 : 2048)) {
            RectF bounds = this.viewBounds;
            double fx = Math.max(0.0f, Math.min(1.0f, x / bounds.width()));
            double fy = Math.max(0.0f, Math.min(1.0f, y / bounds.height()));
            if (path.elements.size() > 0) {
                I1.p_2 last = path.get(path.elements.size() - 1).getAsJsonArray();
                // 与上一个点过近时忽略
                if (Math.hypot(fx - last.get(0).getAsDouble(), fy - last.get(1).getAsDouble()) < 0.0015) {
                    return;
                }
            }
            I1.p_2 point = new I1.p_2();
            point.addNumber(fx);
            point.addNumber(fy);
            path.add(point);
        }
    }

    /**
     * Starts, reuses or releases the background render, and only for mask-key items. Each new task
     * works on its own downscaled copy of the source image.
     */
    public final void scheduleRender() {
        StickerConfig item = this.currentItem;
        if (item == null || !BrushEffects.isMaskKey(item.secondary)) {
            return;
        }

        ImageSessionState renderer = this.renderer;
        Bitmap image = this.sourceBitmap;
        StickerConfig current = this.currentItem;
        String workspaceKey = current.document;
        PrivacyScene renderTarget = this.renderTarget;
        String shapeType = current.secondary;

        if (image != null && !image.isRecycled() && renderTarget != null) {
            RenderTask task = renderer.task;
            if (task != null) {
                boolean running;
                synchronized (task) {
                    // The flags are read under the monitor because the executor thread may change
                    // them.
                    running = !task.finishing && !task.cancelled;
                }
                // 相同输入的任务仍在运行时直接复用
                if (running && renderer.outputBitmap == image && workspaceKey.equals(renderer.pendingKey)
                        && renderer.request == renderTarget) {
                    return;
                }
            }
            // The new inputs are stored so that the next call with identical inputs can reuse this
            // task.
            renderer.cancelPending();
            renderer.outputBitmap = image;
            renderer.pendingKey = workspaceKey;
            renderer.request = renderTarget;
            // Downscales so the longer side fits maxSize and never upscales. For example,
            // 4000x3000 with maxSize 2048 gives scale 0.512 and a 2048x1536 image.
            double scale = Math.min(1.0, (double) renderer.maxSize / Math.max(image.getWidth(), image.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, (int) Math.round(image.getWidth() * scale)),
                    Math.max(1, (int) Math.round(image.getHeight() * scale)), true);
            // The task gets its own ARGB_8888 copy. The intermediate bitmap is recycled only when
            // createScaledBitmap returned a new object, since it may return the source itself.
            Bitmap copy = scaled.copy(Bitmap.Config.ARGB_8888, false);
            if (scaled != image) {
                scaled.recycle();
            }
            List regions = ImageStudioProject.openPrivacyWorkspace(workspaceKey).getPrivacyRegions();
            // This retain is balanced by the release of a task that is removed from the queue
            // before running.
            renderTarget.retain();
            renderer.task = new RenderTask(renderer, copy, regions, renderTarget, shapeType);
            // The executor is created lazily, with one thread and a queue of one slot.
            if (renderer.executor == null) {
                TimeUnit unit = TimeUnit.MILLISECONDS;
                ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(1);
                renderer.executor = new ThreadPoolExecutor(1, 1, 0L, unit, queue);
            }
            // 释放仍在排队的旧渲染任务
            Runnable queued = renderer.executor.getQueue().poll();
            // A task taken from the queue never ran, so its bitmap copy and scene retain are
            // released here.
            if (queued instanceof RenderTask) {
                RenderTask oldTask = (RenderTask) queued;
                synchronized (oldTask) {
                    oldTask.cancelled = true;
                    oldTask.notifyAll();
                }
                oldTask.bitmap.recycle();
                oldTask.scene.release();
            }
            renderer.executor.execute(renderer.task);
            return;
        }
        // With no usable image or render target, the session is released instead.
        renderer.release();
    }

    /**
     * Asks the worker for a preview only when the handler is idle on a blur layer and has a
     * renderer and a preview bitmap. The shape starts from the type's defaults and may be replaced
     * by a matching region.
     */
    public final void requestPreview(RectF rect) {
        NumericEditState state = this.maskInfo;
        PrivacyMaskTouchHandler handler = this.editState;
        handler.config = state;
        Bitmap bitmap = handler.previewBitmap = this.previewBitmap;
        if (handler.mode == 0 && !handler.ignoreGesture) {
            StickerConfig layer = handler.layer;
            if (layer != null && state != null && handler.renderer != null && bitmap != null
                    && "blurMask".equals(layer.secondary) && !rect.isEmpty()) {
                // Line width is normalized the same way as brushSize: amount times density,
                // divided by the shorter side of rect.
                double lineWidth = handler.config.amount * handler.density / Math.max(1.0f, Math.min(rect.width(), rect.height()));
                PrivacyMask shape = MaskTools.configFor(handler.layer.secondary)
                        .withShape(handler.config.enabled ? "rectangle" : "brush")
                        .withLineWidth(lineWidth)
                        .withMosaicScale(handler.config.offset);
                String regionId = null;
                // In rectangle mode, the selected visible, unlocked blur rectangle matches. In
                // brush mode, a region matches only if its id equals config.label, revision equals
                // stamp, low equals lineWidth within 1e-8, and it is the last region. Later
                // matches overwrite earlier ones.
                for (Region2 region : (List<Region2>) handler.shapes) {
                    if (!region.hidden && !region.locked) {
                        PrivacyMask regionShape = region.regionShape;
                        if (!"blurMask".equals(MaskTools.maskTypeOf(regionShape))) {
                            continue;
                        }
                        boolean rectangleMode = handler.config.enabled;
                        String id = region.regionId;
                        if (!rectangleMode || !"rectangle".equals(regionShape.shape) || !id.equals(handler.layer.selectedLayerID)) {
                            NumericEditState config = handler.config;
                            if (config.enabled || !id.equals(config.label)) {
                                continue;
                            }
                            NumericEditState current = handler.config;
                            if (current.revision != current.stamp
                                    || !(Math.abs(current.low - lineWidth) < 1e-08)
                                    || handler.shapes.isEmpty()
                                    || !((Region2) DrawableFactory.ListUtils.fromEnd(1, handler.shapes)).regionId.equals(id)) {
                                continue;
                            }
                        }
                        regionId = id;
                        shape = regionShape;
                    }
                }
                Bitmap preview = handler.previewBitmap;
                List regions = handler.shapes;
                PrivacyScene scene = handler.renderer;
                String workspaceKey = handler.layer.document;
                // regionId stays null when nothing matched, and the default shape is sent.
                handler.worker.updatePreview(preview, regions, regionId, scene, workspaceKey, shape);
            }
        }
    }

    /**
     * Starts from the type's default shape, or from the stored region when a layer is selected.
     * Shape, line width and mosaic scale are then overridden by per-item values when those keys
     * are present.
     */
    public final PrivacyMask getMaskConfig() {
        StickerConfig item = this.currentItem;
        PrivacyMask shape;
        if (item.selectedLayerID == null) {
            shape = MaskTools.configFor(item.secondary);
        } else {
            shape = ImageStudioProject.openPrivacyWorkspace(item.document).getPrivacyRegion(this.currentItem.selectedLayerID);
        }
        return shape.withShape((String) this.currentItem.strings.getOrDefault("privacyMask.shape", shape.shape))
                .withLineWidth((Double) this.currentItem.values.getOrDefault("privacyMask.lineWidth", shape.brushWidth))
                .withMosaicScale((Double) this.currentItem.values.getOrDefault("privacyMask.mosaicScale", shape.mosaicScale));
    }
}
