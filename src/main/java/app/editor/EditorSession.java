package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import keyexchange.FrameSelection;

/**
 * The photo editor as a stage of the image studio. It loads the studio entry's photo and its
 * editor project on renderExecutor (PhotoEditorLoadTask 1), then renders the newest requested
 * edit there (PhotoEditorLoadTask 0) and hands the bitmaps to its PhotoEditorView on the main
 * thread.
 */
public final class EditorSession {
    public final Activity activity;
    public final StudioHistoryEntry config;
    public final ModelPackManifest assetCache;
    public final ProjectStore projectStore;
    public final PhotoEditorView view;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One thread, so the load and every render run in submission order. */
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /** Guards pendingRequest and rendering. */
    public final Object lock = new Object();
    /** A bitmap handed over from the composite screen; the load takes it and clears the field. */
    public Bitmap sourceBitmap;
    /** The loaded photo that every render starts from, and its rotation. */
    public Bitmap originalBitmap;
    public int orientation;
    /** The person analysis of the photo, handed to each render. */
    public ImageStudioWorkspace state = ImageStudioWorkspace.empty();
    /** Only the newest unstarted render request is kept. */
    public FrameSelection pendingRequest;
    public boolean rendering;
    /** The number of the newest render request; a failure shows only for that one. */
    public int frameType;
    public volatile boolean released;

    public EditorSession(Activity activity, StudioHistoryEntry config, Bitmap sourceBitmap) {
        this.activity = activity;
        this.config = config;
        this.sourceBitmap = sourceBitmap;
        this.assetCache = ModelPackManifest.load(activity);
        // The same store as the full-screen editor, so the studio's photo editor backend reads it.
        this.projectStore = new ProjectStore(new File(activity.getFilesDir(), "MMCameraLibrary/Local/editor/projects"), 1);
        this.view = new PhotoEditorView(activity, false);
        this.view.updateLoadingState(true);
        renderExecutor.execute(new PhotoEditorLoadTask(this, 1));
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Queues a render of session, replacing a request that has not started. requiresBorder also
     * renders the edit without its colour stages.
     */
    public final void requestRender(EditSession session, boolean requiresBorder) {
        if (released) {
            return;
        }
        synchronized (lock) {
            pendingRequest = new FrameSelection(++frameType, session, requiresBorder);
            if (rendering) {
                return;
            }
            rendering = true;
        }
        renderExecutor.execute(new PhotoEditorLoadTask(this, 0));
    }

    /**
     * Runs once: drops the pending render and, off the main thread, waits for the running work to
     * finish before the loaded photo is recycled.
     */
    public final void release() {
        if (released) {
            return;
        }
        released = true;
        synchronized (lock) {
            pendingRequest = null;
        }
        view.releaseAnimations();
        Bitmap original = originalBitmap;
        originalBitmap = null;
        new Thread(new ThumbnailTask(this, original, 0), "EditorSessionRelease").start();
    }
}
