/*
 * Describes an unsharp-mask sharpen step as RawMetadata, with a fixed index, label and description
 * plus its amount, radius and mode.
 */
package app.camera;

public final class SharpenFilter
implements RawMetadata {
    public final double amount;
    public final double radius;
    public final int mode;
    public final boolean isMaskMode;

    public SharpenFilter(double amount, double radius, int mode) {
        this.mode = mode;
        this.amount = amount;
        this.radius = radius;
        // Only mode 2 sets mask mode, and 0, 1 or any other value leaves it false.
        this.isMaskMode = mode == 2;
    }

    @Override
    public final int getIndex() {
        return 26;
    }

    @Override
    public final String getLabel() {
        return "sharpen";
    }

    @Override
    public final String getDescription() {
        return "unsharp_mask";
    }
}
