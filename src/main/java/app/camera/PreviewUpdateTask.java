/*
 * Delivers one batch of per-frame results to a CameraSampleDialog on the thread that runs this
 * task. The update counts only if the dialog is active for requestId, has a sheet and is showing,
 * and if its ViewLock still holds this token uncancelled. Accepted data is either merged into the
 * dialog's pending lists while updates are deferred, or handed straight to publishBatch. A
 * rejected update just clears pendingFaces.
 */
package app.camera;

import java.util.ArrayList;

import app.sync.ViewLock;

public final class PreviewUpdateTask implements Runnable {
    public final CameraSampleDialog view;
    public final long requestId;
    public final ArrayList pendingFaces;
    public final boolean stickyFlag;
    public final ArrayList pendingTags;
    public final ArrayList pendingRects;
    public final ArrayList pendingSizes;
    public final int rotation;
    public final int quality;
    public final long timestamp;
    public final String label;
    public final SampleDiskCache result;

    public PreviewUpdateTask(CameraSampleDialog view, long requestId, ArrayList pendingFaces, boolean stickyFlag, ArrayList pendingTags, ArrayList pendingRects, ArrayList pendingSizes, int rotation, int quality, long timestamp, String label, SampleDiskCache result) {
        this.view = view;
        this.requestId = requestId;
        this.pendingFaces = pendingFaces;
        this.stickyFlag = stickyFlag;
        this.pendingTags = pendingTags;
        this.pendingRects = pendingRects;
        this.pendingSizes = pendingSizes;
        this.rotation = rotation;
        this.quality = quality;
        this.timestamp = timestamp;
        this.label = label;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CameraSampleDialog view = this.view;
        long requestId = this.requestId;
        ArrayList pendingFaces = this.pendingFaces;
        if (view.isActive(requestId) && view.sheet != null && view.isShowing()) {
            ViewLock lock = view.cancelState;
            boolean accepted;
            synchronized (lock) {
                // requestId 0 never matches. A sticky update cancels the token: once sticky
                // request 7 is accepted, later tasks for 7 are rejected.
                accepted = requestId != 0L && requestId == lock.token && !lock.cancelled;
                if (accepted && this.stickyFlag) {
                    lock.cancelled = true;
                }
            }
            if (accepted) {
                if (view.deferUpdates) {
                    // While updates are deferred, merge this frame's data into the pending batch.
                    long batchRequestId = view.batchRequestId;
                    // A batch from another nonzero request is discarded through resetState before
                    // this one starts accumulating.
                    if (batchRequestId != 0L && batchRequestId != requestId) {
                        view.resetState();
                    }
                    view.batchRequestId = requestId;
                    // Items are moved rather than shared: each source list is cleared after
                    // copying, so this task keeps no delivered data.
                    view.pendingBytes.addAll(pendingFaces);
                    pendingFaces.clear();
                    view.pendingPaths.addAll(this.pendingTags);
                    this.pendingTags.clear();
                    view.pendingLabels.addAll(this.pendingRects);
                    this.pendingRects.clear();
                    view.pendingMeta.addAll(this.pendingSizes);
                    this.pendingSizes.clear();
                    // Scalar fields take the latest task's values, with two exceptions: hasPending
                    // stays true once any merged update was sticky, and a null label leaves
                    // pendingKey unchanged.
                    view.batchCount = this.quality;
                    view.hasPending |= this.stickyFlag;
                    view.lastBatchTime = this.timestamp;
                    if (this.label != null) {
                        view.pendingKey = this.label;
                    }
                    view.pendingReport = this.result;
                    return;
                }
                view.publishBatch(requestId, this.timestamp, pendingFaces, this.pendingTags, this.pendingRects, this.pendingSizes, this.quality, this.stickyFlag, this.label, this.result);
                return;
            }
        }
        pendingFaces.clear();
    }
}
