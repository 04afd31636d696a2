/*
 * Holds a 256-entry RGBA tone-curve lookup as bytes, with its format and intensity. The byte
 * constructor needs exactly 1024 bytes and copies them. The float constructor fixes intensity at
 * 1.0, needs 1024 finite floats, and packs them into 4096 native-order bytes.
 */
package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tone-curve lookup texture. Format 1 holds 8-bit RGBA texels, format 2 holds float RGBA
 * texels stored as native-order bytes.
 */
public final class ToneCurve {
    public final double intensity;
    public final int format;
    public final byte[] texture;

    public ToneCurve(double intensity, byte[] rgbaTexels) {
        ToneCurveResolver.requireFinite(intensity, "tone-curve intensity");
        this.intensity = intensity;
        // 256 texels × 4 channels = 1024 entries.
        if (rgbaTexels.length != 256 * 4) {
            throw ToneCurveResolver.illegalArgument("tone-curve texture must contain 256 RGBA texels");
        }
        this.format = 1;
        // A copy is stored, so later changes to the caller's array don't affect the curve.
        this.texture = rgbaTexels.clone();
    }

    public ToneCurve(float[] floatRgbaTexels) {
        ToneCurveResolver.requireFinite(1.0d, "tone-curve intensity");
        this.intensity = 1.0d;
        if (floatRgbaTexels.length != 256 * 4) {
            throw ToneCurveResolver.illegalArgument("float tone-curve texture must contain 256 RGBA texels");
        }
        this.format = 2;
        // 1024 floats × 4 bytes make 4096 bytes, written in the platform's byte order.
        ByteBuffer encoded = ByteBuffer.allocate(floatRgbaTexels.length * Float.BYTES)
                .order(ByteOrder.nativeOrder());
        for (float value : floatRgbaTexels) {
            // A single NaN or infinite value rejects the whole texture, and the partly filled
            // buffer is dropped.
            if (!Float.isFinite(value)) {
                throw ToneCurveResolver.illegalArgument("float tone-curve texture must be finite");
            }
            encoded.putFloat(value);
        }
        this.texture = encoded.array();
    }
}
