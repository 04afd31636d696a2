/*
 * Checks whether a cutout request is still current before passing it on to a decode step. When the
 * host is inactive, the task does nothing. When the request id differs from the host's request
 * counter, or the host is suspended, it posts a "cutoutDisplayReady" event for the display id and
 * does not decode. Otherwise it builds a CutoutDisplayTask from the crop rectangle, output size,
 * mask name and the host's current source id, and runs it on the host's decode executor.
 */
package app.editor;

public final class CutoutReadyTask implements Runnable {
    public final int cropHeight;
    public final int cropLeft;
    public final int cropTop;
    public final int cropWidth;
    public final int displayId;
    public final int expectedId;
    public final int outputHeight;
    public final int outputWidth;
    public final WebPatchBridge owner;
    public final String maskName;

    public CutoutReadyTask(WebPatchBridge bridge, int expectedId, int displayId, int x, int y, int width, int height,
                           int outputWidth, int outputHeight, String maskPng) {
        this.owner = bridge;
        this.expectedId = expectedId;
        this.displayId = displayId;
        this.cropLeft = x;
        this.cropTop = y;
        this.cropWidth = width;
        this.cropHeight = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.maskName = maskPng;
    }

    public final void run() {
        if (!owner.host.active) {
            return;
        }

        // A newer request has replaced this one when the ids differ, for example expectedId 3
        // against a counter of 4. The ready event is still posted for displayId, only without any
        // decoding.
        if (expectedId != owner.host.requestCounter || owner.host.suspended) {
            owner.host.postJsEvent("cutoutDisplayReady", displayId);
            return;
        }

        // The source id is read when the task runs, not when it is built, so the decode uses the
        // source the host holds at that moment.
        String sourcePath = owner.host.currentSourceId;

        CutoutDisplayTask step = new CutoutDisplayTask(owner, expectedId,
                cropLeft, cropTop, cropWidth, cropHeight, outputWidth, outputHeight, maskName, sourcePath, displayId
        );
        owner.host.decodeExecutor.execute(step);
    }
}
