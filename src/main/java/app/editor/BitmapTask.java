/*
 * Runs one of several jobs for a StudioSession, chosen by kind: releasing the session's bitmaps,
 * draining queued privacy render requests, or loading the source photo and its project; any other
 * kind shows a progress message. Results are not applied here but posted to the session's main
 * handler as StudioTaskRunner or TaskDispatcher work. The render path shares pendingResult,
 * pendingTask, busy and cancelled with the session. Clearing busy on exit, then restarting through
 * startRender when a request is still queued, keeps a late request from waiting with no loop to
 * run it.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import app.camera.TaskDispatcher;
import com.mm.camera.editor.CompositeRenderer;

public final class BitmapTask implements Runnable {
    /**
     * Selects the branch in run: 0 frees bitmaps, 1 drains render requests, 2 loads the source,
     * and every other value, such as 3, shows the progress message.
     */
    public final int kind;
    public final StudioSession owner;

    public BitmapTask(StudioSession session, int kind) {
        this.kind = kind;
        owner = session;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                StudioSession studioSession = this.owner;
                Bitmap bitmap = studioSession.workingBitmap;
                // Each bitmap is recycled only if not already recycled, and the field is then set
                // to null so later code never reaches a recycled bitmap.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                studioSession.workingBitmap = null;
                bitmap = studioSession.sourceBitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                studioSession.sourceBitmap = null;
                return;
            }
            case 1: {
                StudioSession studioSession = this.owner;
                try {
                    while (true) {
                        if (studioSession.released) {
                            return;
                        }
                        // The slot holds at most one request; taking and clearing it in one atomic
                        // step means a request is taken once, and an empty slot ends the loop.
                        LoadRequest loadRequest = (LoadRequest) studioSession.pendingRequest.getAndSet(null);
                        if (loadRequest == null) {
                            return;
                        }
                        // Marks the request in flight; the finally below clears it only if it
                        // still points here, so a different value stored meanwhile is kept.
                        studioSession.activeRequest = loadRequest;
                        try {
                            Bitmap bitmap = null;
                            try {
                                // Two stages: regions are drawn over the preview, then the result
                                // goes through CompositeRenderer under the "PRIVACY" stage; both
                                // get the request's cancelled flag.
                                bitmap = PrivacyRenderer.renderRegions(studioSession.workingBitmap, loadRequest.items,
                                        loadRequest.cancelled);
                                bitmap = CompositeRenderer.renderFromStage(studioSession.activity, studioSession.historyEntry,
                                        new File(studioSession.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"),
                                        "PRIVACY", bitmap, loadRequest.cancelled);
                                studioSession.mainHandler.post(new StudioTaskRunner(studioSession, loadRequest, bitmap, 19));
                            } catch (Exception e) {
                                // Recycles whichever bitmap was last assigned; if renderFromStage
                                // threw, that is the output of renderRegions.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                // Failures of cancelled requests are not reported
                                if (!loadRequest.cancelled.get()) {
                                    studioSession.mainHandler.post(new TaskDispatcher(29, studioSession, loadRequest));
                                }
                            }
                        } finally {
                            if (studioSession.activeRequest == loadRequest) {
                                studioSession.activeRequest = null;
                            }
                        }
                    }
                } finally {
                    studioSession.renderScheduled.set(false);
                    // Re-checks the slot after busy is cleared, because a request stored after
                    // getAndSet returned null would otherwise sit unhandled.
                    if (!studioSession.released && studioSession.pendingRequest.get() != null) {
                        studioSession.startRender();
                    }
                }
            }
            case 2: {
                StudioSession studioSession = this.owner;
                Handler handler = studioSession.mainHandler;
                ProjectStore projectStore = studioSession.projectStore;
                Activity activity = studioSession.activity;
                StudioHistoryEntry studioHistoryEntry = studioSession.historyEntry;
                Bitmap bitmap = null;
                Bitmap previewBitmap = null;
                try {
                    String sourcePath = studioHistoryEntry.sourcePath;
                    String projectId = studioHistoryEntry.projectId;
                    EditorSource editorSource = EditorSource.createPhoto(activity, sourcePath, null, projectId);
                    // The source is re-read and its hash compared with the stored sourceSha256; a
                    // mismatch throws into the catch below, which posts kind 3 instead of loading.
                    if (!studioHistoryEntry.sourceSha256.equals(editorSource.hash)) {
                        throw new IOException("Privacy source hash changed");
                    }
                    // Uses the saved project's quick action when one exists, else the session's
                    // projectKey.
                    String quickAction = projectStore.hasProject(projectId)
                            ? projectStore.loadPrivacyProject(projectId).getQuickAction()
                            : studioSession.sourceKey;
                    ImageStudioProject imageStudioProject = studioSession.projectStore.ensurePrivacyProject(
                            studioHistoryEntry.projectId, studioHistoryEntry.launchSource, quickAction,
                            studioHistoryEntry.sourcePath, studioHistoryEntry.sourceSha256,
                            editorSource.getScaledWidth(), editorSource.getScaledHeight(), System.currentTimeMillis());
                    // A cached source bitmap is moved out of sourceBitmap, so after this step it
                    // is referenced only through workingBitmap.
                    Bitmap cachedBitmap = studioSession.sourceBitmap;
                    studioSession.sourceBitmap = null;
                    if (cachedBitmap != null) {
                        bitmap = cachedBitmap;
                    } else {
                        // Otherwise a preview is decoded with 1600 passed as its bound and
                        // rotated; when orientBitmap returns a new bitmap the unrotated one is
                        // recycled, and when it returns the same object it is kept as the result.
                        previewBitmap = editorSource.createPreview(activity, 1600);
                        bitmap = PrivacyRenderer.orientBitmap(editorSource.rotation, previewBitmap);
                        if (bitmap != previewBitmap) {
                            previewBitmap.recycle();
                        }
                    }
                    studioSession.workingBitmap = bitmap;
                    handler.post(new StudioTaskRunner(studioSession, imageStudioProject, bitmap, 18));
                    return;
                } catch (Exception exception) {
                    // A bitmap already stored as the session's workingBitmap is not recycled here.
                    if (bitmap != null && bitmap != studioSession.workingBitmap && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    // Kind 3 falls to the default branch, so a load failure ends in
                    // showProgressMessage on the main thread.
                    handler.post(new BitmapTask(studioSession, 3));
                    return;
                }
            }
            default: {
                this.owner.showProgressMessage();
                return;
            }
        }
    }
}
