/*
 * Pairs a 256x256 RGBA crop with the face region buildFaceResult cut it from.
 */
package app.portrait;

public final class FaceCrop {

    public final byte[] rgba;
    public final ValidationException region;

    public FaceCrop(byte[] rgba, ValidationException region) {
        this.rgba = rgba;
        this.region = region;
    }
}
