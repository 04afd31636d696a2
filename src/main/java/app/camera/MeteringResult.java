package app.camera;

/**
 * How a capture's exposure was decided (recorded by CaptureProfile.buildCaptureSettings): the
 * camera's default EV and the user's compensation, their sum, the platform calibration and the
 * hardware target it asked for, and the compensation index actually submitted to Camera2 (null
 * when no hardware target was submitted), with the reason when the policy had to resolve it.
 */
public final class MeteringResult {
    public final double cameraDefaultEv;
    public final double userCompensationEv;
    public final double combinedEv;
    public final double requestedCalibrationEv;
    public final double requestedTargetEv;
    public final Integer requestedTargetIndex;
    public final Integer submittedTargetIndex;
    public final Double submittedTargetEv;
    public final String resolutionReason;

    public MeteringResult(double cameraDefaultEv, double userCompensationEv, double combinedEv,
                          double requestedCalibrationEv, double requestedTargetEv, Integer requestedTargetIndex,
                          Integer submittedTargetIndex, Double submittedTargetEv, String resolutionReason) {
        this.cameraDefaultEv = cameraDefaultEv;
        this.userCompensationEv = userCompensationEv;
        this.combinedEv = combinedEv;
        this.requestedCalibrationEv = requestedCalibrationEv;
        this.requestedTargetEv = requestedTargetEv;
        this.requestedTargetIndex = requestedTargetIndex;
        this.submittedTargetIndex = submittedTargetIndex;
        this.submittedTargetEv = submittedTargetEv;
        this.resolutionReason = resolutionReason;
    }

    /** True when a compensation index was submitted to the camera, so the result can confirm it. */
    public boolean appliesHardwareTarget() {
        return submittedTargetIndex != null;
    }
}
