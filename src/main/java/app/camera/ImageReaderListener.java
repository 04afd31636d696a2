/*
 * Each callback acquires the next image. Holding the owner's lock and, inside it, the pairer's
 * lock, it files the image into the slot group for its timestamp. When capture is off or no pairer
 * exists, the image is closed at once so the reader gets its buffer back. A finished group is
 * delivered to the owner only after both locks are released.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import app.input.ActionRouter;

/**
 * Feeds images acquired from a reader into the owner's frame pairer; the mode
 * selects which slot of the pair the image fills. A completed pair is handed
 * to the owner.
 */
public final class ImageReaderListener implements ImageReader.OnImageAvailableListener {
    /**
     * Mode 0 fills the left slot; any other value fills the middle slot.
     */
    public final int mode;
    public final Depth16Capture owner;

    public ImageReaderListener(Depth16Capture owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        switch (mode) {
            case 0: {
                final Depth16Capture depth16Capture = this.owner;
                Image acquireNextImage = null;
                // acquireNextImage can throw IllegalStateException, for example when the reader
                // already has its maximum number of images acquired. That case and a null result
                // both end the callback without doing anything.
                try {
                    acquireNextImage = reader.acquireNextImage();
                } catch (IllegalStateException ex) {}
                if (acquireNextImage == null) break;
                ResourceGroup pair;
                synchronized (depth16Capture) {
                    // An image that arrives while capture is off or there is no pairer is closed
                    // here, since no slot will hold it.
                    if (!depth16Capture.capturing || depth16Capture.pendingFrames == null) {
                        acquireNextImage.close();
                        return;
                    }
                    final FramePairer pendingFrames = depth16Capture.pendingFrames;
                    final long timestamp = acquireNextImage.getTimestamp();
                    final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    final ActionRouter router = new ActionRouter(11);
                    synchronized (pendingFrames) {
                        // pairFor picks the slot group for this sensor timestamp and is also given
                        // the current elapsed-realtime clock.
                        final SpanRefs pairFor = pendingFrames.pairFor(timestamp, elapsedRealtimeNanos);
                        // An image already in the left slot is released before it is replaced, so
                        // a second arrival for the same group does not leave the earlier image
                        // open.
                        if (pairFor.left != null) {
                            pairFor.left.releaseImage();
                        }
                        pairFor.left = new PromptState(acquireNextImage, router);
                        // A null result from takePair means there is nothing to deliver yet.
                        pair = pendingFrames.takePair(pairFor);
                    }
                }
                if (pair != null) {
                    // The group is delivered outside both locks, tagged with the owner's current
                    // sequence value.
                    depth16Capture.onDepthFrame(depth16Capture.sequence, pair);
                    break;
                }
                break;
            }
            // Follows the same flow as mode 0, but the image goes into the middle slot.
            default: {
                final Depth16Capture depth16Capture2 = this.owner;
                Image acquireNextImage2 = null;
                try {
                    acquireNextImage2 = reader.acquireNextImage();
                } catch (IllegalStateException ex2) {}
                if (acquireNextImage2 == null) break;
                ResourceGroup pair2;
                synchronized (depth16Capture2) {
                    if (!depth16Capture2.capturing || depth16Capture2.pendingFrames == null) {
                        acquireNextImage2.close();
                        return;
                    }
                    final FramePairer pendingFrames2 = depth16Capture2.pendingFrames;
                    final long timestamp2 = acquireNextImage2.getTimestamp();
                    final long elapsedRealtimeNanos2 = SystemClock.elapsedRealtimeNanos();
                    final ActionRouter router2 = new ActionRouter(11);
                    synchronized (pendingFrames2) {
                        final SpanRefs pairFor2 = pendingFrames2.pairFor(timestamp2, elapsedRealtimeNanos2);
                        if (pairFor2.middle != null) {
                            pairFor2.middle.releaseImage();
                        }
                        pairFor2.middle = new PromptState(acquireNextImage2, router2);
                        pair2 = pendingFrames2.takePair(pairFor2);
                    }
                }
                if (pair2 != null) {
                    depth16Capture2.onDepthFrame(depth16Capture2.sequence, pair2);
                    break;
                }
                break;
            }
        }
    }
}
