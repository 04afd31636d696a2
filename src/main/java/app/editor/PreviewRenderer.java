/*
 * Renders privacy-region previews on a worker thread. The constructor splits the regions into
 * layers below and above the selected region. run() draws the lower layers onto the source once,
 * then loops: it waits on this object's monitor for a pendingRequest, draws the selected region's
 * effect, adds the upper layers, optionally passes the frame to the callback to compose, and posts
 * the result to the main handler. When it ends, it recycles every bitmap it holds, including
 * source, and releases the callback.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import app.camera.PreviewUpdateTask2;
import app.camera.ViewTaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreviewRenderer implements Runnable {
    public final PreviewRenderer2 host;
    public final Bitmap source;
    public final String selectedId;
    public final ArrayList layersBelow;
    public final ArrayList layersAbove;
    public final PrivacyScene callback;
    public final PrivacyMask effect;
    public final AtomicBoolean cancelled;
    public PrivacyMask pendingRequest;
    public PrivacyMask currentRequest;
    public long timestamp;
    public boolean stopped;
    public int slowFrameCount;

    public PreviewRenderer(PreviewRenderer2 host, Bitmap source, List regions, String selectedId,
                           PrivacyScene callback, PrivacyMask effect) {
        this.host = host;
        layersBelow = new ArrayList();
        layersAbove = new ArrayList();
        cancelled = new AtomicBoolean();
        this.source = source;
        this.callback = callback;
        this.effect = effect;
        this.selectedId = selectedId;
        boolean foundSelected = false;
        // Regions before the selected id go below and regions after it go above; if the id is
        // absent, every region goes below, and every region with the selected id is left out.
        for (Region2 region : (List<Region2>) regions) {
            if (region.regionId.equals(selectedId)) {
                foundSelected = true;
                continue;
            }
            (foundSelected ? this.layersAbove : this.layersBelow).add(region);
        }
    }
    @Override
    public final void run() {
        Bitmap baseOutput = null;
        BitmapRegion effectLayer = null;
        Bitmap canvas = null;
        try {
            if (cancelled.get()) {
                return;
            }
            // The lower layers are rendered once and reused for every request.
            baseOutput = PrivacyRenderer.renderRegions(source, layersBelow, cancelled);
            if (effect != null) {
                effectLayer = PrivacyRenderer.applyEffect(baseOutput, effect);
            }
            while (!cancelled.get()) {
                PrivacyMask req;
                long stamp;
                boolean closing;
                synchronized (this) {
                    // wait() has no timeout, so code that sets pendingRequest, stopped or
                    // cancelled has to notify this monitor.
                    while (pendingRequest == null && !stopped && !cancelled.get()) {
                        this.wait();
                    }
                    // Being stopped with no pending request ends the loop; a request that arrives
                    // with stopped set is still rendered, with closing set.
                    if (cancelled.get() || pendingRequest == null) {
                        break;
                    }
                    req = pendingRequest;
                    pendingRequest = null;
                    // The request, timestamp and stopped flag are read under one lock so that they
                    // match each other.
                    stamp = timestamp;
                    closing = stopped;
                }
                long frameStart = SystemClock.uptimeMillis();
                // After repeated slow frames, shrink the working bitmap and drop the cached layer.
                if (slowFrameCount >= 3 && host.maxPreviewSize > 640) {
                    // Once maxPreviewSize is 640, the guard fails, so the downscale runs at most
                    // once.
                    host.maxPreviewSize = 640;
                    // The factor is capped at 1, so the bitmap is never enlarged; a 1920×1080 base
                    // gives 640/1920, which makes it 640×360.
                    double factor = Math.min(1.0, 640.0 / (double) Math.max(baseOutput.getWidth(), baseOutput.getHeight()));
                    int w = Math.max(1, (int) Math.round((double) baseOutput.getWidth() * factor));
                    int h = Math.max(1, (int) Math.round((double) baseOutput.getHeight() * factor));
                    Bitmap scaled = Bitmap.createScaledBitmap(baseOutput, w, h, true);
                    // createScaledBitmap can return the same bitmap, which must not be recycled.
                    if (scaled != baseOutput) {
                        baseOutput.recycle();
                        baseOutput = scaled;
                    }
                    if (effectLayer != null) {
                        effectLayer.bitmap.recycle();
                    }
                    effectLayer = null;
                }
                // The effect layer is built once and reused for later requests.
                if (effectLayer == null) {
                    // Without a fixed effect, the layer is built from the first request's mask.
                    effectLayer = PrivacyRenderer.applyEffect(baseOutput, req);
                }
                Bitmap bitmap;
                if (callback != null) {
                    // The reused canvas is reallocated whenever the base size changes, as happens
                    // after a downscale.
                    if (canvas == null || canvas.getWidth() != baseOutput.getWidth() || canvas.getHeight() != baseOutput.getHeight()) {
                        if (canvas != null) {
                            canvas.recycle();
                        }
                        canvas = Bitmap.createBitmap(baseOutput.getWidth(), baseOutput.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    bitmap = canvas;
                    Canvas drawTarget = new Canvas(bitmap);
                    // Clearing first keeps transparent areas from showing the previous frame.
                    drawTarget.drawColor(0, PorterDuff.Mode.CLEAR);
                    drawTarget.drawBitmap(baseOutput, 0f, 0f, null);
                } else {
                    // Without a callback, each frame is a fresh mutable copy, because the posted
                    // bitmap leaves this thread.
                    bitmap = baseOutput.copy(Bitmap.Config.ARGB_8888, true);
                }
                Bitmap outputFrame = bitmap;
                Bitmap finalFrame = null;
                try {
                    PrivacyRenderer.drawRegion(new Canvas(outputFrame), effectLayer, new RectF(0f, 0f, outputFrame.getWidth(), outputFrame.getHeight()), req);
                    finalFrame = layersAbove.isEmpty() ? outputFrame : PrivacyRenderer.renderRegions(outputFrame, layersAbove, cancelled);
                    if (callback != null) {
                        Bitmap composed = callback.compose(host.maxPreviewSize, finalFrame);
                        // Only an intermediate from the upper layers is recycled here; outputFrame
                        // is handled in the finally block.
                        if (finalFrame != outputFrame) {
                            finalFrame.recycle();
                        }
                        finalFrame = composed;
                    }
                    Bitmap recyclingFrame = finalFrame;
                    // The posted frame belongs to the main thread and is not recycled here.
                    finalFrame = null;
                    long renderMs = SystemClock.uptimeMillis() - frameStart;
                    // A frame over 33 ms counts as slow, and any faster frame resets the count, so
                    // three slow frames in a row trigger the downscale.
                    if (renderMs > 33) {
                        ++slowFrameCount;
                    } else {
                        slowFrameCount = 0;
                    }
                    host.mainHandler.post(new PreviewUpdateTask2(this, recyclingFrame, stamp, req, closing, renderMs));
                    // Nulling this stops the finally block from recycling the frame that was just
                    // posted.
                    if (recyclingFrame == outputFrame) {
                        outputFrame = null;
                    }
                } finally {
                    // The reused canvas is never recycled per frame, only when run ends.
                    if (outputFrame != null && outputFrame != canvas && !outputFrame.isRecycled()) {
                        outputFrame.recycle();
                    }
                    // finalFrame is still set here only if an exception came before it was handed
                    // off.
                    if (finalFrame != null && finalFrame != canvas && !finalFrame.isRecycled()) {
                        finalFrame.recycle();
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are reported only when the renderer was not cancelled.
            if (!cancelled.get()) {
                Log.e("ImageStudioPrivacy", "Selection preview failed", ex);
                host.mainHandler.post(new ViewTaskRunnable(15, this));
            }
        } catch (OutOfMemoryError err) {
            if (!cancelled.get()) {
                Log.e("ImageStudioPrivacy", "Selection preview failed", err);
                host.mainHandler.post(new ViewTaskRunnable(15, this));
            }
        } finally {
            if (canvas != null) {
                canvas.recycle();
            }
            if (effectLayer != null && !effectLayer.bitmap.isRecycled()) {
                effectLayer.bitmap.recycle();
            }
            if (baseOutput != null && !baseOutput.isRecycled()) {
                baseOutput.recycle();
            }
            // source is recycled here, so passing it to this renderer gives up ownership of it.
            if (!source.isRecycled()) {
                source.recycle();
            }
            if (callback != null) {
                callback.release();
            }
        }
    }
}
