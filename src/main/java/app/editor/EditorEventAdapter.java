/*
 * Routes user events from several editor screens to the object each adapter instance is bound to.
 * The int `kind` and the `target` are fixed at construction, and every handler casts `target` to
 * the type it needs. Photo-editor handlers follow one pattern: they return early with no session
 * or while `statusUntilDone` is set, change the `EditSession`, push it to the view with
 * `setEditState`, and then render. Depending on the handler that render is immediate, deferred or
 * preview-only, and a RuntimeException becomes a long toast. Studio handlers change an
 * `ImageStudioProject` with the current time, publish the result and report failures through the
 * session. The shared buttons (apply, revert, save, lock, close) switch on `kind` and fall through
 * to a default target type.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import app.device.QuickActionConfig;

import com.mm.camera.editor.CollageOverlayView;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;
import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.ImageStudioEnhancementActivity;
import com.mm.camera.editor.ImageStudioOutputActivity;
import com.mm.camera.editor.PhotoEditorActivity;

import util.MessageBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.BackgroundTask;
import app.camera.ConstantLookups;
import app.camera.DispatchRunnable;
import app.camera.PermissionRequester;

/**
 * One instance serves one target. Calling a handler whose cast does not match the runtime type of
 * `target` throws ClassCastException before any work is done.
 */
