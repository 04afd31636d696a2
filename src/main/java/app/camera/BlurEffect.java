/*
 * Immutable blur metadata: it holds a strength value and input and output lists converted by
 * ExportUtils.CoordinateMapper.toList, and reports fixed RawMetadata values.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

public final class BlurEffect implements RawMetadata {
    public final double strength;
    public final List inputs;
    public final List outputs;

    public BlurEffect(double strength, ArrayList inputs, ArrayList outputs) {
        this.strength = strength;
        this.inputs = ExportUtils.CoordinateMapper.toList(inputs);
        this.outputs = ExportUtils.CoordinateMapper.toList(outputs);
    }

    /**
     * Returns a constant, so every BlurEffect reports index 15 whatever its strength or lists.
     */
    @Override // app.camera.RawMetadata
    public final int getIndex() {
        return 15;
    }

    @Override // app.camera.RawMetadata
    public final String getLabel() {
        return "blur";
    }

    @Override // app.camera.RawMetadata
    public final String getDescription() {
        return "dynamic_blur";
    }
}
