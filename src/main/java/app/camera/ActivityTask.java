/*
 * Runs one of three deferred jobs, chosen by which constructor built the task: delivering a
 * captured photo to a camera activity (mode 0), applying a finished cutout in the image studio
 * (mode 1), or exporting an edit from the photo editor (mode 2). The seven public slots are
 * untyped, and their meaning depends on the mode; run casts each back to the type its constructor
 * took. Modes 0 and 1 drop their result when the host or editor state has moved on. Mode 2 waits
 * on the preview and render futures, then posts either a success or a failure runnable to the
 * editor's main handler.
 */
package app.camera;

import android.net.Uri;

import app.catalog.CameraCatalog;
import app.editor.ActionRunnable;
import app.editor.BoundsMath;
import app.editor.EditSession;
import app.editor.EditorTaskRunner;
import app.editor.ProjectStore;
import app.editor.StickerConfig;
import app.editor.StudioHistoryEntry;
import app.editor.VideoExportChecker;
import app.input.ActionRouter;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.PhotoEditorActivity;
import com.mm.camera.editor.CompactStateBridge;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class ActivityTask implements Runnable {

    /**
     * Fixed by the constructor as 0, 1 or 2; run treats any value other than 0 and 1 as the editor
     * export.
     */
    public final int mode;
    public final LocalizedActivity host;
    public final Object target;
    public final Object source;
    public final Object payload;
    public final Object extraA;
    public final Object extraB;
    /**
     * Holds the capture token in mode 0, the cutout request token in mode 1, and the start time in
     * milliseconds in mode 2, which the elapsed-time logs measure from.
     */
    public final long timestamp;

    /**
     * Mode 0: the catalog goes into extraB and the token into timestamp; both are handed unchanged
     * to processPhoto.
     */
    public ActivityTask(CameraBaseActivity activity, NegativeResult result, DevelopedRawFrame frame, byte[] jpeg, CaptureMetadata metadata, CameraCatalog abort, long token) {
        this.mode = 0;
        this.host = activity;
        this.target = result;
        this.source = frame;
        this.payload = jpeg;
        this.extraA = metadata;
        this.extraB = abort;
        this.timestamp = token;
    }

    /**
     * Mode 2: the two strings are stored in extraA and extraB and later passed in the extension
     * and mime argument slots of the render or publish call.
     */
    public ActivityTask(PhotoEditorActivity editor, long startedMs, Future preview, EditSession session, CompletableFuture render, String name, String dngName) {
        this.mode = 2;
        this.host = editor;
        this.timestamp = startedMs;
        this.target = preview;
        this.source = session;
        this.payload = render;
        this.extraA = name;
        this.extraB = dngName;
    }

    public ActivityTask(ImageStudioActivity studio, CollageEditorView view, long token, StudioHistoryEntry entry, StickerConfig edit, String swatchKey, String assetName) {
        this.mode = 1;
        this.host = studio;
        this.target = view;
        this.timestamp = token;
        this.source = entry;
        this.payload = edit;
        this.extraA = swatchKey;
        this.extraB = assetName;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CameraBaseActivity host = (CameraBaseActivity) this.host;
                NegativeResult result = (NegativeResult) this.target;
                DevelopedRawFrame frame = (DevelopedRawFrame) this.source;
                // If the host is finishing or destroyed, the staged DNG is deleted and the frame's
                // capture is released. The photo is then dropped without processing.
                if (host.isFinishing() || host.isDestroyed()) {
                    // The result may be null, and the staged DNG is deleted only when one exists.
                    if (result != null) {
                        result.deleteStagedDng();
                    }
                    ((com.mm.camera.MainActivity) host).releaseCapture(frame);
                    return;
                }
                // Both statuses are recorded in this order only when a request is active and a
                // frame exists; without them the photo is still processed.
                if (host.currentRequest != null && frame != null) {
                    host.setRenderStatus(host.currentRequest, "raw_received");
                    host.setRenderStatus(host.currentRequest, "raw_developed");
                }
                host.processPhoto((byte[]) this.payload, (CaptureMetadata) this.extraA, result, frame, (CameraCatalog) this.extraB, this.timestamp);
                return;
            }
            case 1: {
                ImageStudioActivity host = (ImageStudioActivity) this.host;
                CollageEditorView view = (CollageEditorView) this.target;
                // The view is unlocked before the staleness checks, so it is released even when
                // the result is thrown away.
                view.setLocked(false);
                // The result is dropped if the studio is destroyed, a newer cutout request
                // replaced this token, the history entry or editor view changed, no layer is
                // current, or the layer's document or selected layer differs from the edit. It is
                // also dropped when the edit's document already equals extraA.
                if (host.destroyed || this.timestamp != host.cutoutRequest || host.activeEntry != (StudioHistoryEntry) this.source || host.editorView != view || host.currentLayer == null || !((StickerConfig) this.payload).document.equals(host.currentLayer.document) || !Objects.equals(((StickerConfig) this.payload).selectedLayerID, host.currentLayer.selectedLayerID) || ((StickerConfig) this.payload).document.equals((String) this.extraA)) {
                    return;
                }
                StickerConfig config = CompactStateBridge.buildCompactState(((StickerConfig) this.payload).panel, ((StickerConfig) this.payload).secondary, (String) this.extraA, (String) this.extraB);
                // currentLayer is set first so the cache update, the view and the commit all see
                // the new state; enqueueChange then gets the old edit and the new config as a
                // pair.
                host.currentLayer = config;
                host.updateRecipeCache(config);
                view.applyEditResult(config);
                host.commitEdit(config, false, false);
                host.enqueueChange((StickerConfig) this.payload, config, false);
                return;
            }
            default: {
                PhotoEditorActivity activity = (PhotoEditorActivity) this.host;
                Future preview = (Future) this.target;
                EditSession session = (EditSession) this.source;
                CompletableFuture render = (CompletableFuture) this.payload;
                // extraA and extraB reach this mode as the photo's camera and preset ids (the
                // saved edit's bundle and recipe ids).
                String extension = (String) this.extraA;
                String mime = (String) this.extraB;
                // Declared outside both try blocks so the finally clause can remove the temporary
                // directory whatever path ends the job.
                ProjectStore temp = null;
                try {
                    try {
                        PhotoEditorActivity.logElapsed(this.timestamp, "queueMs");
                        // Blocks until the preview finishes; a failure or interruption here goes
                        // to the catch and posts the failure runner.
                        preview.get();
                        PhotoEditorActivity.logElapsed(this.timestamp, "previewHandoffMs");
                        // Returning here posts nothing, but the finally clause still runs.
                        if (activity.destroyed) {
                            return;
                        }
                        Uri result;
                        if (activity.isVideo) {
                            // For video, the temporary directory is prepared before waiting on the
                            // render, and publishing reads from that directory.
                            temp = BoundsMath.prepareTemp(activity, activity.sourceMetadata, session, activity.cancelled, new ActionRouter(17));
                            render.get();
                            result = MediaPublisher.publishEditedVideo(activity, temp.directory, extension, mime, session.getCropAspect(), activity.sourceMetadata.name, VideoExportChecker.buildRecipe(session));
                        } else {
                            // Photos pass the render future on to BoundsMath.render rather than
                            // waiting on it here.
                            result = BoundsMath.render(activity, activity.sourceMetadata, session, extension, mime, activity.renderCache, render);
                        }
                        PhotoEditorActivity.logElapsed(this.timestamp, "totalMs");
                        activity.mainHandler.post(new ActionRunnable(20, activity, result));
                    } catch (Exception e) {
                        // Any Exception from waiting, rendering or publishing ends with
                        // EditorTaskRunner(activity, 0) posted instead of the result.
                        activity.mainHandler.post(new EditorTaskRunner(activity, 0));
                    }
                } finally {
                    // Runs only when a temporary directory was created and still exists; if delete
                    // returns false, removal is deferred to JVM exit.
                    if (temp != null && temp.directory.exists() && !temp.directory.delete()) {
                        temp.directory.deleteOnExit();
                    }
                }
            }
        }
    }
}
