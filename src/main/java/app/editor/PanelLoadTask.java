/*
 * Runnable that covers three panel-editing steps, and each constructor fixes its mode. Mode 2
 * imports picked images, copies each into the source cache, verifies it, builds the new compact
 * state, and posts ApplyResultTask to mainHandler. Mode 0 takes a finished result and applies it
 * to the editor or reports its failure. Mode 1 commits a preview stage through ImageOps and posts
 * a StudioTask, or a cancellation TaskRunnable when its shared flag is already set. The untyped
 * payload, input and source fields hold different things per mode, as the constructors show.
 */
package app.editor;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.camera.StudioTask;
import app.camera.async.TaskRunnable;
import app.compat.ui.DisplayCutoutPatch;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PanelLoadTask
implements Runnable {
    public final int mode;
    public final ImageStudioActivity activity;
    public final int requestId;
    public final StudioHistoryEntry panel;
    /**
     * Modes 0 and 2 store the CollageEditorView here; mode 1 stores the shared AtomicBoolean
     * cancel flag.
     */
    public final Object payload;
    /**
     * Mode 0 stores the load exception here, mode 1 the ImageStudioWorkspace, and mode 2 the list
     * of picked Uris.
     */
    public final Object input;
    /**
     * Modes 0 and 2 store a StickerConfig here; mode 1 stores the String passed as the last
     * argument to commitStage.
     */
    public final Object source;
    public final String key;
    public final String action;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PanelLoadTask panelLoadTask = this;
                ImageStudioActivity imageStudioActivity = panelLoadTask.activity;
                int n = panelLoadTask.requestId;
                StudioHistoryEntry studioHistoryEntry = panelLoadTask.panel;
                CollageEditorView collageEditorView = (CollageEditorView)panelLoadTask.payload;
                Exception exception = (Exception)panelLoadTask.input;
                StickerConfig stickerConfig = (StickerConfig)panelLoadTask.source;
                String string = panelLoadTask.key;
                String string2 = panelLoadTask.action;
                // The result is dropped when the activity is destroyed or the edit moved on since
                // the request: a newer editRevision, another active history entry, or a replaced
                // editor view. This stops a stale load from overwriting newer edits.
                if (imageStudioActivity.destroyed || n != imageStudioActivity.editRevision || imageStudioActivity.activeEntry != studioHistoryEntry || imageStudioActivity.editorView != collageEditorView) return;
                if (exception == null && stickerConfig != null) {
                    StickerConfig resolvedConfig = collageEditorView.resolveLayer(stickerConfig);
                    imageStudioActivity.currentLayer = resolvedConfig;
                    imageStudioActivity.updateRecipeCache(resolvedConfig);
                    collageEditorView.applyEditResult(resolvedConfig);
                    // For keys other than mask keys and "blurMask", the commit is skipped while an
                    // overlay bitmap sits on an editable view or tasks are pending. Mask edits
                    // always commit right away.
                    if (!BrushEffects.isMaskKey(string2) && !"blurMask".equals(string2)) {
                        boolean bl = imageStudioActivity.overlayBitmap != null && !collageEditorView.isReadOnly;
                        boolean bl2 = imageStudioActivity.pendingTasks != 0;
                        if (bl || bl2) return;
                    }
                    imageStudioActivity.commitEdit(imageStudioActivity.currentLayer, false, false);
                    return;
                }
                // A null config with no exception also takes this failure path, just without a log
                // entry.
                if (exception != null) {
                    Log.e("MMImageStudio", "Compact panel load failed: " + string + "/" + string2, exception);
                }
                String string3 = imageStudioActivity.getString(2131690023);
                // The failure is shown only if the editor still has the same tool and layout
                // selected. The bottom panel then stays on that key but is disabled.
                if (!collageEditorView.activeTool.equals(string) || !PanelCatalog.normalizeLayoutKey(collageEditorView.currentTool).equals(string2)) return;
                collageEditorView.pendingTool = null;
                CompactPanelView compactPanelView = collageEditorView.bottomBar2;
                compactPanelView.setSelectedKey(string2);
                compactPanelView.setEnabled(false);
                if (string3 == null) return;
                collageEditorView.showToast(string3);
                return;
            }
            case 1: {
                StudioHistoryEntry studioHistoryEntry = this.panel;
                ImageStudioWorkspace imageStudioWorkspace = (ImageStudioWorkspace)this.input;
                String string = this.key;
                String string4 = this.action;
                String string5 = (String)this.source;
                int n = ImageStudioActivity.INITIAL_INDEX;
                ImageStudioActivity imageStudioActivity = this.activity;
                AtomicBoolean atomicBoolean = (AtomicBoolean)this.payload;
                // Checked before any work, so a cancelled request skips commitStage and only posts
                // the cancellation notice.
                boolean cancelled = atomicBoolean.get();
                Handler handler = imageStudioActivity.mainHandler;
                int n2 = this.requestId;
                if (cancelled) {
                    handler.post(new TaskRunnable(imageStudioActivity, n2, atomicBoolean, 16));
                } else {
                    DisplayCutoutPatch cutoutPatch;
                    IOException iOException;
                    try {
                        cutoutPatch = ImageOps.commitStage(imageStudioActivity.buildPreviewParams(studioHistoryEntry, imageStudioWorkspace), string, string4, string5);
                        iOException = null;
                    }
                    catch (IOException iOException2) {
                        // On failure the shared flag is also set, so anything that checks it sees
                        // this request as stopped.
                        atomicBoolean.set(true);
                        iOException = iOException2;
                        cutoutPatch = null;
                    }
                    // Both outcomes go through one StudioTask: a patch with a null exception on
                    // success, or a null patch with the exception on failure.
                    handler.post(new StudioTask(imageStudioActivity, n2, atomicBoolean, cutoutPatch, iOException));
                }
                return;
            }
        }
        PanelLoadTask panelLoadTask = this;
        StickerConfig stickerConfig = (StickerConfig)panelLoadTask.source;
        String string = panelLoadTask.action;
        int n = ImageStudioActivity.INITIAL_INDEX;
        ImageStudioActivity imageStudioActivity = panelLoadTask.activity;
        // Collects cache copies that did not exist before this import. It is posted with the
        // result whether the import succeeds or fails.
        ArrayList arrayList = new ArrayList<>();
        StickerConfig stickerConfig2;
        Exception exception;
        try {
            // A "collage" backend replaces one collage photo and uses only the first Uri. Any
            // other backend adds the picked images to a recipe project, or replaces a source when
            // the action is "replace".
            boolean bl = "collage".equals(stickerConfig.backend);
            boolean bl2 = "replace".equals(string);
            ArrayList arrayList2 = (ArrayList)panelLoadTask.input;
            String string6 = panelLoadTask.key;
            String string7 = stickerConfig.secondary;
            String string8 = stickerConfig.document;
            if (bl) {
                Uri uri = (Uri)arrayList2.get(0);
                EditorSource editorSource = EditorSource.createPhoto(imageStudioActivity, null, uri, null);
                String string9 = editorSource.hash;
                // Checked before copying, so only a copy created by this import is recorded in the
                // list.
                boolean bl3 = imageStudioActivity.createSourceFile(uri, string9).isFile();
                File file = imageStudioActivity.copySourceToCache(uri, string9);
                if (!bl3) {
                    arrayList.add(file);
                }
                editorSource = EditorSource.createPhoto(imageStudioActivity, file.getAbsolutePath(), null, null);
                // Decoding the cached copy again and comparing hashes confirms the file on disk
                // holds the same image as the picked Uri.
                if (!editorSource.hash.equals(string9)) throw new IOException("Imported collage source failed verification");
                ImageStudioCollageProject imageStudioCollageProject = ImageStudioCollageProject.read(string8);
                // The key is parsed as the collage slot index. A non-numeric key throws
                // NumberFormatException and ends in the failure result.
                imageStudioCollageProject.replacePhoto(Integer.parseInt(string6), new ImageStudioCollageProject.Source(file.getAbsolutePath(), editorSource.hash, editorSource.getScaledWidth(), editorSource.getScaledHeight()), System.currentTimeMillis());
                stickerConfig2 = CompactStateBridge.buildCompactState("layout", string7, imageStudioCollageProject.toJson(), string6);
            } else {
                ImageStudioProject imageStudioProject = ImageStudioProject.openRecipeProject(string8);
                // Room left under the 30-source cap, never below 0. A project with 26 sources
                // allows 4 more, so adding 5 fails. The check applies only to "add".
                int n2 = Math.max(0, 30 - imageStudioProject.getSourceAssets().size());
                if ("add".equals(string) && arrayList2.size() > n2) throw new IOException("Image Studio source selection exceeds 30 items");
                ArrayList<DesignSource> arrayList3 = new ArrayList<DesignSource>();
                Iterator iterator = arrayList2.iterator();
                while (iterator.hasNext()) {
                    Uri uri = (Uri)iterator.next();
                    EditorSource editorSource = EditorSource.createPhoto(imageStudioActivity, null, uri, null);
                    String string10 = editorSource.hash;
                    File file = imageStudioActivity.createSourceFile(uri, string10);
                    // an existing non-empty copy within the size limit is kept on failure
                    boolean bl4 = file.isFile() && file.length() > 0L && file.length() <= 0x20000000L;
                    // The size test above runs before this copy, so it reflects only a file that
                    // existed beforehand.
                    File file2 = imageStudioActivity.copySourceToCache(uri, string10);
                    // The contains check lists a file once even when two picks resolve to the same
                    // cache file.
                    if (!bl4 && !arrayList.contains(file2)) {
                        arrayList.add(file2);
                    }
                    EditorSource editorSource2 = EditorSource.createPhoto(imageStudioActivity, file2.getAbsolutePath(), null, null);
                    // Besides the hash, the cached copy must match the picked image's scaled width
                    // and height.
                    if (!string10.equals(editorSource2.hash) || editorSource.getScaledWidth() != editorSource2.getScaledWidth() || editorSource.getScaledHeight() != editorSource2.getScaledHeight()) throw new IOException("Imported design source failed verification");
                    String string11 = imageStudioActivity.getContentResolver().getType(uri);
                    // New sources take the centre as their focal point, as the create methods do.
                    arrayList3.add(new DesignSource(editorSource2.hash, file2.getName(), string11 != null && !string11.trim().isEmpty() ? string11 : "image/*", editorSource2.getScaledWidth(), editorSource2.getScaledHeight(), uri.getLastPathSegment(), 0.5, 0.5));
                }
                // In "replace" mode the key names the source to replace; otherwise null is passed.
                // The returned string becomes the last argument of the compact state.
                String string12 = imageStudioProject.addDesignSources(arrayList3, bl2 ? string6 : null, System.currentTimeMillis());
                stickerConfig2 = CompactStateBridge.buildCompactState(stickerConfig.panel, string7, imageStudioProject.document.toJson(), string12);
            }
            exception = null;
        }
        catch (Exception exception2) {
            exception = exception2;
            stickerConfig2 = null;
        }
        // Success and failure both post ApplyResultTask. It carries the new config (null on
        // failure), the exception (null on success), the new cache files and the original config.
        imageStudioActivity.mainHandler.post(new ApplyResultTask(imageStudioActivity, panelLoadTask.requestId, panelLoadTask.panel, (CollageEditorView)panelLoadTask.payload, arrayList, exception, stickerConfig2, stickerConfig));
    }

    /**
     * Mode 0 constructor: takes a finished load result (exception and config) plus the tool key
     * and layout key it belongs to.
     */
    public PanelLoadTask(ImageStudioActivity imageStudioActivity, int n, StudioHistoryEntry studioHistoryEntry, CollageEditorView collageEditorView, Exception exception, StickerConfig stickerConfig, String string, String string2) {
        this.mode = 0;
        this.activity = imageStudioActivity;
        this.requestId = n;
        this.panel = studioHistoryEntry;
        this.payload = collageEditorView;
        this.input = exception;
        this.source = stickerConfig;
        this.key = string;
        this.action = string2;
    }

    /**
     * Mode 1 constructor: the last three strings are passed to ImageOps.commitStage in order.
     */
    public PanelLoadTask(ImageStudioActivity imageStudioActivity, AtomicBoolean atomicBoolean, int n, StudioHistoryEntry studioHistoryEntry, ImageStudioWorkspace imageStudioWorkspace, String string, String string2, String string3) {
        this.mode = 1;
        this.activity = imageStudioActivity;
        this.payload = atomicBoolean;
        this.requestId = n;
        this.panel = studioHistoryEntry;
        this.input = imageStudioWorkspace;
        this.key = string;
        this.action = string2;
        this.source = string3;
    }

    /**
     * Mode 2 constructor: key is the collage slot or the source to replace, and action is "add" or
     * "replace".
     */
    public PanelLoadTask(ImageStudioActivity imageStudioActivity, StickerConfig stickerConfig, ArrayList arrayList, String string, String string2, int n, StudioHistoryEntry studioHistoryEntry, CollageEditorView collageEditorView) {
        this.mode = 2;
        this.activity = imageStudioActivity;
        this.source = stickerConfig;
        this.input = arrayList;
        this.key = string;
        this.action = string2;
        this.requestId = n;
        this.panel = studioHistoryEntry;
        this.payload = collageEditorView;
    }
}
