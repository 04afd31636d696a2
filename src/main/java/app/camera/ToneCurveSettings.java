/*
 * Tone curve settings pairing an intensity with a curve held as an Object: either the given
 * compressed byte array, stored without copying, or a fixed unmodifiable list of three DoublePair2
 * points.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ToneCurveSettings {

    public final double intensity;

    
    public final Object curve;

    public ToneCurveSettings(final double intensity, final byte[] compressed) {
        this.intensity = intensity;
        this.curve = compressed;
    }
    
    public ToneCurveSettings(final double intensity) {
        this.intensity = intensity;
        final List<DoublePair2> curve = new ArrayList<>(3);
        curve.add(new DoublePair2(0.35, 0.50));
        curve.add(new DoublePair2(0.85, 0.32));
        curve.add(new DoublePair2(1.75, 0.18));
        this.curve = Collections.unmodifiableList(curve);
    }
}
