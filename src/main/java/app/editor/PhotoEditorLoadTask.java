/*
 * Photo-editor background work on an EditorSession, chosen by mode. Mode 0 renders pending frame
 * requests until none remain. Mode 1 loads the source, the edit project, the base bitmaps and the
 * person analysis, then posts them in an ActionTask. Any other mode shows the load-failure dialog.
 * pendingRequest and rendering are read and written under session.lock; each loop pass takes and
 * clears the request, so only the request left there last is rendered next.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import app.camera.ActionTask;
import app.camera.TaskDispatcher;
import app.camera.UiTaskRunnable;
import com.mm.camera.editor.CompositeRenderer;
import keyexchange.FrameSelection;

public final class PhotoEditorLoadTask implements Runnable {
    public final int mode;
    public final EditorSession controller;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                EditorSession editorSession = this.controller;
                // The loop also stops when the session is released; rendering is reset under the
                // lock on that exit as well as when no request is left.
                while (!editorSession.released) {
                    FrameSelection frameSelection;
                    synchronized (editorSession.lock) {
                        frameSelection = editorSession.pendingRequest;
                        editorSession.pendingRequest = null;
                        if (frameSelection == null) {
                            editorSession.rendering = false;
                            return;
                        }
                    }
                    Bitmap bitmap = null;
                    Bitmap bitmap2 = null;
                    try {
                        // The main frame renders an editable copy derived from the request's
                        // EditSession, then passes it through the image-studio stage.
                        bitmap = BoundsMath.renderEditedBitmap(editorSession.activity, editorSession.originalBitmap, editorSession.orientation, ((EditSession) frameSelection.payload).deriveEditable(), true, true, true, editorSession.state);
                        bitmap = CompositeRenderer.renderFromStage(editorSession.activity, editorSession.config, new File(editorSession.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"), "PHOTO_EDITOR", bitmap, null);
                        Bitmap bitmap3 = null;
                        // When requiresBorder is set, a second frame is rendered from the
                        // EditSession itself with the last two flags false, and staged the same
                        // way.
                        if (frameSelection.requiresBorder) {
                            bitmap2 = BoundsMath.renderEditedBitmap(editorSession.activity, editorSession.originalBitmap, editorSession.orientation, (EditSession) frameSelection.payload, true, false, false, editorSession.state);
                            bitmap3 = CompositeRenderer.renderFromStage(editorSession.activity, editorSession.config, new File(editorSession.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"), "PHOTO_EDITOR", bitmap2, null);
                        }
                        // bitmap2 now holds the staged second frame, or null. Together with
                        // bitmap, the UI task owns it once posted.
                        bitmap2 = bitmap3;
                        editorSession.mainHandler.post(new UiTaskRunnable(editorSession, frameSelection, bitmap, bitmap3, 20));
                    } catch (Exception exception) {
                        EditorSession.recycleBitmap(bitmap);
                        EditorSession.recycleBitmap(bitmap2);
                        // A failed frame recycles what was rendered and posts a failure task for
                        // that request. The loop then goes on with the next pending request.
                        editorSession.mainHandler.post(new TaskDispatcher(28, editorSession, frameSelection));
                    }
                }
                synchronized (editorSession.lock) {
                    editorSession.rendering = false;
                }
                return;
            }
            case 1: {
                EditorSession editorSession = this.controller;
                Handler handler = editorSession.mainHandler;
                ProjectStore projectStore = editorSession.projectStore;
                Activity activity = editorSession.activity;
                StudioHistoryEntry studioHistoryEntry = editorSession.config;
                Bitmap bitmap = null;
                Bitmap bitmap7 = null;
                Bitmap bitmap6 = null;
                try {
                    String string = studioHistoryEntry.sourcePath;
                    String string2 = studioHistoryEntry.projectId;
                    EditorSource editorSource = EditorSource.createPhoto(activity, string, null, string2);
                    // A source whose hash no longer matches the recorded one throws into the
                    // failure path.
                    if (!studioHistoryEntry.sourceSha256.equals(editorSource.hash)) {
                        throw new IOException("Photo editor source hash changed");
                    }
                    EditSession editSession;
                    // An existing project file is reused only if it belongs to this source.
                    // Otherwise a fresh project is built from the source descriptor and saved
                    // right away.
                    if (projectStore.editorProjectFile(string2).isFile()) {
                        EditProject editProject = projectStore.loadEditorProject(string2);
                        if (!com.mm.camera.editor.PhotoEditorActivity.sourceMatches(editProject, editorSource)) {
                            throw new IOException("Photo editor project belongs to another source");
                        }
                        editSession = new EditSession(editProject, false);
                    } else {
                        editSession = EditSession.forPhoto(string2, editorSource.toDescriptor());
                        projectStore.saveEditorProject(string2, editSession.document);
                    }
                    Bitmap baseBitmap = editorSession.sourceBitmap;
                    boolean bl = baseBitmap != null;
                    int n = editorSource.rotation;
                    if (bl) {
                        // reuse the bitmap handed over from the composite screen
                        bitmap = baseBitmap;
                        // Clearing the field means the handed-over bitmap is used only once. The
                        // copy becomes the comparison base and keeps the source's config, falling
                        // back to ARGB_8888 when that config is null.
                        editorSession.sourceBitmap = null;
                        Bitmap.Config config = baseBitmap.getConfig();
                        bitmap6 = baseBitmap.copy(config == null ? Bitmap.Config.ARGB_8888 : config, false);
                        if (bitmap6 == null) {
                            throw new IOException("Unable to retain the composite comparison base");
                        }
                    } else {
                        // Without a handed-over bitmap, two previews are decoded with size
                        // argument 2048. The first stays as the base; the second is oriented for
                        // comparison, and its unoriented copy is recycled when orientBitmap
                        // returns a new bitmap.
                        baseBitmap = editorSource.createPreview(activity, 2048);
                        bitmap = baseBitmap;
                        bitmap7 = editorSource.createPreview(activity, 2048);
                        bitmap6 = PrivacyRenderer.orientBitmap(n, bitmap7);
                        if (bitmap6 != bitmap7) {
                            bitmap7.recycle();
                        }
                    }
                    // With a handed-over bitmap, the rotation passed on and used for person
                    // analysis is 1 instead of the source rotation.
                    int n2 = bl ? 1 : n;
                    // bitmap7 is cleared because it is now either recycled or the same object as
                    // bitmap6.
                    bitmap7 = null;
                    ModelPackManifest modelPackManifest = editorSession.assetCache;
                    ImageStudioWorkspace imageStudioWorkspace;
                    if (bl) {
                        imageStudioWorkspace = ImageOps.analyzePersonAtScale(activity, modelPackManifest, editorSource, baseBitmap, 1);
                    } else {
                        // The null check on the manifest is made only when decoding from the
                        // source; a missing manifest throws into the failure path.
                        if (modelPackManifest == null) {
                            throw new NullPointerException("context/modelGate/source/decoded");
                        }
                        imageStudioWorkspace = ImageOps.analyzePersonAtScale(activity, modelPackManifest, editorSource, baseBitmap, n);
                    }
                    // On success, ActionTask takes ownership of the base bitmap, the comparison
                    // bitmap, the source, the session and the analysis.
                    handler.post(new ActionTask(editorSession, baseBitmap, bitmap6, editorSource, editSession, n2, imageStudioWorkspace));
                    return;
                } catch (Exception exception) {
                    // falls through to cleanup and the failure notice
                }
                // Reached only on failure. recycleBitmap receives null for any bitmap not created
                // yet.
                EditorSession.recycleBitmap(bitmap);
                EditorSession.recycleBitmap(bitmap7);
                EditorSession.recycleBitmap(bitmap6);
                handler.post(new PhotoEditorLoadTask(editorSession, 2));
                return;
            }
            default: {
                EditorSession editorSession = this.controller;
                // No dialog is shown once the session has been released.
                if (!editorSession.released) {
                    String string = editorSession.activity.getString(2131689649);
                    String string3 = editorSession.activity.getString(2131689648);
                    editorSession.view.showDialog(string, string3);
                }
                return;
            }
        }
    }

    public PhotoEditorLoadTask(EditorSession editorSession, int n) {
        this.mode = n;
        this.controller = editorSession;
    }
}
