/*
 * Receipt for a RAW-develop parameters stage, keyed by a checked fingerprint and built from a
 * capture profile and two bitmap records.
 */
package app.camera;

import java.io.IOException;

import app.camera.state.CaptureProfile;
import app.input.BitmapRecord;

public final class RawParametersRequest extends ExternalStageReceipt {
   public final String parameterFingerprint;

   public RawParametersRequest(CaptureProfile profile, BitmapRecord first, BitmapRecord second, String fingerprint) throws IOException {
      // The public constructor validates the fingerprint through Fingerprints.requireFingerprint
      // and passes the checked value on, so an invalid fingerprint throws before any field is set.
      this(Fingerprints.requireFingerprint(fingerprint, "RAW-develop parameter fingerprint"), profile, first, second);
   }

   // Takes the already checked fingerprint so it is validated only once
   private RawParametersRequest(String checked, CaptureProfile profile, BitmapRecord first, BitmapRecord second) throws IOException {
      // Stage 1 is passed to the base receipt with the key "raw-parameters:" followed by the
      // fingerprint.
      super(1, profile, first, second, "raw-parameters:".concat(checked));
      this.parameterFingerprint = checked;
   }
}
