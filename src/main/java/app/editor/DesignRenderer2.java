package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mm.camera.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The text and sticker design editor hosted in the Image Studio workspace (EditorSession2.create
 * for textDesign and stickersFrames). The project loads and each layer state renders on a
 * single-thread executor (DesignRenderTask); only the newest render request waits in pending.
 */
public final class DesignRenderer2 implements RenderResult {
    public final Activity context;
    public final StudioHistoryEntry entry;
    public final String quickAction;
    public final StudioCallbacks callbacks;
    public final ProjectStore projectFactory;
    public final EditorView workspaceView;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Loaded source bitmaps by asset name, for the renders. */
    public final LinkedHashMap bitmapCache = new LinkedHashMap();
    /** The newest render request that has not started yet. */
    public final AtomicReference pending = new AtomicReference();
    /** Set while a render drain is queued or running. */
    public final AtomicBoolean busy = new AtomicBoolean();
    public volatile RequestToken active;
    public ImageStudioProject project;
    public Bitmap sourceBitmap;
    /** The workspace preview handed in; the load task takes it over. */
    public Bitmap cachedBitmap;
    public List assets = Collections.emptyList();
    public String sourceName;
    /** The longer edge of the source bitmap. */
    public int sourceSize;
    public int generation;
    public int currentRequest;
    public volatile boolean released;

    public DesignRenderer2(Activity activity, StudioHistoryEntry entry, String target, Bitmap preview,
            StudioCallbacks callbacks) {
        this.context = activity;
        this.entry = entry;
        this.quickAction = entry.quickAction;
        this.cachedBitmap = preview;
        this.callbacks = callbacks;
        projectFactory = new ProjectStore(new File(activity.getFilesDir(),
                "MMCameraLibrary/Local/image-studio/Projects/Design"), 5);
        workspaceView = new EditorView(activity, quickAction, false);
        workspaceView.listener = new EditorEventAdapter(3, this);
        workspaceView.setBusy(activity.getString(R.string.is_design_loading), true);
        executor.execute(new DesignRenderTask(this, 0));
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Undo or redo; when the document changed, the panel, the callback and the preview follow. */
    public static void commitEdit(DesignRenderer2 renderer, boolean redo) {
        ImageStudioProject project = renderer.project;
        if (project == null || renderer.workspaceView.busy) {
            return;
        }
        StudioProject document = project.document;
        boolean changed = redo ? document.redo() : document.undo();
        if (!changed) {
            return;
        }
        document.setUpdatedAt(ImageStudioProject.formatIsoTimestamp(System.currentTimeMillis()));
        DesignLayers layers = project.readLayerState();
        renderer.workspaceView.updateDesign(layers, document.canUndo(), document.canRedo());
        if (renderer.callbacks != null) {
            renderer.callbacks.scheduleTask(document.toJson());
        }
        renderer.requestRender(layers);
    }

    @Override
    public View getView() {
        return workspaceView;
    }

    /** Replaces any waiting request with one for these layers and starts a drain if none runs. */
    public void requestRender(DesignLayers layers) {
        if (released) {
            return;
        }
        RequestToken request = new RequestToken(++generation, layers);
        currentRequest = generation;
        RequestToken replaced = (RequestToken) pending.getAndSet(request);
        if (replaced != null) {
            replaced.cancelled.set(true);
        }
        startNext();
    }

    /** Layer states from the panel are shown by rendering them. */
    public void showLayers(DesignLayers layers) {
        requestRender(layers);
    }

    public void startNext() {
        if (!released && busy.compareAndSet(false, true)) {
            executor.execute(new DesignRenderTask(this, 2));
        }
    }

    @Override
    public void cancel() {
        RequestToken waiting = (RequestToken) pending.getAndSet(null);
        if (waiting != null) {
            waiting.cancelled.set(true);
        }
        RequestToken running = active;
        if (running != null) {
            running.cancelled.set(true);
        }
    }

    /** Closing hands back to the workspace, as the other hosted editors do. */
    public void close() {
        if (!released && callbacks != null) {
            callbacks.refresh();
        }
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        cancel();
        workspaceView.release();
        // The bitmaps are released on the executor, after any render that is still running.
        executor.execute(new DesignRenderTask(this, 1));
        executor.shutdown();
    }
}
