/*
 * Turns a black-mist grade from 1 to 6 into five effect parameters, each read from the same index
 * of a parallel table, and reports itself as RawMetadata with fixed index 5 and fixed names.
 */
package app.camera;

public final class BlackMistGrade implements RawMetadata {
    public static final double[] softnessTable = new double[]{0.04d, 0.06d, 0.08d, 0.12d, 0.16d, 0.22d};
    public static final double[] blendTable = new double[]{0.04d, 0.06d, 0.08d, 0.12d, 0.18d, 0.26d};
    public static final double[] radiusTable = new double[]{0.025d, 0.038d, 0.05d, 0.08d, 0.12d, 0.16d};
    public static final double[] gainTable = new double[]{1.0d, 1.05d, 1.1d, 1.2d, 1.3d, 1.4d};
    public static final double[] thresholdTable = new double[]{0.3d, 0.38d, 0.45d, 0.6d, 0.7d, 0.8d};
    public final int grade;
    public final double softness;
    public final double blend;
    public final double radius;
    public final double gain;
    public final double threshold;

    public BlackMistGrade(int grade) {
        // Grade 0 or below, or above 6, is rejected, so the table lookup never goes out of range.
        if (grade < 1 || grade > 6) {
            throw new IllegalArgumentException("Black-mist grade must be active");
        }
        // Example: grade 3 gives index 2, so softness 0.08, blend 0.08, radius 0.05, gain 1.1 and
        // threshold 0.45.
        int index = grade - 1;
        this.grade = grade;
        this.softness = softnessTable[index];
        this.blend = blendTable[index];
        this.radius = radiusTable[index];
        this.gain = gainTable[index];
        this.threshold = thresholdTable[index];
    }

    @Override
    public final int getIndex() {
        return 5;
    }

    @Override
    public final String getLabel() {
        return "blackMist";
    }

    @Override
    public final String getDescription() {
        return "black_mist";
    }
}
