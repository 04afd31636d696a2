/*
 * Runs one editor job chosen by kind: toasts and dialogs, clearing a pending preview or save task
 * and then scheduling a render, closing perfTimer, or the background render loop (kind 2). The
 * loop takes the newest pendingRender under renderLock and skips any request whose generation
 * differs from renderSequence. It then renders the main preview and the optional overlay, encode
 * and privacy bitmaps, and posts them to mainHandler. renderScheduled is cleared under the same
 * lock when no request is left or the loop ends because the activity is destroyed.
 */
package app.editor;

import android.graphics.Bitmap;
import android.widget.Toast;

import app.camera.DeferredUiTask;
import app.camera.PhotoPreviewRenderer;

import com.mm.camera.editor.PhotoEditorActivity;

import java.util.concurrent.CancellationException;

/**
 * 编辑器的后台渲染与界面回调，按 kind 分派.
 */
public final class EditorTaskRunner implements Runnable {
    public final int kind;
    public final PhotoEditorActivity activity;

    public EditorTaskRunner(PhotoEditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The destroyed check keeps the toast and render scheduling from running once the
                // activity is marked destroyed.
                if (!activity.destroyed) {
                    activity.editorView.setStatus(null, false);
                    activity.scheduleRender(false, false);
                    Toast.makeText(activity, activity.overwriteMode ? 2131689668 : 2131689623, Toast.LENGTH_LONG).show();
                }
                return;
            case 1:
                if (!activity.destroyed) {
                    activity.editorView.showDialog(activity.getString(activity.overwriteMode ? 2131689670 : 2131689649), activity.getString(activity.overwriteMode ? 2131689669 : 2131689648));
                }
                return;
            case 2:
                // 依次取出最新的渲染请求，过期的请求直接丢弃
                while (!activity.destroyed) {
                    EditorState request;
                    // pendingRender is read and nulled in one locked step, so each request is
                    // taken once and a newer one queued meanwhile is seen on the next pass.
                    synchronized (activity.renderLock) {
                        request = activity.pendingRender;
                        activity.pendingRender = null;
                        if (request == null) {
                            activity.renderScheduled = false;
                            return;
                        }
                    }
                    // A generation mismatch means a newer request has superseded this one, so it
                    // is dropped without rendering.
                    if (request.generation != activity.renderSequence) {
                        continue;
                    }
                    Bitmap main = null;
                    Bitmap sticker = null;
                    Bitmap encodeBitmap = null;
                    Bitmap privacy = null;
                    Exception error = null;
                    try {
                        PhotoPreviewRenderer.logPerf("generation=" + request.generation + " queueMs=" + PhotoPreviewRenderer.elapsedMs(request.enqueuedAt));
                        // The main preview renders first; the generation is checked again
                        // afterwards, and if it moved on, the bitmap is recycled and the loop
                        // continues.
                        main = activity.perfTimer.renderPreview(activity, request.source, request.output.spec, request.session, request.options, true, new RenderTaskCallback(activity, request, 0));
                        if (request.generation != activity.renderSequence) {
                            PhotoEditorActivity.recycleBitmap(main);
                            continue;
                        }
                        if (request.needsOverlay) {
                            // A checkCancelled call comes before each further render step; the
                            // catch below treats a CancellationException by recycling bitmaps and
                            // moving on without reporting.
                            PhotoPreviewRenderer.checkCancelled(new RenderTaskCallback(activity, request, 3));
                            sticker = BoundsMath.renderOverlay(activity, request.overlaySource, request.output.spec, request.session, false, request.options);
                        }
                        // Encode and privacy bitmaps are rendered only when wanted and not already
                        // cached; otherwise they are posted as null.
                        if (request.wantsEncode && !request.encodeCached) {
                            PhotoPreviewRenderer.checkCancelled(new RenderTaskCallback(activity, request, 3));
                            encodeBitmap = activity.perfTimer.renderPreview(activity, request.source, request.output.spec, request.session, request.options, false, new RenderTaskCallback(activity, request, 1));
                        }
                        if (request.wantsPrivacy && !request.privacyCached) {
                            PhotoPreviewRenderer.checkCancelled(new RenderTaskCallback(activity, request, 3));
                            EditSession baseSession = request.session;
                            // The privacy render uses a session built from model.copy(false) with
                            // setSticker(null) and then snapshotted, so request.session itself is
                            // not modified here.
                            EditSession editable = new EditSession(baseSession.model.copy(false), false);
                            editable.setSticker(null);
                            EditSession privacySession = editable.snapshot();
                            privacy = activity.perfTimer.renderPreview(activity, request.source, request.output.spec, privacySession, request.options, true, new RenderTaskCallback(activity, request, 2));
                        }
                        PhotoPreviewRenderer.checkCancelled(new RenderTaskCallback(activity, request, 3));
                        // On success the four bitmaps are handed to a DeferredUiTask on the main
                        // thread and are not recycled here; the loop then looks for a newer
                        // request.
                        activity.mainHandler.post(new DeferredUiTask(activity, request, main, sticker, encodeBitmap, privacy, 3));
                        continue;
                    } catch (Exception rendered) {
                        error = rendered;
                    }
                    // After any exception, each bitmap produced so far is recycled, so partial
                    // results are never posted.
                    PhotoEditorActivity.recycleBitmap(main);
                    PhotoEditorActivity.recycleBitmap(sticker);
                    PhotoEditorActivity.recycleBitmap(encodeBitmap);
                    PhotoEditorActivity.recycleBitmap(privacy);
                    if (error instanceof CancellationException) {
                        continue;
                    }
                    // Errors other than cancellation post an ActionRunnable for this request to
                    // the main thread; the loop then continues.
                    activity.mainHandler.post(new ActionRunnable(19, activity, request));
                }
                // Reached when destroyed stops the loop; the flag is still cleared under
                // renderLock, like the empty-queue exit.
                synchronized (activity.renderLock) {
                    activity.renderScheduled = false;
                }
                return;
            case 3:
                // Cases 3 and 4 each clear their own pending-task field before scheduling a
                // render, with different flags.
                activity.pendingPreviewTask = null;
                activity.scheduleRender(true, true);
                return;
            case 4:
                activity.pendingSaveTask = null;
                activity.scheduleRender(false, false);
                return;
            case 5:
                // Kinds 5 and 6 do the same thing: close perfTimer.
                activity.perfTimer.close();
                return;
            case 6:
                activity.perfTimer.close();
                return;
            default:
                if (!activity.destroyed) {
                    Toast.makeText(activity, 2131689653, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
