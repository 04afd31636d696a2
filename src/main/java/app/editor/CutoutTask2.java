/*
 * Loads the source photo for the standalone cutout screen, renders its previews, and handles their
 * outcomes; kind selects the step. Load (kind 0) decodes the source and checks it against the hash
 * recorded at launch. It then segments the person and, when the project has a background layer,
 * decodes that too. Success posts a DeferredUiTask, and failure posts kind 4 back to the UI
 * handler. The render loop (kind 3) drains activity.pendingResult and clears renderQueued when it
 * stops; the UI-thread kinds do nothing once activity.destroyed is set.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mm.camera.editor.ImageStudioCutoutActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.DeferredUiTask;
import app.camera.TaskDispatcher;

/**
 * Work of the standalone cutout screen: decoding and segmenting the source (0, on the executor),
 * the save-failure message (1), leaving the screen after an export (2), the preview render loop
 * (3, on the executor) and the load-failure message (any other value).
 */
public final class CutoutTask2 implements Runnable {
    public final ImageStudioCutoutActivity activity;
    public final int kind;

    public CutoutTask2(ImageStudioCutoutActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        ImageStudioCutoutActivity activity = this.activity;
        // Kinds 1, 2 and the default touch views or finish the activity, so they arrive through
        // mainHandler; kinds 0 and 3 block and belong on the executor.
        switch (kind) {
            case 0:
                load(activity);
                return;
            case 1:
                // A message posted after the screen was torn down must not reach its views.
                if (!activity.destroyed) {
                    activity.editorView.showMessage(null, false);
                    activity.editorView.flashMessage(activity.getString(2131689800));
                }
                return;
            case 2:
                if (!activity.destroyed) activity.finish();
                return;
            case 3:
                renderPending(activity);
                return;
            default:
                // Reached by kind 4 from load's failure path, so the controls are reset along with
                // the message.
                if (!activity.destroyed) {
                    CutoutView view = activity.editorView;
                    view.showMessage(null, false);
                    view.controlPanel.setState(null, false, false);
                    view.flashMessage(activity.getString(2131689804));
                }
        }
    }

    public static void load(ImageStudioCutoutActivity activity) {
        Handler ui = activity.mainHandler;
        Bitmap bitmap = null;
        Bitmap background = null;
        // The engine is closed when load leaves this block, whether it posted a result or failed.
        try (VisionEngine engine = new VisionEngine(activity, 0)) {
            String path = activity.sourceFile.getAbsolutePath();
            EditorSource source = EditorSource.createPhoto(activity, path, null, activity.projectId);
            // A file that changed since the launch is not segmented.
            if (!activity.sourceSha256.equals(source.hash)) throw new IOException("Cutout source hash changed");
            ImageStudioProject project = activity.projectStore.ensureCutoutProject(activity.projectId,
                    activity.launchSource, activity.quickAction, path, activity.sourceSha256,
                    source.getScaledWidth(), source.getScaledHeight(), System.currentTimeMillis());
            bitmap = uprightPreview(activity, source);
            // Checked after decoding and before the costly segmentation; the throw takes the same
            // failure path as any other error.
            if (activity.cancelled.get()) throw new IOException("CANCELLED");
            PersonMask mask = engine.segmentPerson(bitmap);
            String backgroundKey = null;
            BackgroundConfig state = project.readBackgroundState();
            if (ImageStudioCutoutActivity.isBackgroundLayer(state)) {
                backgroundKey = state.backgroundAssetId;
                EditorSource asset = EditorSource.createPhoto(activity,
                        activity.projectStore.backgroundFile(activity.projectId, backgroundKey).getAbsolutePath(),
                        null, backgroundKey);
                // The key must be "background-" followed by the file's hash, so an asset with hash
                // abc needs key "background-abc"; any other key fails the load.
                if (!backgroundKey.equals("background-" + asset.hash)) throw new IOException("Cutout background hash changed");
                background = uprightPreview(activity, asset);
            }
            // The bitmaps, project and mask now belong to the posted task.
            ui.post(new DeferredUiTask(activity, bitmap, background, project, mask, backgroundKey, 1));
        } catch (Exception | LinkageError failure) {
            // Only bitmaps still held here are recycled; once posted, the task owns them.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (background != null && !background.isRecycled()) background.recycle();
            ui.post(new CutoutTask2(activity, 4));
        }
    }

    /** A preview of at most 1600 px, turned upright. */
    public static Bitmap uprightPreview(ImageStudioCutoutActivity activity, EditorSource source) throws IOException {
        Bitmap preview = source.createPreview(activity, 1600);
        Bitmap upright = PrivacyRenderer.orientBitmap(source.rotation, preview);
        // orientBitmap can hand back the same bitmap, and recycling it then would break the
        // returned preview.
        if (upright != preview) preview.recycle();
        return upright;
    }

    /** Renders the newest pending preview until none is left; older requests are skipped. */
    public static void renderPending(ImageStudioCutoutActivity activity) {
        AtomicBoolean queued = activity.renderQueued;
        AtomicReference pending = activity.pendingResult;
        Handler ui = activity.mainHandler;
        try {
            while (!activity.destroyed) {
                // Taking and emptying the slot means a request stored during this render is picked
                // up on the next pass, and any request overwritten before then is never rendered.
                LayerPreview request = (LayerPreview) pending.getAndSet(null);
                if (request == null) break;
                Bitmap bitmap = null;
                try {
                    bitmap = ImageOps.renderPersonCutout(activity.sourceBitmap, activity.backgroundSession,
                            request.bitmap, request.source, true, activity.cancelled);
                    // The rendered bitmap now belongs to the posted task.
                    ui.post(new StudioTaskRunner(activity, request, bitmap, 4));
                } catch (Exception e) {
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                    // A failure affects only this request; the loop goes on with the next one.
                    ui.post(new TaskDispatcher(13, activity, request));
                }
            }
        } finally {
            // Cleared before the recheck, so a request that arrived meanwhile still gets a pass.
            queued.set(false);
            // Starts another pass for a request that arrived after the loop saw an empty slot.
            if (!activity.destroyed && pending.get() != null) activity.scheduleRenderPass();
        }
    }
}
