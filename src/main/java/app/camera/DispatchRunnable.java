/*
 * Runs one of six steps chosen by kind, with target, payload, extra and flag reinterpreted per
 * case. Kinds 2, 3 and the default save, decode or export, then hand the outcome to the UI thread
 * through runOnUiThread or the activity's handler. The other kinds update activity fields and
 * views directly. Two general constructors take the kind as an argument and differ only in
 * parameter order, while the two typed constructors fix the kind to 3 and 5.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.ProActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioEnhancementActivity;

import app.editor.EnhancementChain;
import app.editor.EnhancementWorkspaceView;
import app.editor.ExportResult;
import app.editor.ImageOps;
import app.editor.ImageStudioProject;
import app.editor.StudioHistoryEntry;
import app.editor.StudioTaskRunner;

/**
 * kind ごとに各 Activity 向けの処理を実行する Runnable。
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final LocalizedActivity target;
    public final Object payload;
    public final Object extra;
    public final boolean flag;

    public DispatchRunnable(LocalizedActivity target, Object payload, Object extra, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Sets the same fields as the first constructor, with flag moved to the second position.
     */
    public DispatchRunnable(LocalizedActivity target, boolean flag, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CameraBaseActivity activity = (CameraBaseActivity) target;
                LocationRequest request = (LocationRequest) payload;
                Bitmap previewBitmap = (Bitmap) extra;
                boolean announce = flag;
                // A live activity with a preview panel receives the bitmap together with the
                // request ID. Otherwise nothing will display the bitmap, so it is recycled here to
                // free its pixels.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.previewPanel != null) {
                    activity.previewPanel.setPreviewBitmap(previewBitmap, request.requestId);
                } else if (previewBitmap != null && !previewBitmap.isRecycled()) {
                    previewBitmap.recycle();
                }

                // This runs in both branches, so the capture state is always recomputed without a
                // pending preview.
                activity.pendingPreview = null;
                activity.updateCaptureState();
                if (announce) {
                    activity.showMessage(activity.getText(2131689588));
                }
            return;

case 1:
                boolean entitled = flag;
    CameraPickerActivity pickerActivity = (CameraPickerActivity) target;
    // Without entitlement the user is sent to ProActivity and no preferences change.
    if (!entitled) {
                    int i = CameraPickerActivity.REQUEST_CODE;
                    pickerActivity.startActivity(new Intent(pickerActivity, ProActivity.class));
    }
    else {
                // With entitlement, the negative-mode guide is marked complete and setSaveNegative
                // is called with true for the model's id. Live photo is then turned off in the
                // stored library state, and finally the follow-up runnable in extra runs.
                pickerActivity.accessoryRegistry.prefs.edit()
                    .putBoolean("negativeModeGuide.completed.v1", true).apply();
                String modelName = ((CameraModel) payload).id;
                pickerActivity.accessoryRegistry.setSaveNegative(modelName, true);
    app.camera.PrefsStore preferenceStore = new app.camera.PrefsStore((Context) pickerActivity);
    app.camera.LibraryMigration mediaState = preferenceStore.load();
    mediaState.setFlag("livePhotoEnabled", false);
    preferenceStore.save(mediaState);
    ((app.sheet.DispatchRunnable) extra).run();
    }
    return;

case 2:
                MediaItem4 item = (MediaItem4) payload;
                Uri sourceUri = (Uri) extra;
                ImageDetailActivity detailActivity = (ImageDetailActivity) target;
                try {
                    // flag chooses the source: true saves the MediaItem4, false saves the content
                    // at sourceUri. The resulting Uri goes to an ActionRunnable on the UI thread,
                    // and any failure shows a ToastRunnable instead.
                    Uri uri = flag
                        ? MediaSaver.saveItem(detailActivity, item)
                        : MediaSaver.saveUri(detailActivity, sourceUri);
                    detailActivity.runOnUiThread(new ActionRunnable(16, detailActivity, uri));
                } catch (Exception e) {
                    detailActivity.runOnUiThread(new ToastRunnable(detailActivity, 0));
                }
    return;

