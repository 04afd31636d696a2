/*
 * Pairs a 256x256 RGBA crop with the square region analyzePose cut it from.
 */
package app.portrait;

public final class PoseCrop {

    public final byte[] rgba;
    public final ValidationException region;

    public PoseCrop(byte[] rgba, ValidationException region) {
        this.rgba = rgba;
        this.region = region;
    }
}