public final class EditorEventAdapter implements EditorCallback2, StudioCallback, EditorCallbacks, EditorCallback {
    /**
     * Picks the branch in the switch-based handlers: 1, 2, 3, 4, 5, 6 and 13 have their own cases.
     * Any other value takes each switch's default branch. The no-argument and single-argument
     * constructors fix this at 10 and 11, and the two-snapshot constructor fixes it at 17.
     */
    public final int kind;
    /**
     * Every handler acts on this object, and it is never reassigned after construction. Its
     * runtime type must match both `kind` and the method being called.
     */
    public final Object target;
    /**
     * Returns true only for a non-null layer whose kind is exactly "sticker" or "shape". The
     * comparison is case-sensitive, and a layer with a null kind gives false because the literal
     * is the receiver of equals.
     */
    public static boolean isStickerOrShape(Layer layer) {
        if (layer == null || (!"sticker".equals(layer.kind) && !"shape".equals(layer.kind))) {
            return false;
        }
        return true;
    }
    /**
     * Passes the string to the session's `setCropAspect` and renders straight away. A
     * RuntimeException from either call is shown as a long toast and is not rethrown.
     */
    @Override
    public void onFileSaved(final String s) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        // No work happens while no session is loaded or while the view's `statusUntilDone` flag is
        // set. Most photo-editor handlers below open with this same guard.
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                EditSession session = activity.editorSession;
                // The string reaches `setCropAspect` unchanged; no trimming or null check is done
                // here.
                session.setCropAspect(s);
                activity.renderNow();
            }
            catch(RuntimeException e) {
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Forwards both strings together with the activity's `mediaSource` to `setPortraitPreset`,
     * then renders at once. Failures become a toast.
     */
    @Override
    public void onLayerRenamed(final String s, final String s1) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                EditSession session = activity.editorSession;
                session.setPortraitPreset(s, s1, activity.mediaSource);
                activity.renderNow();
            }
            catch(RuntimeException e) {
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Crops to the four given values, renders, and then stamps the view with the render sequence
     * reached.
     */
    @Override
    public void onCropChanged(final double d, final double d1, final double d2, final double d3) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                EditSession session = activity.editorSession;
                session.cropToFrame(d, d1, d2, d3);
                activity.renderNow();
                // This assignment runs only after `renderNow` returns without throwing. It
                // therefore holds the `renderSequence` value as it stands after this render, and a
                // failed crop leaves `cropRevision` untouched.
                activity.editorView.cropRevision = activity.renderSequence;
            }
            catch(RuntimeException e) {
                // On failure the view's gesture state is reset before the toast, so a
                // half-finished crop gesture does not carry over.
                activity.editorView.resetGestureState();
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Here `target` is a `StudioSession`. The selected privacy region is added again to the
     * project and the returned id becomes the selection.
     */
    @Override
    public void onDismiss() {
        StudioSession session = ((StudioSession)this.target);
        // Privacy handlers act only when a project is open and the workspace overlay is hidden.
        if(session.project != null && !session.workspace.overlayVisible) {
            try {
                ImageStudioProject project = session.project;
                // The assignment happens only after `addPrivacyRegion` returns. A RuntimeException
                // or IOException from the lookup or the add therefore leaves `selectedRegionId`
                // unchanged and calls `showFailure`.
                session.selectedRegionId = project.addPrivacyRegion(project.getPrivacyRegion(session.selectedRegionId), System.currentTimeMillis(), false);
                session.publishResult();
            }
            catch(RuntimeException | IOException e) {
                session.showFailure();
            }
        }
    }
    /**
     * Duplicates the sticker at the given index and selects the new copy.
     */
    @Override
    public void onModeChanged(final int sticker) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        EditSession session = activity.editorSession;
        if(session != null && !activity.editorView.statusUntilDone) {
            // Works on a fresh ArrayList copy of the stickers, so the session's list changes only
            // when `setStickers` is called with the edited copy.
            ArrayList stickers = new ArrayList<>(session.getStickers());
            // There is no try here, so an out-of-range index throws IllegalArgumentException to
            // the caller and no toast is shown.
            if(sticker < 0 || sticker >= stickers.size()) {
                throw new IllegalArgumentException("Sticker index");
            }
            // At most 64 stickers; the copy is nudged so it does not cover the original.
            if(stickers.size() < 64) {
                StickerState original = (StickerState) stickers.get(sticker);
                // Both coordinates are moved by 0.03 and passed to `EditSession.clamp` with bounds
                // -1.0 and 1.0. For example, centerX 0.20 becomes 0.23.
                double centerX = EditSession.clamp(original.centerX + 0.03, -1.0, 1.0);
                double centerY = EditSession.clamp(original.centerY + 0.03, -1.0, 1.0);
                // The copy keeps the original's id, assetId, intensity, scale, rotation, per-axis
                // scales and anchor mode; only the centre differs.
                StickerState copy = new StickerState(original.id, original.assetId, original.intensity, original.scale,
                        centerX, centerY, original.rotation, original.scaleX, original.scaleY, original.anchorMode);
                int copyIndex = sticker + 1;
                // The copy is inserted directly after the original. Duplicating index 2 in a list
                // of five gives six stickers, with the copy at index 3 and the former index-3
                // sticker moved to 4.
                stickers.add(copyIndex, copy);
                session.setStickers(stickers);
                session.selectedStickerIndex = copyIndex;
                session.focusSticker(copy);
                session.recordHistory("sticker-duplicate");
                // `setEditState` runs before the view's `selectedStickerIndex` is assigned, so the
                // explicit copy index is the value the view keeps.
                activity.editorView.setEditState(activity.editorSession);
                PhotoEditorView view = activity.editorView;
                view.selectedStickerIndex = copyIndex;
                view.invalidate();
                activity.renderNow();
            }
        }
    }
    /**
     * Sets one named value from a slider. The key decides which session setter is used, and the
     * key and the committed flag together decide how rendering follows.
     */
    @Override
    public void onParamSet(final String s, final double value, final boolean committed) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                // Keys recognised by `BeautyPresets.isPresetKey` go through the portrait setter,
                // which also takes the activity and `mediaSource`. Every other key is a continuous
                // adjustment.
                if(BeautyPresets.isPresetKey(s)) {
                    activity.editorSession.setPortraitValue(activity, s, value, committed, activity.mediaSource);
                } else {
                    activity.editorSession.setContinuousValue(s, value, committed);
                }
                // The view is refreshed before any render decision, so even the geometry drags
                // that render nothing still update the on-screen controls.
                activity.editorView.setEditState(activity.editorSession);
                // The flag is the control's committed flag (true on release). The four geometry
                // keys render nothing while dragging; every other drag value gets a deferred
                // render, and a committed value renders at once.
                if(!"straighten".equals(s) && !"horizontalCorrection".equals(s) && !"verticalCorrection".equals(s) && !"stretchCorrection".equals(s) || committed) {
                    if(committed) {
                        activity.renderNow();
                        return;
                    }
                    // Example: "straighten" with committed false skips this block entirely. A
                    // non-geometry key with committed false reaches this deferred render.
                    activity.scheduleDeferredRender();
                    return;
                }
            }
            catch(RuntimeException e) {
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the kind and target supplied by the caller without checking that they match; the
     * mismatch only surfaces as a cast failure in a handler.
     */
    public EditorEventAdapter(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }
    /**
     * Replaces the mask of region s with the given one, timestamped now.
     */
    @Override
    public void onSelect(final String s, final PrivacyMask privacyMask) {
        StudioSession session = ((StudioSession)this.target);
        if(session.project != null && !session.workspace.overlayVisible) {
            try {
                ImageStudioProject project = session.project;
                // The boolean from `updatePrivacyRegion` gates the rest. When it returns false,
                // the selection and the published result stay as they were.
                if(project.updatePrivacyRegion(s, privacyMask, System.currentTimeMillis())) {
                    session.selectedRegionId = s;
                    session.publishResult();
                }
            }
            catch(RuntimeException | IOException e) {
                session.showFailure();
            }
        }
    }
    /**
     * Moves the sticker at the given index one place later in the list and keeps it selected.
     */
    @Override
    public void onStepChanged(final int stepChanged) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        EditSession session = activity.editorSession;
        if(session != null && !activity.editorView.statusUntilDone) {
            ArrayList stickers = new ArrayList<>(session.getStickers());
            if(stepChanged < 0 || stepChanged >= stickers.size()) {
                throw new IllegalArgumentException("Sticker index");
            }
            // The last sticker has no later neighbour. Nothing changes for it, and no history
            // entry or render is produced.
            if(stepChanged != stickers.size() - 1) {
                int next = stepChanged + 1;
                // Example: with three stickers, moving index 1 swaps it with index 2. The moved
                // sticker is now at 2 and stays selected, and the former index-2 sticker drops to
                // 1.
                Collections.swap(stickers, stepChanged, next);
                session.setStickers(stickers);
                session.selectedStickerIndex = next;
                session.focusSticker((StickerState) stickers.get(next));
                session.recordHistory("sticker-forward");
                activity.editorView.setEditState(activity.editorSession);
                PhotoEditorView view = activity.editorView;
                view.selectedStickerIndex = next;
                view.invalidate();
                activity.renderNow();
            }
        }
    }
    /**
     * Returns the index reported by `setCurvePoint`, which can differ from the one passed in. With
     * no session, a busy view or a RuntimeException, the caller gets its own index back.
     */
    @Override
    public int addLayer(final String s, final int index, final double x, final double y, final boolean committed) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        EditSession session = activity.editorSession;
        if(session != null && !activity.editorView.statusUntilDone) {
            try {
                int result = session.setCurvePoint(s, index, x, y, committed);
                activity.editorView.setEditState(activity.editorSession);
                // A committed point renders at once. A point still being dragged only schedules a
                // deferred render.
                if(committed) {
                    activity.renderNow();
                    return result;
                }
                activity.scheduleDeferredRender();
                return result;
            }
            catch(RuntimeException e) {
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
                return index;
            }
        }
        return index;
    }
    /**
     * Removes region s from the project and then selects the region that ends up last in the list.
     */
    @Override
    public void onText(final String s) {
        StudioSession session = ((StudioSession)this.target);
        if(session.project != null && !session.workspace.overlayVisible) {
            try {
                session.project.removePrivacyRegion(System.currentTimeMillis(), s);
                List regions = session.project.getPrivacyRegions();
                // An empty list after removal makes `get(-1)` throw IndexOutOfBoundsException.
                // That is a RuntimeException, so it ends in `showFailure` like the other errors.
                session.selectedRegionId = ((Region2) regions.get(regions.size() - 1)).regionId;
                session.publishResult();
            }
            catch(RuntimeException | IOException e) {
                session.showFailure();
            }
        }
    }
    /**
     * Applies three colour values, renders, and stamps `zoomResetRevision` in the same way the
     * crop handler stamps `cropRevision`.
     */
    @Override
    public void onColorChanged(final double d, final double d1, final double d2) {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                EditSession session = activity.editorSession;
                session.setColorValues(d, d1, d2);
                activity.renderNow();
                // This stamp is set only after a successful render. On failure the gesture state
                // is reset instead and the stamp keeps its old value.
                activity.editorView.zoomResetRevision = activity.renderSequence;
            }
            catch(RuntimeException e) {
                activity.editorView.resetGestureState();
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * `resetAll` returns a boolean that decides whether anything is redrawn. A reset that reports
     * no change skips the preview render.
     */
    @Override
    public void onReset() {
        PhotoEditorActivity activity = ((PhotoEditorActivity)this.target);
        if(activity.editorSession != null && !activity.editorView.statusUntilDone && (activity.editorSession.resetAll())) {
            activity.renderPreviewOnly();
        }
    }
    /**
     * Here `target` is the `EditSession` itself. The int parameter code is mapped to a name
     * through `ConstantLookups`, and that name is set as a continuous value.
     */
    public void applyTransform(int parameter, double amount, boolean update) {
        // A zero code is rejected with NullPointerException("parameter"), so `getAdjustmentName`
        // is never called with 0.
        if(parameter == 0) {
            throw new NullPointerException("parameter");
        }
        String name = ConstantLookups.getAdjustmentName(parameter);
        EditSession session = ((EditSession)this.target);
        session.setContinuousValue(name, amount, update);

        session.getCropAspect();
        session.getZoom();
        session.getOffsetX();
        session.getOffsetY();
        session.getQuarterTurns();
        session.getStraightenDegrees();
        session.isHorizontallyFlipped();
        session.isVerticallyFlipped();
        session.getBrightness();
        session.getExposure();
        session.getContrast();
        session.getHighlights();
        session.getShadows();
        session.getSaturation();
        session.getTemperature();
        session.getHue();
        session.getFilter();
        session.getFilterIntensity();
        Collections.unmodifiableList(new ArrayList<>(EditSession.filterNames));
        EditProject document = session.document;
        document.canUndo();
        document.canRedo();
        if(update) {
            document.toJson();
        }
    }
    /**
     * Here `target` is the backends map built by the settings constructor. Returns the string form
     * of the named backend's state, or null.
     */
    public String readState(final String s) {
        I1.t_2 entry;
        // `requireBackend` runs on the key before any lookup, so a key it rejects fails before the
        // map is read.
        UnifiedProject.requireBackend(s);
        I1.t_2 backends = ((I1.t_2)this.target);
        // A key that is absent gives a null entry, and the method then returns null.
        if(backends.a.containsKey(s)) {
            entry = backends.s(s);
        }
        else {
            entry = null;
        }

        // Returns a string only when the entry exists, has a "state" key and its value is not an
        // `I1.s_2` instance. Every other case returns null.
        if(entry != null && entry.a.containsKey("state")) {
            I1.q_2 state = entry.q("state");
            // Calling `getClass` on a null value throws NullPointerException, so a null state
            // value fails here instead of reaching the instanceof test.
            state.getClass();
            if(!(state instanceof I1.s_2)) {
                return entry.q("state").toString();
            }
        }

        return null;
    }
    /**
     * Returns a `ResourceGuard` pairing the bitmap with whatever keeps it alive. That is a cache
     * lock when the cache holds the entry, or the entry itself when it does not.
     */
    public ResourceGuard loadMakeupMask(Context context, final String s) {
        // The key is "makeup/" followed by `BoundsMath.cacheKey(s)`, so requests that map to the
        // same cache key share one entry.
        String key = ConstantLookups.concatStrings("makeup/", BoundsMath.cacheKey(s));
        BitmapCache cache = (BitmapCache)this.target;
        TimedResource cached = cache.get(key);
        // A hit counts only when the cached value is a `GpuPreview`. Any other type stored under
        // this key is treated as a miss and the bitmap is loaded again.
        if(cached instanceof GpuPreview) {
            return new ResourceGuard(((GpuPreview)cached).bitmap, cache.lock(cached));
        }

        Bitmap bitmap = BoundsMath.loadBitmap(context, s);
        // A failed load returns a guard holding null for both the bitmap and its holder, so
        // callers must check the bitmap before use.
        if(bitmap == null) {
            return new ResourceGuard(null, null);
        }

        GpuPreview entry = new GpuPreview(bitmap);
        // The boolean from `put` decides what holds the bitmap. An accepted entry is returned with
        // a lock from the cache, while a rejected entry is returned as the holder itself so the
        // caller still gets the bitmap.
        if(cache.put(key, entry, 30)) {
            return new ResourceGuard(bitmap, cache.lock(entry));
        }

        return new ResourceGuard(bitmap, entry);
    }
    /**
     * Same cache pattern as the makeup masks, but for portrait masks keyed by workspace and
     * computed mask size.
     */
    public ResourceGuard loadMaskBitmap(ImageStudioWorkspace identity, int w, int h) {
        // The key uses the computed mask size rather than w and h. Two requests whose sizes map to
        // the same mask dimensions therefore share one entry.
        int[] maskSize = PortraitMasks.computeMaskSize(w, h);
        // The key is a four-element list, and List equality compares elements with equals. Equal
        // identity and equal mask size give a hit.
        List key = Arrays.asList(new Object[]{"masks", identity, maskSize[0], maskSize[1]});
        BitmapCache cache = (BitmapCache)this.target;
        TimedResource cached = cache.get(key);
        if(cached instanceof BitmapArrayByteCounter) {
            return new ResourceGuard(((BitmapArrayByteCounter)cached).bitmaps, cache.lock(cached));
        }

        // On a miss the masks are built from the original w and h, not from the computed mask size
        // stored in the key.
        PortraitMasks masks = PortraitMasks.create(identity, w, h);
        BitmapArrayByteCounter entry = new BitmapArrayByteCounter(masks);
        if(cache.put(key, entry, 30)) {
            return new ResourceGuard(masks, cache.lock(entry));
        }

        return new ResourceGuard(masks, entry);
    }
    /**
     * Kind 2 sends the chain to the enhancement activity; every other kind treats `target` as an
     * `EnhancementController`.
     */
    public void notifyResult(EnhancementChain enhancementChain, boolean z) {
        switch(this.kind) {
            case 2: {
                ImageStudioEnhancementActivity activity = (ImageStudioEnhancementActivity)this.target;
                // A true z commits the chain, while a false z only queues a render or posts an
                // intermediate result.
                if(z) {
                    activity.commitEnhancements(enhancementChain);
                } else {
                    activity.queueRender(enhancementChain);
                }
                return;
            }
            default: {
                EnhancementController controller = (EnhancementController)this.target;
                if(z) {
                    controller.applyStep(enhancementChain);
                } else {
                    controller.postResult(enhancementChain);
                }
                return;
            }
        }
    }
    /**
     * Sets the collage's outer margin from a slider, either as a live preview or as a committed
     * state.
     */
    public void setOuterMargin(double d, boolean z) {
        ImageStudioCollageView view = (ImageStudioCollageView)this.target;
        ImageStudioCollageProject.State current = view.state;
        // Ignored while there is no state, no callbacks object, or the view is still loading.
        if(current == null || view.callbacks == null || view.loading) {
            return;
        }

        // A copy is edited so that a committed change reaches the callbacks without altering
        // `view.state`. Only live, uncommitted values are adopted by the view here.
        ImageStudioCollageProject.State state = current.copy();
        // The value is clamped to the range 0 to 0.16, so 0.2 becomes 0.16 and -0.05 becomes 0.
        state.outerMargin = Math.max(0.0, Math.min(0.16, d));
        if(z) {
            // On commit nothing is redrawn here. `onStateCommitted` receives the new state and the
            // method returns.
            view.callbacks.onStateCommitted(state);
            return;
        }

        view.state = state;
        CollageOverlayView renderer = view.canvasView;
        renderer.recycleBackground();
        renderer.setContent(view.cachedItems, view.pendingItems, view.state);
    }
    /**
     * Switches the selected privacy region's effect through the dialog's listener, which here is
     * `onSelect` on a `StudioSession` adapter.
     */
    public void selectEffect(String s) {
        PrivacyWorkspace dialog = (PrivacyWorkspace)this.target;
        // No change happens while the overlay is shown, while no region is selected, or while no
        // listener is set.
        if(!dialog.overlayVisible) {
            PrivacyMask selected = dialog.currentRegion;
            if(selected != null && dialog.listener != null) {
                // A region whose effect is "localInpaint" cannot be switched to another effect
                // from here.
                if(selected != null && "localInpaint".equals(selected.effect)) {
                    return;
                }
                // Only "mosaic" and "blur" are accepted, and only when they differ from the
                // current effect. `s` must be non-null because `s.equals` is called on it.
                if(!s.equals(dialog.currentRegion.effect) && ("mosaic".equals(s) || "blur".equals(s))) {
                    EditorCallbacks callbacks = dialog.listener;
                    String regionId = dialog.selectedRegionId;
                    PrivacyMask current = dialog.currentRegion;
                    // The new mask copies every field of the current region except its effect, and
                    // it is sent under the dialog's selected region id.
                    callbacks.onSelect(regionId, new PrivacyMask(s, current.shape, current.x, current.y,
                            current.width, current.height, current.rotation, current.strength, current.softness,
                            current.brushWidth, current.strokes, current.operations));
                }
            }
        }
    }
    /**
     * Switches the selected region's shape, gated in the same way as effects.
     */
    public void selectShape(String s) {
        PrivacyWorkspace dialog = (PrivacyWorkspace)this.target;
        if(!dialog.overlayVisible) {
            PrivacyMask selected = dialog.currentRegion;
            // Only "brush" or "rectangle" are accepted, and only when they differ from the current
            // shape. The mask from `withShape(s)` is sent to the listener.
            if(selected != null && dialog.listener != null && !s.equals(selected.shape) && ("brush".equals(s) || "rectangle".equals(s))) {
                dialog.listener.onSelect(dialog.selectedRegionId, dialog.currentRegion.withShape(s));
            }
        }
    }
    /**
     * Works the same way as `setOuterMargin`, but for the spacing between collage cells.
     */
    public void setSpacing(double d, boolean z) {
        ImageStudioCollageView view = (ImageStudioCollageView)this.target;
        ImageStudioCollageProject.State current = view.state;
        if(current == null || view.callbacks == null || view.loading) {
            return;
        }

        ImageStudioCollageProject.State state = current.copy();
        // Spacing is clamped to the range 0 to 0.09. For example, 0.12 becomes 0.09 and a negative
        // value becomes 0.
        state.spacing = Math.max(0.0, Math.min(0.09, d));
        if(z) {
            view.callbacks.onStateCommitted(state);
            return;
        }

        view.state = state;
        CollageOverlayView renderer = view.canvasView;
        renderer.recycleBackground();
        renderer.setContent(view.cachedItems, view.pendingItems, view.state);
    }
    /**
     * Runs one discrete transform on the `EditSession` target: a rotation, a flip, or a reset.
     */
    public void runTransformCommand(int command) {
        // A zero command is rejected as null, the same rule `applyTransform` uses, before
        // `MessageBuilder` is consulted.
        if(command == 0) {
            throw new NullPointerException("command");
        }
        // MessageBuilder.ordinal is expected to give 0 through 5; any other ordinal reaches the
        // AssertionError.
        int ordinal = MessageBuilder.ordinal(command);
        EditSession session = ((EditSession)this.target);
        switch(ordinal) {
            // Ordinal 0 calls `rotate(1)` and ordinal 1 calls `rotate(-1)`. Ordinals 2 to 5 map to
            // the horizontal flip, vertical flip, straighten reset and full transform reset.
            case 0:
                session.rotate(1);
                break;
            case 1:
                session.rotate(-1);
                break;
            case 2:
                session.flipHorizontal();
                break;
            case 3:
                session.flipVertical();
                break;
            case 4:
                session.resetStraighten();
                break;
            case 5:
                session.resetTransform();
                break;
            default:
                throw new AssertionError("Unhandled transform command");
        }

        session.getCropAspect();
        session.getZoom();
        session.getOffsetX();
        session.getOffsetY();
        session.getQuarterTurns();
        session.getStraightenDegrees();
        session.isHorizontallyFlipped();
        session.isVerticallyFlipped();
        session.getBrightness();
        session.getExposure();
        session.getContrast();
        session.getHighlights();
        session.getShadows();
        session.getSaturation();
        session.getTemperature();
        session.getHue();
        session.getFilter();
        session.getFilterIntensity();
        Collections.unmodifiableList(new ArrayList<>(EditSession.filterNames));
        EditProject document = session.document;
        document.canUndo();
        document.canRedo();
        document.toJson();
    }
    /**
     * Kinds 1, 2, 3, 4 and 6 call their target's shared static action with false, and kind 13
     * forwards to the view's callback. `onRevert` calls the same methods with true.
     */
    @Override
    public void onApply() {
        switch(this.kind) {
            case 13: // the cutout page's button, on to the cutout screen through its view
                ((CutoutView) this.target).callback.onApply();
                return;
            case 1: {
                ImageStudioCutoutActivity.performUndoRedo((ImageStudioCutoutActivity)this.target, false);
                return;
            }
            case 2: {
                ImageStudioEnhancementActivity.autoSave((ImageStudioEnhancementActivity)this.target, false);
                return;
            }
            case 3: {
                DesignRenderer2.commitEdit((DesignRenderer2)this.target, false);
                return;
            }
            case 4: {
                EnhancementController.commitEdit((EnhancementController)this.target, false);
                return;
            }
            case 6: {
                StudioSession.refreshProjects((StudioSession)this.target, false);
                return;
            }
        }

        // Any kind not listed above is handled as the photo editor. The handler undoes once and
        // renders a preview only when `undo` reports a change.
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        if(!activity.editorSession.undo()) {
            return;
        }

        activity.renderPreviewOnly();
    }
    /**
     * Mirrors `onApply` with true. The photo-editor fallback redoes instead of undoing, and also
     * renders only when `redo` reports a change.
     */
    @Override
    public void onRevert() {
        switch(this.kind) {
            case 13: // the cutout page's button, on to the cutout screen through its view
                ((CutoutView) this.target).callback.onRevert();
                return;
            case 1: {
                ImageStudioCutoutActivity.performUndoRedo((ImageStudioCutoutActivity)this.target, true);
                return;
            }
            case 2: {
                ImageStudioEnhancementActivity.autoSave((ImageStudioEnhancementActivity)this.target, true);
                return;
            }
            case 3: {
                DesignRenderer2.commitEdit((DesignRenderer2)this.target, true);
                return;
            }
            case 4: {
                EnhancementController.commitEdit((EnhancementController)this.target, true);
                return;
            }
            case 6: {
                StudioSession.refreshProjects((StudioSession)this.target, true);
                return;
            }
        }

        // The same guard as the undo path: no session, or a busy view, ends the call before `redo`
        // is tried.
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        if(!activity.editorSession.redo()) {
            return;
        }

        activity.renderPreviewOnly();
    }
    /**
     * Starts the target's save or export. Kinds 1 and 2 queue a background export task, kinds 3 to
     * 6 map to a close, start or finish call, and other kinds start the output activity's export.
     */
    @Override
    public void onSave() {
        switch(this.kind) {
            case 13: // the cutout page's button, on to the cutout screen through its view
                ((CutoutView) this.target).callback.onSave();
                return;
            case 1: {
                ImageStudioCutoutActivity cutout = (ImageStudioCutoutActivity)this.target;
                ImageStudioProject session = cutout.project;
                if(session == null) {
                    return;
                }
                PersonMask cutoutState = cutout.backgroundSession;
                // A cutout export needs a background session that has a subject and a control
                // panel that is not locked. Without both, the call does nothing.
                if(cutoutState == null || !cutoutState.hasSubject || cutout.editorView.controlPanel.locked) {
                    return;
                }

                // The document is turned into JSON on the calling thread before the task is built,
                // so the task receives a string snapshot of the project at this moment.
                String projectDocument = session.document.toJson();
                BackgroundConfig background = cutout.project.readBackgroundState();
                String assetId = background.backgroundAssetId;
                File assetFile;
                String assetName;
                // Only a background layer has an asset file and name. For anything else both stay
                // null when passed to the task.
                if(ImageStudioCutoutActivity.isBackgroundLayer(background)) {
                    try {
                        // An IOException while resolving the asset file flashes a message and
                        // returns before any export state is reset or any task is queued.
                        assetFile = cutout.projectStore.backgroundFile(cutout.projectId, assetId);
                        // Drops the first 11 characters of the asset id.
                        assetName = assetId.substring(11);
                    }
                    catch(IOException e) {
                        cutout.editorView.flashMessage(cutout.getString(2131689800));
                        return;
                    }
                }
                else {
                    assetFile = null;
                    assetName = null;
                }

                // The result slot and the cancel flag are reset before the task is queued. A
                // result or an onLock cancel left from an earlier run then cannot affect this one.
                // requestSequence rises once per started export.
                cutout.pendingResult.set(null);
                cutout.requestSequence++;
                cutout.cancelled.set(false);
                cutout.editorView.showMessage(cutout.getString(2131689803), true);
                // The task receives the project JSON, the optional asset file and name, and the
                // background config. It is handed to the activity's executor.
                BackgroundTask task = new BackgroundTask(cutout, projectDocument, assetFile, assetName, background, 1);
                cutout.executor.execute(task);
                return;
            }
            case 2: {
                ImageStudioEnhancementActivity enhancement = (ImageStudioEnhancementActivity)this.target;
                ImageStudioProject editorSession = enhancement.project;
                // An enhancement export is refused while no project is loaded or while the
                // workspace overlay is visible.
                if(editorSession == null || enhancement.workspace.overlayVisible) {
                    return;
                }

                // The export task opens the workspace from the document's JSON.
                String projectDocument = editorSession.document.toJson();
                EnhancementChain chain = enhancement.project.readEnhancements();
                I1.t_2 output = enhancement.project.document.root.s("recipe").s("output");
                if(output.a.containsKey("pixelWidth")) {
                    I1.q_2 pixelWidth = output.q("pixelWidth");
                    pixelWidth.getClass();
                    if(!(pixelWidth instanceof I1.s_2)) {
                        output.q("pixelWidth").f();
                    }
                }

                if(output.a.containsKey("pixelHeight")) {
                    I1.q_2 pixelHeight = output.q("pixelHeight");
                    pixelHeight.getClass();
                    if(!(pixelHeight instanceof I1.s_2)) {
                        output.q("pixelHeight").f();
                    }
                }

                output.q("format").k();
                output.q("quality").d();
                output.q("colorSpace").k();
                // From the output settings, only `preserveMetadata` is passed on to the task.
                boolean preserveMetadata = output.q("preserveMetadata").c();
                // The order matches the cutout export: clear the pending state, raise the counter,
                // clear the cancel flag, and show the overlay message. Only then is the task
                // queued.
                enhancement.pendingState.set(null);
                enhancement.stateCounter++;
                enhancement.cancelled.set(false);
                enhancement.workspace.setOverlayMessage(enhancement.getString(2131689857), true);
                DispatchRunnable task = new DispatchRunnable(enhancement, projectDocument, chain, preserveMetadata, 6);
                enhancement.executor.execute(task);
                return;
            }
            // For kinds 3, 4 and 6, save does what `onClose` does for the same kind.
            case 3: {
                ((DesignRenderer2)this.target).close();
                return;
            }
            case 4: {
                ((EnhancementController)this.target).requestClose();
                return;
            }
            case 5: {
                QuickActionConfig.start(((QuickActionConfig)this.target));
                return;
            }
            case 6: {
                ((StudioSession)this.target).finishIfIdle();
                return;
            }
        }

        // The default kind is the output activity, which gets `startExport` with false.
        ImageStudioOutputActivity.startExport(((ImageStudioOutputActivity)this.target), false);
    }
    /**
     * Requests cancellation of the target's running work. Most kinds set an AtomicBoolean, while
     * kinds 3 and 6 call their own cancel methods.
     */
    @Override
    public void onLock() {
        switch(this.kind) {
            case 13: // the cutout page's button, on to the cutout screen through its view
                ((CutoutView) this.target).callback.onLock();
                return;
            // This sets the same `cancelled` flag that `onSave` clears before queueing a cutout
            // export, so a cancel affects only an export that has already started. Kind 2 works
            // the same way for the enhancement export.
            case 1: {
                ((ImageStudioCutoutActivity)this.target).cancelled.set(true);
                return;
            }
            case 2: {
                ((ImageStudioEnhancementActivity)this.target).cancelled.set(true);
                return;
            }
            case 3: {
                ((DesignRenderer2)this.target).cancel();
                return;
            }
            case 4: {
                ((EnhancementController)this.target).cancelled.set(true);
                return;
            }
            case 5: {
                ((AtomicBoolean)((QuickActionConfig)this.target).cancelFlag).set(true);
                return;
            }
            case 6: {
                ((StudioSession)this.target).cancelPending();
                return;
            }
        }

        ((ImageStudioOutputActivity)this.target).cancelled.set(true);
    }
    /**
     * Makes region s the selection and reloads the workspace with the region list and the undo and
     * redo availability.
     */
    @Override
    public void onAction(final String s) {
        StudioSession session = (StudioSession)this.target;
        ImageStudioProject project = session.project;
        if(project != null) {
            PrivacyWorkspace dialog = session.workspace;
            if(!dialog.overlayVisible) {
                try {
                    // The result of `getPrivacyRegion` is not kept. If it throws, the handler
                    // stops before `selectedRegionId` changes and shows the progress message
                    // instead of a failure.
                    project.getPrivacyRegion(s);
                    session.selectedRegionId = s;
                    // `loadState` receives the full region list, the new selection and the
                    // project's `canUndo` and `canRedo` flags, read at this moment.
                    dialog.loadState(session.project.getPrivacyRegions(), session.selectedRegionId, session.project.document.canUndo(), session.project.document.canRedo());
                }
                catch(RuntimeException | IOException e) {
                    session.showProgressMessage();
                }
            }
        }
    }
    /**
     * Closes or finishes the target by kind. Kinds 3, 4 and 6 make the same calls `onSave` makes
     * for them.
     */
    @Override
    public void onClose() {
        switch(this.kind) {
            case 13: // the cutout page's button, on to the cutout screen through its view
                ((CutoutView) this.target).callback.onClose();
                return;
            case 1: {
                ((ImageStudioCutoutActivity)this.target).finish();
                return;
            }
            case 2: {
                ((ImageStudioEnhancementActivity)this.target).finish();
                return;
            }
            case 3: {
                ((DesignRenderer2)this.target).close();
                return;
            }
            case 4: {
                ((EnhancementController)this.target).requestClose();
                return;
            }
            case 5: {
                QuickActionConfig config = (QuickActionConfig)this.target;
                // A config already marked closed does nothing. Otherwise its callbacks, if
                // present, are asked to refresh; there is no finish here.
                if(!config.closed) {
                    StudioCallbacks callbacks = (StudioCallbacks)config.callbacks;
                    if(callbacks != null) {
                        callbacks.refresh();
                    }
                }

                return;
            }
            case 6: {
                ((StudioSession)this.target).finishIfIdle();
                return;
            }
        }

        ((ImageStudioOutputActivity)this.target).finish();
    }
    /**
     * Sets or clears the sticker material by id and refreshes the selection.
     */
    @Override
    public void onError(final String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        // A `mediaSnapshot` is required in addition to the usual session and busy checks, because
        // the material is looked up there.
        if(activity.editorSession == null || activity.editorView.statusUntilDone || activity.mediaSnapshot == null) {
            return;
        }

        try {
            // "off" means no sticker, so `setSticker(null)` is called. Any other id must resolve,
            // or the IllegalArgumentException is caught and shown as a toast.
            FilterItem material = "off".equals(s) ? null : activity.mediaSnapshot.getSticker(s);
            if(!"off".equals(s) && material == null) {
                throw new IllegalArgumentException("Unknown sticker material");
            }

            activity.editorSession.setSticker(material);
            activity.editorView.setEditState(activity.editorSession);
            PhotoEditorView view = activity.editorView;
            // The session recomputes the selection index after the change; the view does not keep
            // its old index.
            view.selectedStickerIndex = activity.editorSession.resolveStickerIndex();
            view.invalidate();
            activity.renderNow();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Deletes the sticker at the given index, which is passed to `deleteSticker` without a local
     * range check.
     */
    @Override
    public void onProgress(final int index) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession != null && !activity.editorView.statusUntilDone) {
            try {
                activity.editorSession.deleteSticker(index);
                activity.editorView.setEditState(activity.editorSession);
                PhotoEditorView view = activity.editorView;
                // The selection is taken from `resolveStickerIndex` rather than kept, because the
                // previous index can point past the end after a deletion.
                view.selectedStickerIndex = activity.editorSession.resolveStickerIndex();
                view.invalidate();
                activity.renderNow();
            }
            catch(RuntimeException e) {
                Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Only finishes the photo editor activity. No session state is checked or saved here.
     */
    @Override
    public void onCancel() {
        ((PhotoEditorActivity)this.target).finish();
    }
    /**
     * Applies an edited layer set to the design project and refreshes the workspace when anything
     * changed.
     */
    @Override
    public void onResult(final DesignLayers layers) {
        DesignRenderer2 renderer = (DesignRenderer2)this.target;
        ImageStudioProject session = renderer.project;
        if(session != null) {
            EditorView panel = renderer.workspaceView;
            // The update is ignored while the workspace view is busy.
            if(!panel.busy) {
                try {
                    // Only a change reported by `updateLayers` refreshes the panel, schedules a
                    // task with the new JSON when callbacks exist, and shows the layers. The
                    // layers shown are read back from the project, not taken from the argument.
                    if(session.updateLayers(layers, System.currentTimeMillis())) {
                        DesignLayers current = renderer.project.readLayerState();
                        panel.updateDesign(current, renderer.project.document.canUndo(), renderer.project.document.canRedo());
                        StudioCallbacks callbacks = renderer.callbacks;
                        if(callbacks != null) {
                            callbacks.scheduleTask(renderer.project.document.toJson());
                        }
                        renderer.showLayers(current);
                    }
                }
                catch(RuntimeException ex) {
                    panel.showMessage(renderer.context.getString(2131689844));
                }
            }
        }
    }

    /**
     * Kind 1 applies a background to the cutout activity; any other kind forwards the event to a
     * `CutoutView`'s callback.
     */
    @Override
    public void applyState(BackgroundConfig backgroundConfig, boolean z) {
        switch(kind) {
            case 1: {
                ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) target;
                // A true z commits the background to the project. A false z only publishes the
                // given config as a layer, without touching the project.
                if(z) {
                    ImageStudioProject session = activity.project;
                    if(session == null || activity.editorView.controlPanel.locked) {
                        return;
                    }

                    // When `updateBackground` reports no change, the preview shows the requested
                    // config and no task is queued.
                    if(!session.updateBackground(backgroundConfig, System.currentTimeMillis())) {
                        activity.editorView.setPreview(backgroundConfig, activity.project.document.canUndo(), activity.project.document.canRedo());
                    } else {
                        // After a change, the preview and the published layer are both read back
                        // from the project, and the new JSON is handed to an `ActivityRunnable` on
                        // the executor.
                        activity.editorView.setPreview(activity.project.readBackgroundState(), activity.project.document.canUndo(), activity.project.document.canRedo());
                        String projectJson = activity.project.document.toJson();
                        ActivityRunnable task = new ActivityRunnable(activity, projectJson, 1);
                        activity.executor.execute(task);
                        activity.publishLayer(activity.project.readBackgroundState());
                    }

                    return;
                } else {
                    activity.publishLayer(backgroundConfig);
                    return;
                }
            }
            default: {
                // Other kinds forward to the CutoutView's callback. With no callback set, the
                // event is dropped.
                EditorCallback2 callback = ((CutoutView) target).callback;
                if(callback != null) {
                    callback.applyState(backgroundConfig, z);
                    return;
                }

                return;
            }
        }
    }
    /**
     * Passes the list straight to the studio session's `submitRender`.
     */
    @Override
    public void onItems(ArrayList list) {
        ((StudioSession) target).submitRender(list);
    }
    /**
     * Selects the sticker at the given index without changing the image.
     */
    @Override
    public void onSelected(final int index) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        EditSession session = activity.editorSession;
        // Unlike most photo-editor handlers, selection is allowed while `statusUntilDone` is set;
        // only a missing session stops it.
        if(session == null) {
            return;
        }

        try {
            List stickers = session.getStickers();
            // Here the range check sits inside the try, so a bad index becomes a toast instead of
            // an exception to the caller.
            if(index < 0 || index >= stickers.size()) {
                throw new IllegalArgumentException("Sticker index");
            }
            session.selectedStickerIndex = index;
            session.focusSticker((StickerState) stickers.get(index));
            // Only the session and the view state are updated, and no render is requested.
            activity.editorView.setEditState(activity.editorSession);
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Replaces the whole edit session with one parsed from the given JSON.
     */
    @Override
    public void onSaved(final String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        // Null or blank JSON is ignored, and a busy view also blocks the replacement.
        if(s == null || s.trim().isEmpty() || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            // The field is assigned only after both `EditProject.parse` and the constructor
            // succeed. A parse failure keeps the current session and shows a toast.
            activity.editorSession = new EditSession(EditProject.parse(s), false);
            activity.editorView.setEditState(activity.editorSession);
            activity.renderPreviewOnly();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the system image picker for the cutout screen, remembering whether the chosen image
     * should replace the existing one.
     */
    @Override
    public void setBlurred(boolean flag) {
        ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) target;
        if (activity.editorView != null && !activity.editorView.controlPanel.locked) {
            // The flag is stored before the picker starts, and the result comes back under request
            // code 4207.
            activity.replaceExisting = flag;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // `startActivityForResult` throws ActivityNotFoundException, a RuntimeException,
                // when no activity handles the intent. That case flashes a message instead of
                // crashing.
                activity.startActivityForResult(intent, 4207);
            } catch(RuntimeException e) {
                activity.editorView.flashMessage(activity.getString(2131689886));
            }
        }
    }

    /**
     * Stores `visible` as the view's comparing flag and invalidates the view so it is drawn again.
     */
    @Override
    public void onLoading(boolean visible) {
        PhotoEditorView view = ((PhotoEditorActivity) target).editorView;
        view.comparing = visible;
        view.invalidate();
    }

    /**
     * Applies the named preset and renders a preview only.
     */
    @Override
    public void onOpened(final String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            activity.editorSession.applyPreset(s);
            activity.renderPreviewOnly();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows the given layers on the design renderer without touching the project.
     */
    @Override
    public void onEvent(DesignLayers layers) {
        ((DesignRenderer2) this.target).showLayers(layers);
    }

    /**
     * Sets the filter by name and renders in full.
     */
    @Override
    public void onSelectedKey(final String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            activity.editorSession.setFilter(s);
            activity.renderNow();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sets a sticker's transform from seven values. `onOverlayChanged` supplies them in the order
     * scale, centerX, centerY, rotation, scaleX and scaleY, followed by the committed flag.
     */
    @Override
    public void onTransformChanged(final int index, final double d, final double d1, final double d2, final double d3, final double d4, final double d5, final boolean committed) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            EditSession session = activity.editorSession;
            // The index is passed through without a local range check, so out-of-range handling is
            // left to `setStickerTransform`.
            session.setStickerTransform(index, d, d1, d2, d3, d4, d5, committed);
            activity.editorView.setEditState(activity.editorSession);
            // A dragged transform (committed false) is stored without a history entry or render;
            // the view draws the sticker live meanwhile.
            if(committed) {
                activity.renderNow();
                return;
            }
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Clears or selects the parameter s, depending on its key, after flushing any pending preview
     * render.
     */
    @Override
    public void onRemoved(String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity) this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        // A pending preview task is removed from the main handler and posted again, which moves it
        // to the back of the queue behind work already queued.
        EditorTaskRunner pendingTask = activity.pendingPreviewTask;
        if(pendingTask != null) {
            Handler handler = activity.mainHandler;
            handler.removeCallbacks(pendingTask);
            handler.post(activity.pendingPreviewTask);
        }

        try {
            // `handled` is true only for a preset key whose `clearPortraitValue` returns true. The
            // && skips that call entirely for other keys.
            boolean handled = BeautyPresets.isPresetKey(s) && activity.editorSession.clearPortraitValue(activity, s, activity.mediaSource);
            activity.editorView.selectParameter(s, true);
            if(handled) {
                activity.renderNow();
            } else if("crop".equals(s)) {
                activity.renderIfReady();
            } else if("sticker".equals(activity.editorView.module) && "stickerIntensity".equals(s)) {
                activity.renderIfReady();
            }
        } catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
            return;
        }

        // Geometry keys then get `adjustTool(1, s)`. This runs outside the try, so a
        // RuntimeException here propagates instead of producing a toast.
        if(PhotoEditorView.isGeometryTransform(s)) {
            activity.editorSession.adjustTool(1, s);
            if(PhotoEditorActivity.isAdjustmentKey(s)) {
                activity.renderNow();
                return;
            }
            activity.renderPreviewOnly();
        }
    }

    /**
     * Starts the final render once a session, source metadata and an idle view are present.
     */
    @Override
    public void onDone() {
        PhotoEditorActivity activity = (PhotoEditorActivity) this.target;
        if(activity.editorSession == null || activity.sourceMetadata == null || activity.editorView.statusUntilDone) {
            return;
        }

        // On API level 28 and below, writing needs WRITE_EXTERNAL_STORAGE. Without it the
        // permission is requested with code 7103 and no render starts in this call.
        if(Build.VERSION.SDK_INT <= 28 && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermissions(activity,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7103);
            return;
        }

        activity.startRender();
    }

    /**
     * Toggles curve mode and rebuilds the curve controls before a preview render.
     */
    @Override
    public void onClosed() {
        PhotoEditorActivity activity = (PhotoEditorActivity) target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            activity.editorSession.toggleCurveMode();
            PhotoEditorView view = activity.editorView;
            view.updateCurveChannelTiles();
            view.updateControls();
            // The channel tiles and controls are rebuilt, and layout is requested as well as a
            // redraw.
            view.requestLayout();
            view.invalidate();
            activity.renderPreviewOnly();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Turns an HSL target on or off. Enabling renders at once, while disabling only schedules a
     * deferred render.
     */
    @Override
    public void onToggled(final String s, final boolean enabled) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            EditSession session = activity.editorSession;
            session.setHslTarget(s, enabled);
            activity.editorView.setEditState(activity.editorSession);
            if(enabled) {
                activity.renderNow();
                return;
            }
            activity.scheduleDeferredRender();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Applies an integer level or tool step to the key s.
     */
    @Override
    public void onItemChanged(final int index, String s) {
        PhotoEditorActivity activity = (PhotoEditorActivity) this.target;

        if(activity.editorSession == null) {
            return;
        }

        if(activity.editorView.statusUntilDone) {
            return;
        }

        try {
            // Preset keys set a portrait level from the index using `mediaSource`; all other keys
            // pass the index to `adjustTool`.
            if(BeautyPresets.isPresetKey(s)) {
                activity.editorSession.setPortraitLevel(s, index, activity.mediaSource);
            } else {
                activity.editorSession.adjustTool(index, s);
            }

            // Keys accepted by `isAdjustmentKey` get a full render, and other keys get a preview
            // only.
            if(PhotoEditorActivity.isAdjustmentKey(s)) {
                activity.renderNow();
            } else {
                activity.renderPreviewOnly();
            }
        } catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Resets the curve for one channel and renders a preview only.
     */
    @Override
    public void onChannelAction(String channel) {
        PhotoEditorActivity activity = (PhotoEditorActivity) this.target;
        if(activity.editorSession == null || activity.editorView.statusUntilDone) {
            return;
        }

        try {
            activity.editorSession.resetCurve(channel);
            activity.renderPreviewOnly();
        }
        catch(RuntimeException e) {
            Toast.makeText(activity, 2131689618, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies a sticker state from the overlay into the session without rendering.
     */
    @Override
    public void onOverlayChanged(final int index, final StickerState stickerState) {
        PhotoEditorActivity activity = (PhotoEditorActivity)this.target;

        if(activity.editorSession != null && stickerState != null) {
            EditSession session = activity.editorSession;
            // The state's fields are unpacked in the order `setStickerTransform` takes them, with
            // committed always false. `statusUntilDone` is not checked here.
            session.setStickerTransform(index, stickerState.scale, stickerState.centerX, stickerState.centerY, stickerState.rotation, stickerState.scaleX, stickerState.scaleY, false);
            activity.editorView.setEditState(activity.editorSession);
        }
    }

    /**
     * Sets kind 10 with a Paint as target, using bitmap filtering and anti-aliasing. No switch in
     * this class has a case for 10.
     */
    public EditorEventAdapter() {
        this.kind = 10;
        this.target = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Sets kind 11. `projectId` and `sourceSha256` go through `requireString` and `revision` is
     * read before the backends become the target, so a failure throws before the object exists.
     * `readState` expects this target.
     */
    public EditorEventAdapter(I1.t_2 settings) {
        kind = 11;
        UnifiedProject.requireString(settings, "projectId");
        UnifiedProject.requireString(settings, "sourceSha256");
        settings.q("revision").j();
        target = settings.s("backends").a();
    }

    /**
     * Sets kind 17 and keeps only the second snapshot as the target.
     */
    public EditorEventAdapter(ConfigSnapshot first, ConfigSnapshot second) {
        kind = 17;
        this.target = second;
        if (first.title.equals(second.title)) {
            first.choices.equals(second.choices);
        }
    }
}
