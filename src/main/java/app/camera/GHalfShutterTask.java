/*
 * Runs the post-capture work for one G-HALF shot as a Runnable. It checks that the capture is
 * still current and validates the shutter JPEG, then renders it through a PhotoPipeline from
 * either the developed raw frame or the JPEG raster. The result is verified and stored, after
 * which a collage is composed and a PhotoSaveTask is posted to the UI thread. Failures are logged,
 * pending store data is discarded and a MainActivityTask with code 1 is posted.
 */
package app.camera;

import android.util.Log;

import app.catalog.CameraCatalog;
import com.mm.camera.MainActivity;
import app.migration.ResultSink;

import java.io.IOException;

/**
 * All inputs are fixed at construction and run() only reads them, so one instance describes one
 * shot.
 */
public final class GHalfShutterTask implements Runnable {
    public final MainActivity activity;
    public final DevelopedRawFrame captureRequest;
    public final LocationRequest session;
    public final byte[] jpegBytes;
    public final CaptureMetadata shotRequest;
    public final CameraCatalog processingCallback;
    public final ResultSink resultSink;
    public final long startTime;
    public final long requestTime;

    public GHalfShutterTask(
            MainActivity activity,
            DevelopedRawFrame captureRequest,
            LocationRequest session,
            byte[] jpegBytes,
            CaptureMetadata shotRequest,
            CameraCatalog processingCallback,
            ResultSink resultSink,
            long startTime,
            long requestTime
    ) {
        this.activity = activity;
        this.captureRequest = captureRequest;
        this.session = session;
        this.jpegBytes = jpegBytes;
        this.shotRequest = shotRequest;
        this.processingCallback = processingCallback;
        this.resultSink = resultSink;
        this.startTime = startTime;
        this.requestTime = requestTime;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        DevelopedRawFrame captureRequest = this.captureRequest;
        LocationRequest session = this.session;
        byte[] jpegBytes = this.jpegBytes;
        CaptureMetadata shotRequest = this.shotRequest;
        CameraCatalog processingCallback = this.processingCallback;
        ResultSink resultSink = this.resultSink;
        long startTime = this.startTime;
        long requestTime = this.requestTime;
        // This return sits outside the try whose finally does the same cleanup, so a stale capture
        // must be released and its session finished here explicitly.
        if (!activity.isCaptureCurrent(captureRequest)) {
            activity.releaseCapture(captureRequest);
            activity.finishCapture(session);
            return;
        }
        try {
            try {
                // A failed JPEG check becomes an IOException, so it takes the same logging and
                // discard path as any render failure.
                if (!HalfCollageComposer.isJpeg(jpegBytes)) {
                    throw new IOException("G-HALF shutter JPEG is incomplete");
                }
                PhotoPipeline photoPipeline = new PhotoPipeline(activity, false);
                FilmFilterSettings filmSettings = session.pipeline.withCaptureRuntime(shotRequest.photoSizeList);
                // The source JPEG is rendered even when a raw frame exists, because it is also
                // placed in the DeliveryPacket below.
                byte[] sourceJpeg = activity.renderJpeg(
                        jpegBytes,
                        session.verbose,
                        null,
                        session.minDistance
                );
                byte[] renderedJpeg;
                // A non-null raw frame is rendered from its reader; with null, rendering falls
                // back to the source JPEG raster plus the catalog callback.
                if (captureRequest != null) {
                    renderedJpeg = photoPipeline.renderReferencePhoto(
                            captureRequest.openReader(),
                            session.callbacks.id,
                            session.timeoutMs,
                            session.minDistance,
                            session.policy.timestampFormatIndex(),
                            session.attempts,
                            CameraPhotoUtils.getHighlightDiffusion(session.clientInfo),
                            (LensAccessory) session.callbackSink.editor,
                            filmSettings,
                            100
                    );
                } else {
                    renderedJpeg = photoPipeline.renderRasterFallback(
                            sourceJpeg,
                            processingCallback,
                            session.callbacks.id,
                            session.timeoutMs,
                            session.minDistance,
                            session.policy.timestampFormatIndex(),
                            session.attempts,
                            CameraPhotoUtils.getHighlightDiffusion(session.clientInfo),
                            (LensAccessory) session.callbackSink.editor,
                            filmSettings,
                            100
                    );
                }
                // The report left by the render just performed is needed for both verification and
                // storage, so a null report aborts with an IOException.
                RenderReport report = photoPipeline.lastResult;
                if (report == null) throw new IOException("G-HALF Profile renderer report is unavailable");
                CameraSessionBase.verifyPostProfileJpeg(renderedJpeg, report);
                CaptureExposure exposure = shotRequest.photoSizeList;
                ByteBundle saveResult = activity.photoStore.store(
                        resultSink,
                        renderedJpeg,
                        report,
                        exposure.iso,
                        exposure.evValue,
                        exposure.flashFired
                );
                // When enabled is set on the store result, the collage and save steps are skipped
                // and only a MainActivityTask with code 0 is posted; the finally block still
                // releases the capture.
                if (saveResult.enabled) {
                    activity.runOnUiThread(new MainActivityTask(activity, startTime, 0));
                    return;
                }
                ExposureDelay exposureDelay = GpuPhotoRenderer.retireCoordinator();
                // The collage is built from the two stored parts and the border of the result's
                // kind, and its secondary value is cast to ComposeInfo for the packet.
                PromptState collageResult = new HalfCollageComposer(activity).compose(
                        saveResult.first,
                        saveResult.second,
                        saveResult.kind.border
                );
                DeliveryPacket packet = new DeliveryPacket(
                        sourceJpeg,
                        (ComposeInfo) collageResult.secondary,
                        saveResult.start,
                        saveResult.end,
                        exposureDelay,
                        startTime
                );
                session.getProvider();
                activity.runOnUiThread(
                        new PhotoSaveTask(
                                activity,
                                startTime,
                                session,
                                packet,
                                collageResult,
                                shotRequest,
                                requestTime
                        )
                );
            } catch (Exception e) {
                // Any Exception from validation, rendering, verification, storing or composing
                // lands here. The pending store entry is discarded and the UI receives code 1.
                // Errors are not caught, but they still pass through the finally.
                Log.e("MMPhotoPipeline", "G-HALF processing failed", e);
                activity.photoStore.discardPending();
                activity.runOnUiThread(new MainActivityTask(activity, startTime, 1));
            }
        } finally {
            // This runs after success, skip and failure alike, so every run that passes the stale
            // check releases the capture and session exactly once.
            activity.releaseCapture(captureRequest);
            activity.finishCapture(session);
        }
    }
}
