/*
 * Builds a newline-separated text record for one external processing stage of a capture profile
 * and passes it to Fingerprints.computeFingerprint. The constructor validates its inputs, maps the
 * numeric kind to a stage name and joins the fields in a fixed line order. Any failure, checked or
 * not, leaves the constructor as an unchecked throw.
 */
package app.camera;

import app.camera.state.CaptureProfile;
import app.input.BitmapRecord;

import java.io.IOException;

public abstract class ExternalStageReceipt {
    public final int kind;
    public final CaptureProfile profile;
    public final BitmapRecord firstSize;
    public final BitmapRecord secondSize;

    public ExternalStageReceipt(final int kind, final CaptureProfile profile, final BitmapRecord firstSize, final BitmapRecord secondSize, final String detail) {
        try {
            // kind 0 or a null profile fails with IOException, which sneakyThrow rethrows
            // unchanged.
            if (kind == 0 || profile == null) {
                throw new IOException("Reference external-stage receipt is incomplete");
            }
            this.kind = kind;
            this.profile = profile;
            this.firstSize = firstSize;
            this.secondSize = secondSize;
            final StringBuilder sb = new StringBuilder("recipe132-external-stage-receipt-v1\n");
            String stage;
            // Only kinds 1 (rawDevelop) and 2 (crop) are accepted. Any other non-zero kind reaches
            // throw null, which raises NullPointerException.
            switch (kind) {
                default: {
                    throw null;
                }
                case 2: {
                    stage = "crop";
                    break;
                }
                case 1: {
                    stage = "rawDevelop";
                    break;
                }
            }
            // The fields are joined with newlines in a fixed order ending in success. firstSize
            // and secondSize must be non-null, because describe is called on both.
            Fingerprints.computeFingerprint(sb.append(stage).append("\n").append((String) profile.tokenBytes).append("\n").append(firstSize.describe()).append("\n")
                    .append(secondSize.describe()).append("\n").append(detail).append("\n").append("success").append("\n").toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them on the constructor.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
