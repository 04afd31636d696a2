/*
 * Background worker for an EnhancementController; it reads the controller's fields and reports
 * every outcome as a task posted to the controller's main handler. The render loop drains a
 * single-slot AtomicReference with getAndSet(null), so each stored request is taken at most once.
 * The scheduled flag is cleared in finally, and a request that arrives after the last poll
 * triggers scheduleRender. Corner analysis and source loading post a null result or a failure task
 * rather than throwing, and the failure mode runs on the handler to update the workspace view.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.TaskDispatcher;
import com.mm.camera.editor.CompositeRenderer;

/**
 * Enhancement worker. Mode 0 renders queued {@link EnhanceRequest}s one at a time and posts each
 * finished Bitmap back to the controller's main handler; mode 1 samples the preview image; mode 2
 * loads the source photo; any other mode shows the failure hint.
 */
public final class EnhanceTask implements Runnable {
    public final EnhancementController request;
    public final int mode;

    public EnhanceTask(EnhancementController instance, int phase) {
        this.mode = phase;
        this.request = instance;
    }

    @Override
    public final void run() {
        final EnhancementController request = this.request;
        switch(mode) {
            case 0: {
                final AtomicBoolean scheduled = request.scheduled;
                final Handler mainHandler = request.mainHandler;
                final AtomicReference pendingResult = request.pendingResult;
                try {
                    // The loop ends when the controller is released or the slot is found empty.
                    while(!request.released) {
                        final EnhanceRequest pendingRequest = (EnhanceRequest)pendingResult.getAndSet(null);
                        if(pendingRequest == null) {
                            break;
                        }

                        Bitmap rendered = null;

                        try {
                            // Effects are applied to the preview first, and the stage then renders
                            // that bitmap using the image-studio directory under the app's files
                            // directory.
                            rendered = ImageOps.applyLayerEffects(request.previewImage, pendingRequest.source, null);
                            rendered = CompositeRenderer.renderFromStage(request.activity, request.owner, new File(request.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"), "ENHANCEMENT", rendered, null);
                            // The bitmap is posted together with its request, so the main thread
                            // gets both the image and the generation it answers.
                            mainHandler.post(new StudioTaskRunner(request, pendingRequest, rendered, 16));
                        } catch(Exception e) {
                            // On failure, rendered still holds the effects output, if there is
                            // one, and it is recycled before the failure task is posted.
                            if(rendered != null && !rendered.isRecycled()) {
                                rendered.recycle();
                            }

                            mainHandler.post(new TaskDispatcher(26, request, pendingRequest));
                        }
                    }
                } finally {
                    // Clear the running flag and reschedule if a request arrived in the meantime.
                    scheduled.set(false);
                    if(!request.released && pendingResult.get() != null) {
                        request.scheduleRender();
                    }
                }

                return;
            }
            case 1: {
                final Bitmap preview = request.previewImage;
                EditorEventAdapter result = null;
                if(preview != null && !preview.isRecycled()) {
                    final int width = preview.getWidth();
                    final int height = preview.getHeight();
                    // For a 4000x3000 preview the scale is 0.16, giving a 640x480 sample. A
                    // 4000x100 strip gives 640x16, and the height is raised to 24.
                    final int max = Math.max(width, height);
                    Bitmap sample;
                    // Sample at most 640px on the long side, never below 24px.
                    if(max > 640) {
                        final double scale = 640.0 / max;
                        sample = Bitmap.createScaledBitmap(preview, Math.max(24, (int) Math.round(width * scale)), Math.max(24, (int) Math.round(height * scale)), true);
                    } else {
                        sample = preview;
                    }

                    try {
                        // Pixels are read row by row, with the stride equal to the sample width,
                        // as one ARGB int each.
                        final int[] pixels = new int[sample.getWidth() * sample.getHeight()];
                        sample.getPixels(pixels, 0, sample.getWidth(), 0, 0, sample.getWidth(), sample.getHeight());
                        result = ImageOps.detectDocumentCorners(sample.getWidth(), sample.getHeight(), pixels);
                    } catch(RuntimeException e) {
                        // A failed analysis posts a null result.
                    } finally {
                        // Only the scaled copy is freed; the preview, used directly when it is
                        // small enough, is kept.
                        if(sample != preview) {
                            sample.recycle();
                        }
                    }
                }

                // Also posted with a null result when the preview is missing or recycled, or when
                // analysis threw.
                request.mainHandler.post(new TaskDispatcher(27, request, result));
                return;
            }
            case 2: {
                final Handler mainHandler = request.mainHandler;
                final Activity activity = request.activity;
                final StudioHistoryEntry entry = request.owner;
                Bitmap bitmap = null;
                Bitmap decoded = null;
                try {
                    final EditorSource photo = EditorSource.createPhoto(activity, entry.sourcePath, null, entry.projectId);
                    // A photo whose hash no longer matches the recorded sourceSha256 counts as a
                    // failure and ends in the hint task.
                    if(!entry.sourceSha256.equals(photo.hash)) {
                        throw new IOException("Enhancement source hash changed");
                    }

                    // The project record is requested before any bitmap is prepared, so a store
                    // failure also ends in the hint task.
                    final ImageStudioProject record = request.projectStore.ensureEnhancementProject(entry.projectId, entry.launchSource, request.projectName, entry.sourcePath, entry.sourceSha256, photo.getScaledWidth(), photo.getScaledHeight(), System.currentTimeMillis());
                    final Bitmap preloaded = request.sourceBitmap;
                    // A preloaded bitmap is used as it is, without passing through orientBitmap.
                    if(preloaded != null) {
                        // A preloaded bitmap is used once.
                        request.sourceBitmap = null;
                        bitmap = preloaded;
                    } else {
                        decoded = photo.createPreview(activity, 1600);
                        bitmap = PrivacyRenderer.orientBitmap(photo.rotation, decoded);
                        // orientBitmap may return its input. The decoded bitmap is freed only
                        // when a new one came back.
                        if(bitmap != decoded) {
                            decoded.recycle();
                        }
                    }

                    mainHandler.post(new StudioTaskRunner(request, bitmap, record, 17));
                    return;
                } catch(Exception e) {
                    // If orientBitmap returned its input, both references point to one bitmap, and
                    // the isRecycled checks keep it from being recycled twice.
                    if(bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    if(decoded != null && !decoded.isRecycled()) {
                        decoded.recycle();
                    }

                    // Failure is reported by posting this task in mode 3, which reaches the
                    // default branch on the main handler.
                    mainHandler.post(new EnhanceTask(request, 3));
                    return;
                }
            }
            default: {
                // A released controller skips the view update; otherwise the overlay message is
                // cleared before the hint is shown.
                if(!request.released) {
                    EnhancementWorkspaceView view = request.view;
                    view.setOverlayMessage(null, false);
                    view.showHint(request.activity.getString(2131689859));
                }

                return;
            }
        }

    }
}