case 3:
                Activity mainActivity = (MainActivity) target;
                // flag is passed through to decodeThumbnail. The decoded bitmap and the String
                // extra are then posted to the UI thread in a j_2 task.
                Bitmap decoded = MediaPublisher.decodeThumbnail((byte[]) payload, flag);
                mainActivity.runOnUiThread(
                    new androidx.emoji2.text.j_2(mainActivity, (String) extra, decoded, 23));
           return;

        case 4:
                    ImageStudioActivity studioActivity = (ImageStudioActivity) target;
                // The result is applied only while the activity is alive and still shows the same
                // history entry and editor view. A stale task does nothing.
                if (!studioActivity.destroyed && studioActivity.activeEntry == (StudioHistoryEntry) payload
    && studioActivity.editorView == (CollageEditorView) extra) {
                    // When flag is false, the editor switches to its output panel and the tool
                    // comes from the quick action. "perspective" maps to outputPerspective,
                    // "formatConversion" to outputFormat, and anything else, null included, to
                    // outputSize.
                    if (!flag) {
                        String quickAction = ((StudioHistoryEntry) payload).quickAction;
                        CollageEditorView editorView = (CollageEditorView) extra;
                    editorView.setCurrentPanel("output");
                    editorView.setActiveTool(
                            "perspective".equals(quickAction)
                            ? "outputPerspective" : "formatConversion".equals(quickAction)
                            ? "outputFormat" : "outputSize");
                    }
        else {
                    // When flag is true, the panel opens using the editor's active tool, current
                    // tool and default name.
                    CollageEditorView editorView = (CollageEditorView) extra;
                studioActivity.openPanel(editorView.activeTool,
    editorView.currentTool,
                    editorView.defaultName);
                    }
        }
        return;

        case 5:
    ImageStudioEnhancementActivity enhancementActivity =
            (ImageStudioEnhancementActivity) target;
    // If the activity has closed, the delivered bitmap is recycled instead of being attached.
    if (enhancementActivity.closed) {
    ((Bitmap) extra).recycle();
    }
    else {
        // Otherwise the project and bitmap become current. The workspace is then given the
        // enhancement chain and undo/redo state and redrawn, and a render of that chain is queued.
        enhancementActivity.project = (ImageStudioProject) payload;
    enhancementActivity.sourceBitmap = (Bitmap) extra;
    EnhancementWorkspaceView enhancementWorkspaceView = enhancementActivity.workspace;
    EnhancementChain enhancementChain = enhancementActivity.project.readEnhancements();
    boolean canUndo = enhancementActivity.project.document.canUndo();
    boolean canRedo = enhancementActivity.project.document.canRedo();
    Bitmap bitmap = (Bitmap) extra;
    enhancementWorkspaceView.originalBitmap = bitmap;
    enhancementWorkspaceView.state = enhancementChain;
    enhancementWorkspaceView.canUndo = canUndo;
    enhancementWorkspaceView.canRedo = canRedo;
                enhancementWorkspaceView.refreshControls();
                enhancementWorkspaceView.requestLayout();
                enhancementWorkspaceView.invalidate();
                enhancementWorkspaceView.setOverlayMessage(null, false);
                enhancementActivity.queueRender(enhancementActivity.project.readEnhancements());
                // flag only decides whether the extra hint is shown.
                if (flag) {
    enhancementWorkspaceView.showHint(enhancementActivity.getString(2131690004));
                }
        }
        return;

default:
                String workspaceName = (String) payload;
                EnhancementChain finalState = (EnhancementChain) extra;
                ImageStudioEnhancementActivity exportActivity =
   (ImageStudioEnhancementActivity) target;
                Handler mainHandler = exportActivity.handler;
    // Opens and saves the named workspace, exports with the final chain and the cancelled flag,
    // then publishes. Success posts a StudioTaskRunner with both results; any exception along the
    // way posts a TaskDispatcher with that exception. Both go through the activity's handler.
    try {
        ImageStudioProject project =
    ImageStudioProject.openEnhancementWorkspace(workspaceName);
                exportActivity.store.saveEnhancementProject(project);
    ExportResult result =
   ImageOps.exportEnhancement(exportActivity,
    exportActivity.sourceFile,
                    exportActivity.sourceSha256, finalState,
                flag, exportActivity.cancelled);
    PublishResult published =
   MediaPublisher.publishImageStudioRecipe(exportActivity,
    result, exportActivity.projectId);
                mainHandler.post(new StudioTaskRunner(exportActivity, published, result, 9));
    }
        catch (Exception e) {
                    mainHandler.post(new TaskDispatcher(17, exportActivity, e));
    }
    }
    }

    /**
     * Fixes the kind to 3, the thumbnail decode.
     */
    public DispatchRunnable(MainActivity target, byte[] payload, boolean flag, String extra) {
        kind = 3;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.extra = extra;
    }

    /**
     * Fixes the kind to 5, attaching a loaded project and its bitmap.
     */
    public DispatchRunnable(ImageStudioEnhancementActivity target, Bitmap extra,
                     ImageStudioProject payload, boolean flag) {
        kind = 5;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
        this.flag = flag;
    }
}
