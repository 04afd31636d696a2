/*
 * Validates Camera2 RAW calibration data and reduces it to a SHA-256 fingerprint. The constructor
 * checks each input in turn through Diagnostics and keeps the values it returns. It throws
 * IOException on the first failure, so no half-built profile escapes. The first illuminant set is
 * always required, while the second set of one illuminant and three matrices is all-or-nothing.
 * The fingerprint is computed last from the validated values, so it changes whenever any stored
 * matrix, the capture transform or either illuminant changes.
 */
package app.camera;

import q2.Diagnostics;
import java.io.IOException;

/** Validated Camera2 RAW calibration matrices and their fingerprint. */
public final class RawCalibrationProfile {
  public final double[] neutralColorPoint;
  public final int referenceIlluminant1;
  public final double[] calibrationTransform1;
  public final double[] colorTransform1;
  public final double[] forwardMatrix1;
  /**
   * Null when the profile has only one illuminant set.
   */
  public final Integer referenceIlluminant2;
  public final double[] calibrationTransform2;
  public final double[] colorTransform2;
  public final double[] forwardMatrix2;
  public final String fingerprint;

  public RawCalibrationProfile(
      double[] captureColorTransform, double[] neutralColorPoint,
      int referenceIlluminant1, double[] calibrationTransform1,
      double[] colorTransform1, double[] forwardMatrix1,
      Integer referenceIlluminant2, double[] calibrationTransform2,
      double[] colorTransform2, double[] forwardMatrix2) throws IOException {
    // The capture transform only feeds the fingerprint.
    double[] validatedCapture =
        Diagnostics.validateMatrix(captureColorTransform, "capture color transform", true);
    this.neutralColorPoint =
        Diagnostics.copyChecked(neutralColorPoint, 3, "sensor neutral color point", true);
    // Zero or negative counts as missing, so only positive illuminant codes pass.
    if (referenceIlluminant1 <= 0) {
      throw new IOException("Camera2 RAW reference illuminant 1 is missing");
    }
    this.referenceIlluminant1 = referenceIlluminant1;
    this.calibrationTransform1 =
        Diagnostics.validateMatrix(calibrationTransform1, "calibration transform 1", true);
    this.colorTransform1 = Diagnostics.validateMatrix(colorTransform1, "color transform 1", true);
    this.forwardMatrix1 = Diagnostics.validateMatrix(forwardMatrix1, "forward matrix 1", true);
    // Any single second-set value being present makes the whole second set mandatory.
    boolean requireSecond = referenceIlluminant2 != null || calibrationTransform2 != null
        || colorTransform2 != null || forwardMatrix2 != null;
    // For example, illuminant 2 of 21 with forwardMatrix2 null throws here, while all four null
    // passes with requireSecond false.
    if (requireSecond && (referenceIlluminant2 == null || referenceIlluminant2 <= 0
        || calibrationTransform2 == null || colorTransform2 == null
        || forwardMatrix2 == null)) {
      throw new IOException("Camera2 RAW second calibration illuminant is incomplete");
    }
    this.referenceIlluminant2 = referenceIlluminant2;
    this.calibrationTransform2 =
        Diagnostics.validateMatrix(calibrationTransform2, "calibration transform 2", requireSecond);
    this.colorTransform2 =
        Diagnostics.validateMatrix(colorTransform2, "color transform 2", requireSecond);
    this.forwardMatrix2 =
        Diagnostics.validateMatrix(forwardMatrix2, "forward matrix 2", requireSecond);
    // Fields are joined with newlines after a fixed version tag, and absent second-set values are
    // written as none, so the illuminant 2 line of a one-illuminant profile never matches that of
    // a two-illuminant profile.
    fingerprint = Diagnostics.sha256Hex(
        "recipe132-camera2-calibration-v1\n"
            + Diagnostics.doublesToHex(validatedCapture) + "\n"
            + Diagnostics.doublesToHex(this.neutralColorPoint) + "\n"
            + this.referenceIlluminant1 + "\n"
            + Diagnostics.doublesToHex(this.calibrationTransform1) + "\n"
            + Diagnostics.doublesToHex(this.colorTransform1) + "\n"
            + Diagnostics.doublesToHex(this.forwardMatrix1) + "\n"
            + (this.referenceIlluminant2 == null ? "none" : this.referenceIlluminant2) + "\n"
            + (this.calibrationTransform2 == null
                ? "none" : Diagnostics.doublesToHex(this.calibrationTransform2)) + "\n"
            + (this.colorTransform2 == null
                ? "none" : Diagnostics.doublesToHex(this.colorTransform2)) + "\n"
            + (this.forwardMatrix2 == null
                ? "none" : Diagnostics.doublesToHex(this.forwardMatrix2)) + "\n");
  }
}
