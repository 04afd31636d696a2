/*
 * Finishes a photo capture for MainActivity by releasing one pending capture. It then either
 * abandons a stale request, or stores the capture's location request and delivery packet and
 * passes the primary bytes to onPhotoCaptured.
 */
package app.camera;

import com.mm.camera.MainActivity;

public final class PhotoSaveTask implements Runnable {

    public final MainActivity host;
    public final long requestId;
    public final LocationRequest filterSet;
    public final DeliveryPacket layerSet;
    public final PromptState payload;
    public final CaptureMetadata extra;
    public final long timestamp;

    public PhotoSaveTask(MainActivity host, long requestId, LocationRequest filterSet, DeliveryPacket layerSet, PromptState payload, CaptureMetadata extra, long timestamp) {
        this.host = host;
        this.requestId = requestId;
        this.filterSet = filterSet;
        this.layerSet = layerSet;
        this.payload = payload;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // The count is decremented before the staleness check, so stale tasks release their slot
        // too, and it never drops below zero.
        host.pendingCaptureCount = Math.max(0, host.pendingCaptureCount - 1);
        if (requestId != host.captureRequestId || host.isFinishing() || host.isDestroyed()) {
            host.finishStaleCapture();
            host.updateCaptureControls();
            return;
        }

        host.lastLocationRequest = filterSet;
        host.lastDeliveryPacket = layerSet;
        // A tracking filter set gets a fallback negative result; otherwise the result is marked
        // unapplied.
        host.onPhotoCaptured((byte[]) payload.primary, extra, filterSet.tracking ? NegativeResult.fromFallback("ghalf_composite_requires_raster_negative") : NegativeResult.unapplied(), null, null, timestamp);
    }
}
