/*
 * Opens an enhancement editor for one source image. onCreate validates the launch extras and
 * queues a background load. Edits arrive through commitEnhancements or autoSave, which update the
 * project document, push the resulting chain to the view, queue the JSON on renderExecutor and
 * request a preview render. Render requests are coalesced: queueRender keeps only the newest
 * numbered state in pendingState, and startRender submits a render task only when the rendering
 * flag turns from false to true. The load and render tasks share one worker, and the serialized
 * document goes to the other.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.TaskDispatcher;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;

import app.editor.EnhancementWorkspaceView;
import app.editor.ImageStudioProject;
import app.editor.EnhancementTask;
import app.editor.IndexedRef;
import app.editor.EnhancementActions;
import app.editor.EnhancementChain;
import app.editor.EditorEventAdapter;
import app.editor.ImageOps;
import app.editor.StudioProject;
import app.editor.ProjectStore;

public final class ImageStudioEnhancementActivity extends LocalizedActivity {
    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    /**
     * Runs the load task and the render tasks one at a time on one thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Takes the serialized document after each change, so this work never waits behind a render on
     * the other executor.
     */
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Newest requested render state. Each request replaces the previous one, so an older state
     * that was never read is dropped.
     */
    public final AtomicReference<IndexedRef> pendingState = new AtomicReference<IndexedRef>();
    /**
     * Guards startRender: while it is true, further requests only replace pendingState and do not
     * submit another task.
     */
    public final AtomicBoolean rendering = new AtomicBoolean();

    public File sourceFile;
    public String sourceSha256;
    public String projectId;
    public String quickAction;
    public String launchSource;
    public ProjectStore store;
    public ImageStudioProject project;
    public EnhancementWorkspaceView workspace;
    public Bitmap sourceBitmap;
    /**
     * Incremented on every accepted render request, so each pending state carries a higher number
     * than the one before.
     */
    public int stateCounter;
    public boolean closed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceFile = new File(extraOrEmpty("imageStudio.enhancement.sourcePath"));
        sourceSha256 = extraOrEmpty("imageStudio.enhancement.sourceSha256");
        projectId = extraOrEmpty("imageStudio.enhancement.projectId");
        quickAction = extraOrEmpty("imageStudio.enhancement.quickAction");
        launchSource = extraOrEmpty("imageStudio.enhancement.launchSource");
        // Any failed condition rejects the launch. quickAction must be in the basic action set,
        // the hash 64 lowercase hex digits, and the id 1 to 512 safe characters. The source must
        // be one of two callers and the path an existing file. Missing extras read as empty
        // strings and fail.
        if (!EnhancementActions.basicActions.contains(quickAction)
                || !sourceSha256.matches("[0-9a-f]{64}")
                || !projectId.matches("[A-Za-z0-9._-]{1,512}")
                || (!"cameraToolbar".equals(launchSource)
                && !"mmLibrary".equals(launchSource))
                || !sourceFile.isFile()) {
            finish();
            return;
        }
        store = new ProjectStore(new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Enhancement"), 6);
        workspace = new EnhancementWorkspaceView(this, quickAction);
        workspace.listener = new EditorEventAdapter(2, this);
        CameraPhotoUtils.setContentViewFullscreen(this, workspace, true);
        workspace.setOverlayMessage(getString(R.string.is_enhancement_loading), true);
        executor.execute(new EnhancementTask(this, 2));
    }

    // Steps the document history and, when it changed, refreshes the workspace, saves and re-renders.
    public static void autoSave(ImageStudioEnhancementActivity activity, boolean redo) {
        ImageStudioProject project = activity.project;
        // Ignored before the project exists or while the overlay is visible, so history does not
        // move during loading or other overlay work.
        if (project == null || activity.workspace.overlayVisible) return;
        StudioProject document = project.document;
        long now = System.currentTimeMillis();
        // A false result means there was nothing to undo or redo, so nothing is refreshed, saved
        // or rendered.
        boolean mutated = redo ? document.redo() : document.undo();
        if (!mutated) return;
        document.setUpdatedAt(ImageStudioProject.formatEnhancementTime(now));
        // The chain is read back from the document after the step, so the view, the saved JSON and
        // the render all use the restored state.
        EnhancementChain next = activity.project.readEnhancements();
        activity.workspace.setState(next, activity.project.document.canUndo(), activity.project.document.canRedo());
        String json = activity.project.document.toJson();
        activity.renderExecutor.execute(new TaskDispatcher(19, activity, json));
        activity.queueRender(next);
    }

    /**
     * Applies a chain edited in the view. When updateEnhancements returns false, nothing is
     * refreshed or queued for saving; the given chain is only rendered as a preview. When it
     * returns true, the stored chain is read back, the view and undo/redo state are refreshed, the
     * JSON is queued and the stored chain is rendered. A RuntimeException from any of these steps
     * shows a hint instead of propagating.
     */
    public final void commitEnhancements(EnhancementChain enhancements) {
        if (project == null || workspace.overlayVisible) return;
        try {
            if (!project.updateEnhancements(enhancements, System.currentTimeMillis())) {
                queueRender(enhancements);
                return;
            }
            EnhancementChain next = project.readEnhancements();
            workspace.setState(next, project.document.canUndo(), project.document.canRedo());
            String json = project.document.toJson();
            renderExecutor.execute(new TaskDispatcher(19, this, json));
            queueRender(next);
        } catch (RuntimeException error) {
            workspace.showHint(getString(R.string.is_enhancement_hint));
        }
    }

    /**
     * Shrinks the bitmap so its longer side is at most 640 pixels, with each side at least 24,
     * reads the pixels and passes them to corner detection. For example, 4000 by 3000 gives scale
     * 0.16 and a 640 by 480 copy. Returns null for a null or recycled bitmap.
     */
    public static EditorEventAdapter toEditorInput(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        Bitmap small = bitmap;
        try {
            int max = Math.max(sourceWidth, sourceHeight);
            if (max > 640) {
                double scale = 640.0 / max;
                small = Bitmap.createScaledBitmap(bitmap,
                        Math.max(24, (int) Math.round(sourceWidth * scale)),
                        Math.max(24, (int) Math.round(sourceHeight * scale)), true);
            }
            // One int per pixel, read row by row with a stride equal to the width.
            int[] pixels = new int[small.getWidth() * small.getHeight()];
            small.getPixels(pixels, 0, small.getWidth(), 0, 0, small.getWidth(),
                    small.getHeight());
            return ImageOps.detectDocumentCorners(
                    small.getWidth(), small.getHeight(), pixels);
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap is left intact.
            if (small != bitmap) small.recycle();
        }
    }

    public final void queueRender(EnhancementChain enhancements) {
        // Ignored after onDestroy, before the source bitmap exists, or for a null chain. The
        // pre-increment numbers the first request 1.
        if (closed || sourceBitmap == null || enhancements == null) return;
        if (workspace.overlayVisible) return;
        // Set before startRender, so a render task that is already running can still pick up this
        // state.
        pendingState.set(new IndexedRef(++stateCounter, enhancements));
        startRender();
    }

    public final void startRender() {
        // Only the caller that flips the flag from false to true submits a task; other callers
        // return and leave their state in pendingState.
        if (!rendering.compareAndSet(false, true)) return;
        executor.execute(new EnhancementTask(this, 0));
    }

    public final String extraOrEmpty(String name) {
        String value = getIntent().getStringExtra(name);
        return value != null ? value : "";
    }

    @Override
    public final void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT < 34) overridePendingTransition(R.anim.is_stage_back_in, R.anim.is_editor_close_out);
    }

    @Override
    public final void onBackPressed() {
        if (workspace != null && workspace.overlayVisible) {
            cancelled.set(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Makes queueRender ignore any request that arrives during or after teardown.
        closed = true;
        cancelled.set(true);
        // Drops any state that has not yet been rendered.
        pendingState.set(null);
        // shutdownNow interrupts a running load or render and discards queued ones, while the
        // plain shutdown lets queued JSON tasks finish.
        executor.shutdownNow();
        renderExecutor.shutdown();
        if (workspace != null) workspace.clearBitmaps();
        sourceBitmap = null;
        super.onDestroy();
    }
}
