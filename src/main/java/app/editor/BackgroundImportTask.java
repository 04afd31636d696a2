/*
 * Runs one of three background jobs for ImageStudioActivity, chosen by which constructor built the
 * task and recorded in mode. Mode 0 copies a picked image into either the project store or the
 * background cache, checks the copy by hash and size, and rewrites the saved editor state around
 * it. It then posts an ApplyResultTask holding either the result or the error. Mode 1 steps the
 * workspace history through ImageOps.stepHistory and posts an ActionTask with the outcome. Mode 2
 * starts a workspace render only if its request is still current, and every posted task carries
 * requestId, project and callback so the reply can be matched to its request.
 */
package app.editor;

import android.net.Uri;

import app.camera.ActionTask;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.compat.ui.DisplayCutoutPatch;
import app.common.WorkspaceTask;

public final class BackgroundImportTask implements Runnable {
    /**
     * Set only by the constructors: 0 for the image import, 1 for the history step, 2 for the
     * deferred render, which run reaches through its default branch.
     */
    public final int mode;
    public final ImageStudioActivity activity;
    public final int requestId;
    public final CollageEditorView callback;
    public final StudioHistoryEntry project;
    /**
     * What input holds depends on mode: the StickerConfig, the ImageStudioWorkspace, or the first
     * render string. source is likewise the image Uri, the WorkspaceSession, or the second string.
     * run casts both back by mode, so they must match the constructor that set them.
     */
    public final Object input;
    public final Object source;
    /**
     * Passed to setBackgroundPhoto in mode 0, to stepHistory in mode 1, and as the last argument
     * to startWorkspaceRender in mode 2.
     */
    public final boolean replace;

    public BackgroundImportTask(ImageStudioActivity imagestudioactivity, StickerConfig stickerconfig, Uri uri, StudioHistoryEntry studiohistoryentry, boolean replace, int requestId, CollageEditorView collageeditorview) {
        this.mode = 0;
        this.activity = imagestudioactivity;
        this.input = stickerconfig;
        this.source = uri;
        this.project = studiohistoryentry;
        this.replace = replace;
        this.requestId = requestId;
        this.callback = collageeditorview;
    }

    public BackgroundImportTask(ImageStudioActivity imagestudioactivity, StudioHistoryEntry studiohistoryentry, ImageStudioWorkspace imagestudioworkspace, WorkspaceSession workspacesession, boolean replace, int i, CollageEditorView collageeditorview) {
        this.mode = 1;
        this.activity = imagestudioactivity;
        project = studiohistoryentry;
        input = imagestudioworkspace;
        source = workspacesession;
        this.replace = replace;
        requestId = i;
        callback = collageeditorview;
    }

