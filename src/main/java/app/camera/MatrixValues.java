package app.camera;

import java.util.Arrays;

/**
 * Holds a defensive copy of a float array.
 */
public final class MatrixValues {

    public final float[] values;

    /**
     * Later writes to source do not change values. A null source throws NullPointerException.
     */
    public MatrixValues(float[] source) {
        this.values = Arrays.copyOf(source, source.length);
    }
}
