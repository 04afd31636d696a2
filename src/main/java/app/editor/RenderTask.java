package app.editor;

import android.graphics.Bitmap;
import android.os.SystemClock;
import app.camera.ViewTaskRunnable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders the brush stroke that MaskPainter is drawing on the privacy mask preview, on the
 * session's single render thread. The painter hands it points (pendingPoints, hasWork) and the
 * stroke settings under the task's lock; each batch of points gives a preview
 * (BitmapUpdateTask, base unchanged), and once finishing is set the whole stroke is posted as the
 * new base with its operation. A cancelled task posts nothing more.
 */
public final class RenderTask implements Runnable {
    public final ImageSessionState session;
    /** The task's own scaled ARGB_8888 copy of the source image. */
    public final Bitmap bitmap;
    public final List regions;
    /** One acquisition of the scene, released when the task ends or is dropped from the queue. */
    public final PrivacyScene scene;
    public final String shapeType;
    public final ArrayList<ClampedPair> pendingPoints = new ArrayList<>();
    public boolean hasWork;
    public boolean finishing;
    public boolean cancelled;
    public String toolKey;
    public String strokeType;
    public String brushName;
    public long brushIndex;
    public long seed;
    public double brushSize;

    public RenderTask(ImageSessionState session, Bitmap bitmap, List regions, PrivacyScene scene, String shapeType) {
        this.session = session;
        this.bitmap = bitmap;
        this.regions = regions;
        this.scene = scene;
        this.shapeType = shapeType;
    }

    @Override
    public void run() {
        AtomicBoolean stop = new AtomicBoolean();
        ArrayList<ClampedPair> stroke = new ArrayList<>();
        try {
            // The regions already on the project are drawn first; the stroke goes over them.
            Bitmap base = regions == null || regions.isEmpty() ? bitmap
                    : PrivacyRenderer.renderRegions(bitmap, (List<Region2>) regions, stop);
            int width = base.getWidth();
            int height = base.getHeight();
            int[] basePixels = new int[width * height];
            base.getPixels(basePixels, 0, width, 0, 0, width, height);
            if (base != bitmap) {
                base.recycle();
            }
            while (true) {
                boolean done;
                String tool;
                String mode;
                String effect;
                long color;
                long strokeSeed;
                double diameter;
                synchronized (this) {
                    while (!cancelled && !hasWork && !finishing) {
                        wait();
                    }
                    if (cancelled) {
                        return;
                    }
                    stroke.addAll(pendingPoints);
                    pendingPoints.clear();
                    hasWork = false;
                    done = finishing;
                    tool = toolKey;
                    mode = strokeType;
                    effect = brushName;
                    color = brushIndex;
                    strokeSeed = seed;
                    diameter = brushSize;
                }
                if (stroke.isEmpty() || tool == null) {
                    if (done) {
                        return;
                    }
                    continue;
                }
                BrushStroke operation = new BrushStroke(tool, mode, effect, color, strokeSeed,
                        Math.max(1e-06, Math.min(128.0, diameter)), stroke);
                int[] layer = basePixels.clone();
                operation.render(width, height, basePixels, layer);
                Bitmap result = Bitmap.createBitmap(layer, width, height, Bitmap.Config.ARGB_8888)
                        .copy(Bitmap.Config.ARGB_8888, true);
                session.mainHandler.post(new BitmapUpdateTask(this, result, done, SystemClock.uptimeMillis(),
                        operation, done));
                if (done) {
                    return;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError failure) {
            // The painter drops the preview and tells the user (ViewTaskRunnable kind 9).
            session.mainHandler.post(new ViewTaskRunnable(9, this));
        } finally {
            stop.set(true);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            scene.release();
        }
    }
}
