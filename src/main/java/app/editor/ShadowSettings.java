/*
 * Immutable shadow settings. The constructor defaults a null fill type to "solid" and clamps
 * amount to -1..1, distance to 0..80 and angle to 0..360; it does not store the boolean or the two
 * int arguments.
 */
package app.editor;

public final class ShadowSettings {
    public final String fillType;
    public final String color;
    public final double amount;
    public final double distance;
    public final double angle;

    public ShadowSettings(String str, String color, boolean z, int i, int i2, double d, double d2, double d3) {
        this.fillType = str == null ? "solid" : str;
        this.color = color;
        this.amount = Math.max(-1.0d, Math.min(1.0d, d));
        this.distance = Math.max(0.0d, Math.min(80.0d, d2));
        this.angle = Math.max(0.0d, Math.min(360.0d, d3));
    }
}
