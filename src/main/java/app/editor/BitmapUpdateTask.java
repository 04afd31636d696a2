/*
 * Hands a finished render back to its editing session, installing the bitmap as the session's
 * input and, on a base change, as its cached base. A stale or cancelled task discards the bitmap
 * instead. Otherwise the editor view is redrawn and, on a base change, the mask painter is reset,
 * the stroke may be published and queued touches are replayed.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.camera.filter.ImageFilterHandler;
import com.mm.camera.editor.CollageEditorView;

import java.util.ArrayList;

public final class BitmapUpdateTask implements Runnable {
    public final RenderTask editor;
    public final Bitmap bitmap;
    public final boolean updateBase;
    public final long timestamp;
    public final BrushStroke editOperation;
    public final boolean applyPrivacy;

    public BitmapUpdateTask(RenderTask filterEditor, Bitmap resultBitmap, boolean baseChanged, long timestamp, BrushStroke editOperation, boolean applyPrivacy) {
        this.editor = filterEditor;
        this.bitmap = resultBitmap;
        this.updateBase = baseChanged;
        this.timestamp = timestamp;
        this.editOperation = editOperation;
        this.applyPrivacy = applyPrivacy;
    }

    @Override
    public final void run() {
        ImageSessionState session;
        RenderTask filterEditor = this.editor;
        Bitmap resultBitmap = this.bitmap;
        boolean baseChanged = this.updateBase;
        long timestamp = this.timestamp;
        BrushStroke editOperation = this.editOperation;
        boolean applyPrivacy = this.applyPrivacy;
        synchronized (filterEditor) {
            session = filterEditor.session;
            // A task that was replaced on the session or cancelled recycles its own result and
            // stops, so an older render does not overwrite the current one.
            if (session.task != filterEditor || filterEditor.cancelled) {
                resultBitmap.recycle();
                return;
            }
        }
        Bitmap oldInputBitmap = session.inputBitmap;
        // The old input is recycled only when it is not also the cached base, because the cached
        // base stays in use after the swap.
        if (oldInputBitmap != null && oldInputBitmap != session.cachedBitmap && !oldInputBitmap.isRecycled()) {
            filterEditor.session.inputBitmap.recycle();
        }
        ImageSessionState session2 = filterEditor.session;
        session2.inputBitmap = resultBitmap;
        if (baseChanged) {
            Bitmap oldCachedBitmap = session2.cachedBitmap;
            // The old base is skipped when it is the very bitmap being installed, which would
            // otherwise recycle the new image.
            if (oldCachedBitmap != null && oldCachedBitmap != resultBitmap && !oldCachedBitmap.isRecycled()) {
                filterEditor.session.cachedBitmap.recycle();
            }
            filterEditor.session.cachedBitmap = resultBitmap;
        }
        ImageSessionState session3 = filterEditor.session;
        // startTime only moves forward, so a task carrying an earlier timestamp leaves it
        // unchanged.
        session3.startTime = Math.max(session3.startTime, timestamp);
        ImageSessionState session4 = filterEditor.session;
        SystemClock.uptimeMillis();
        session4.getClass();
        ((EditorActionHandler) filterEditor.session.host.payload).editor.postInvalidateOnAnimation();
        if (baseChanged) {
            ImageFilterHandler handler = filterEditor.session.host;
            MaskPainter maskPainter = (MaskPainter) handler.state;
            maskPainter.strokeFinished = false;
            // With applyPrivacy set, the stroke is serialized to JSON and reported to the editor
            // under privacyMask.operation, then the view is invalidated.
            if (applyPrivacy) {
                String json = editOperation.toJson().toString();
                EditorActionHandler eh = (EditorActionHandler) handler.payload;
                CompactValue editValue = CompactValue.textOf(json);
                CollageEditorView collageEditorView = eh.editor;
                collageEditorView.notifyEdit("privacyMask.operation", editValue, true);
                collageEditorView.invalidate();
            }
            if (!maskPainter.pendingEvents.isEmpty()) {
                // Replays touch events that arrived while the stroke was being rendered
                ArrayList events = new ArrayList<>(maskPainter.pendingEvents);
                // The queue is copied and cleared before replay, so an event queued again during
                // replay lands in the emptied list rather than the copy being iterated.
                maskPainter.pendingEvents.clear();
                for (Object obj : events) {
                    MotionEvent event = (MotionEvent) obj;
                    try {
                        maskPainter.onTouchEvent(event, maskPainter.viewBounds);
                    } finally {
                        // Each replayed event is recycled after dispatch, even when onTouchEvent
                        // throws.
                        event.recycle();
                    }
                }
            }
        }
    }
}
