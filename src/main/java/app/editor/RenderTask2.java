/*
 * Runs one of three jobs for a CutoutPresenter, chosen by token. Token 0 loads the snapshot's
 * source photo, checks its hash, ensures the cutout project, segments the person and posts
 * everything to the main handler. Any failure there posts token 1, which, unless the presenter was
 * released, unlocks the control panel and flashes a message. Every other token drains the
 * presenter's pendingResult slot, rendering one composite per request and posting either the
 * bitmap or a failure task. It clears renderScheduled when done.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.DeferredUiTask;
import app.camera.TaskDispatcher;
import com.mm.camera.editor.CompositeRenderer;

/**
 * Background work of the cutout editor: source decoding and segmentation (0), the
 * failure message (1), and the preview render loop (other values).
 */
public final class RenderTask2 implements Runnable {

    public final int token;
    public final CutoutPresenter presenter;

    public RenderTask2(CutoutPresenter editor, int token) {
        this.token = token;
        this.presenter = editor;
    }

    @Override
    public void run() {
        switch (token) {
            case 0: {
                CutoutPresenter editor = presenter;
                Handler ui = editor.mainHandler;
                StudioHistoryEntry snapshot = editor.layer;
                Activity activity = editor.activity;
                Bitmap bitmap = null;
                // The VisionEngine is closed by try-with-resources on both the success and the
                // failure path.
                try (VisionEngine engine = new VisionEngine(activity, 0)) {
                    EditorSource source = EditorSource.createPhoto(activity, snapshot.sourcePath,
                            null, snapshot.projectId);
                    // A hash mismatch means the file differs from the snapshot; the IOException
                    // sends control to the failure path.
                    if (!snapshot.sourceSha256.equals(source.hash)) {
                        throw new IOException("Cutout source hash changed");
                    }
                    ImageStudioProject project = editor.cacheStore.ensureCutoutProject(snapshot.projectId,
                            snapshot.launchSource, editor.cutoutId, snapshot.sourcePath,
                            snapshot.sourceSha256, source.getScaledWidth(), source.getScaledHeight(),
                            System.currentTimeMillis());
                    // A bitmap left in sourceBitmap is taken and the field nulled, so this task
                    // now owns it. Otherwise a preview is decoded at 1600 and oriented.
                    if (editor.sourceBitmap != null) {
                        bitmap = editor.sourceBitmap;
                        editor.sourceBitmap = null;
                    } else {
                        bitmap = source.createPreview(activity, 1600);
                        Bitmap oriented = PrivacyRenderer.orientBitmap(source.rotation, bitmap);
                        if (oriented != bitmap) {
                            bitmap.recycle();
                            bitmap = oriented;
                        }
                    }
                    PersonMask mask = engine.segmentPerson(bitmap);
                    String backgroundKey = null;
                    Bitmap preview = null;
                    if (CutoutPresenter.isBackgroundLayer(project.readBackgroundState())) {
                        backgroundKey = project.readBackgroundState().backgroundAssetId;
                        preview = editor.decodeCutout(backgroundKey);
                    }
                    // Bitmap, mask, project and optional background preview are handed to the main
                    // thread, and this task no longer recycles them.
                    ui.post(new DeferredUiTask(editor, bitmap, preview, project,
                            mask, backgroundKey, 2));
                    return;
                } catch (Exception unavailable) {
                    // Any exception recycles the bitmap held here, including one taken from
                    // sourceBitmap, before reporting failure on the main handler.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    ui.post(new RenderTask2(editor, 1));
                    return;
                }
            }
            case 1: {
                CutoutPresenter presenter = this.presenter;
                // A released presenter is left untouched.
                if (!presenter.released) {
                    CutoutView view = presenter.view;
                    view.showMessage(null, false);
                    view.controlPanel.locked = false;
                    view.controlPanel.setState(null, false, false);
                    view.flashMessage(presenter.activity.getString(2131689804));
                }
                return;
            }

            default: {
                CutoutPresenter editor = presenter;
                AtomicBoolean running = editor.renderScheduled;
                Handler ui = editor.mainHandler;
                AtomicReference<IndexedBitmap> pending = editor.pendingResult;
                try {
                    // getAndSet(null) takes the waiting request and empties the slot. The loop
                    // ends when no request is left or the presenter is released.
                    while (!editor.released) {
                        IndexedBitmap request = pending.getAndSet(null);
                        if (request == null) {
                            break;
                        }
                        Bitmap bitmap = null;
                        try {
                            // The person cutout is drawn first and then composited by
                            // renderFromStage from the image-studio folder under the app's files.
                            // Success posts the bitmap with the request; failure recycles it and
                            // posts the request to the failure task.
                            bitmap = ImageOps.renderPersonCutout(editor.previewBitmap, editor.result, request.bitmap,
                                    request.source, true, null);
                            bitmap = CompositeRenderer.renderFromStage(editor.activity, editor.layer,
                                    new File(editor.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"),
                                    "CUTOUT", bitmap, null);
                            ui.post(new StudioTaskRunner(editor, request, bitmap, 13));
                        } catch (Exception e) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            ui.post(new TaskDispatcher(24, editor, request));
                        }
                    }
                } finally {
                    // renderScheduled is cleared before the slot is checked again. A request
                    // stored while this loop was ending still gets a new render instead of waiting
                    // for the next request.
                    running.set(false);
                    if (!editor.released && pending.get() != null) {
                        editor.scheduleRender();
                    }
                }
                return;
            }
        }
    }
}
