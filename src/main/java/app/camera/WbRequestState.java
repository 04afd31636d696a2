package app.camera;

/**
 * One white-balance request as the preview submitted it: the camera model (workflow camera), the
 * requested white balance and its policy mode, then the AWB mode written into the capture request
 * and, once a result arrived, the mode the result reported. Each change makes a new state under
 * the same generation.
 */
public final class WbRequestState {
    public final long generation;
    public final String workflowCamera;
    public final String requested;
    public final Integer policyMode;
    public final Integer captureRequestMode;
    public final Integer resultMode;

    public WbRequestState(long generation, String workflowCamera, String requested, Integer policyMode,
                          Integer captureRequestMode, Integer resultMode) {
        this.generation = generation;
        this.workflowCamera = workflowCamera;
        this.requested = requested;
        this.policyMode = policyMode;
        this.captureRequestMode = captureRequestMode;
        this.resultMode = resultMode;
    }
}