    public BackgroundImportTask(ImageStudioActivity imagestudioactivity, int i, CollageEditorView callback, StudioHistoryEntry project, String input, String source, boolean replace) {
        this.mode = 2;
        activity = imagestudioactivity;
        requestId = i;
        this.callback = callback;
        this.project = project;
        this.input = input;
        this.source = source;
        this.replace = replace;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                StickerConfig config = (StickerConfig) input;
                String configId = config.secondary;
                // Holds only files this import created, so a failure deletes those and leaves
                // files that were already there untouched. The same list is also handed to
                // ApplyResultTask.
                ArrayList<File> createdFiles = new ArrayList<>();
                StickerConfig result;
                Exception error;
                try {
                    // A collage background key, or an id listed in MaskTools.BACKGROUND_TYPES,
                    // sends the image down the cache branch instead.
                    boolean bundled = CompactStateBridge.isCollageBackgroundKey(configId);
                    Uri uri = (Uri) source;
                    String state = config.document;
                    String kind = config.panel;
                    // Images for neither a collage background nor a background type go into the project's
                    // content store. The rest are copied to the background cache.
                    if (!bundled && !MaskTools.BACKGROUND_TYPES.contains(configId)) {
                        // Imported image: copy it into the project store and verify the stored copy
                        EditorSource original = EditorSource.createPhoto(activity, null, uri, null);
                        String digest = original.hash;
                        // The key comes from the image's content hash, so importing the same image
                        // twice targets the same stored file. For example, hash ab12 gives key
                        // background-ab12.
                        String key = "background-" + digest;
                        ProjectStore store = new ProjectStore(new File(activity.studioDirectory(), "Projects/Cutout"), 4);
                        // Checked before the import, so that a file the import merely overwrote is
                        // never added to createdFiles.
                        boolean existed = store.backgroundFile(project.projectId, key).isFile();
                        WorkspaceTask entry;
                        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                            // openInputStream can return null, and that is treated as a failed
                            // import.
                            if (stream == null) {
                                throw new IOException("Image provider returned no background data");
                            }
                            entry = store.importBackground(project.projectId, stream);
                        }
                        File storedFile = (File) entry.tertiary;
                        String storedKey = (String) entry.primary;
                        // The store must report the key and digest derived from the source image.
                        // Any mismatch aborts the import, and the catch then removes whatever was
                        // written.
                        if (!key.equals(storedKey) || !digest.equals((String) entry.secondary)) {
                            throw new IOException("Imported background identity changed");
                        }
                        EditorSource stored = EditorSource.createPhoto(activity, storedFile.getAbsolutePath(), null, storedKey);
                        // Reading the stored file back must give the same hash and the same scaled
                        // width and height as the source; otherwise the import fails.
                        if (!digest.equals(stored.hash) || (original.getScaledWidth() != stored.getScaledWidth() || original.getScaledHeight() != stored.getScaledHeight())) {
                            throw new IOException("Imported background failed verification");
                        }
                        if (!existed) {
                            createdFiles.add(storedFile);
                        }
                        // The state is parsed, given the new background photo with the Uri's last
                        // path segment as its name and the current time, and then serialized back
                        // into the compact state.
                        ImageStudioProject updated = ImageStudioProject.openProjectDocument(state);
                        updated.setBackgroundPhoto((String) entry.secondary, stored.getScaledWidth(), stored.getScaledHeight(), uri.getLastPathSegment(), replace,
                                System.currentTimeMillis());
                        result = CompactStateBridge.buildCompactState(kind, configId, updated.document.toJson(), null);
                    } else {
                        EditorSource original = EditorSource.createPhoto(activity, null, uri, null);
                        String digest = original.hash;
                        // The cache file's existence is tested before copySourceToCache runs, for
                        // the same cleanup reason as existed above.
                        boolean cached = activity.createSourceFile(uri, digest).isFile();
                        File file = activity.copySourceToCache(uri, digest);
                        if (!cached) {
                            createdFiles.add(file);
                        }
                        EditorSource copy = EditorSource.createPhoto(activity, file.getAbsolutePath(), null, null);
                        // The cached copy is decoded again and must hash to the source digest.
                        if (!copy.hash.equals(digest)) {
                            throw new IOException("Background verification failed");
                        }
                        String layerId = config.selectedLayerID;
                        if ("background".equals(kind)) {
                            // Mark the layer picked for the cutout in the saved state
                            StudioProject document = StudioProject.fromJson(state);
                            I1.t_2 root = document.root;
                            root.put(ImageOps.normalizeBackground(root.getObject("background")), "background");
                            // When no image layer is found for the selected layer id, the import
                            // fails with an IOException and nothing is marked.
                            String cutoutId = ImageOps.findImageLayerId(state, layerId);
                            if (cutoutId == null) {
                                throw new IOException("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
                            }
                            ArrayList layers = root.getArray("layers").elements;
                            int size = layers.size();
                            // Every layer whose id matches cutoutId is relabelled, not just the
                            // first one.
                            for (int i = 0; i < size; i++) {
                                I1.q_2 layer = (I1.q_2) layers.get(i);
                                if (cutoutId.equals(layer.asObject().get("id").asString())) {
                                    layer.asObject().putString("kind", "cutout");
                                }
                            }
                            state = document.toJson();
                        }
                        String name = file.getName();
                        String type = activity.getContentResolver().getType(uri);
                        // Unlike the project-store branch, this branch passes the selected layer
                        // id along with the state.
                        result = CompactStateBridge.buildCompactState(kind, configId,
                                CollageBackground.setPhotoBackground(copy.getScaledWidth(), copy.getScaledHeight(), state, copy.hash, name, type), layerId);
                    }
                    error = null;
                } catch (Exception e) {
                    ImageStudioActivity.deleteFiles(createdFiles);
                    error = e;
                    result = null;
                }
                // Posted on success and on failure alike; exactly one of error and result is
                // non-null.
                activity.mainHandler.post(new ApplyResultTask(activity, requestId, project, callback, createdFiles, config, error, result));
                return;
            }
            case 1: {
                ImageStudioWorkspace workspace = (ImageStudioWorkspace) input;
                WorkspaceSession session = (WorkspaceSession) source;
                DisplayCutoutPatch result;
                IOException error;
                try {
                    // Only IOException is caught here. Other exceptions escape run, and then no
                    // ActionTask is posted.
                    result = ImageOps.stepHistory(activity.buildPreviewParams(project, workspace), session.toJson(), replace);
                    error = null;
                } catch (IOException e) {
                    error = e;
                    result = null;
                }
                activity.mainHandler.post(new ActionTask(activity, requestId, project, callback, result, error, 5));
                return;
            }
            default: {
                // delayedTask is cleared unconditionally. The load runs only for the current
                // request, on a live activity, with the same editor, so stale requests are
                // dropped.
                activity.delayedTask = null;
                if (activity.renderEpoch == requestId && !activity.destroyed && activity.editorView == callback) {
                    activity.startWorkspaceRender(project, callback, requestId, (String) input, (String) source, false, replace);
                }
                return;
            }
        }
    }
}
