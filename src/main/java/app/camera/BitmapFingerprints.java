package app.camera;

import android.graphics.Bitmap;

import app.input.BitmapRecord;
import com.mm.camera.filtercore.MMFilterCore;
import imaging.CaptureResult2;
import keyexchange.RotationState;

import java.io.IOException;

/** Pixel identities of bitmaps: the SHA-256 of their RGBA bytes, as lowercase hex. */
public final class BitmapFingerprints {
    private BitmapFingerprints() {
    }

    /**
     * The identity of an upright sRGB ARGB_8888 bitmap: a record named by its RGBA digest, with
     * its size and an unrotated origin, and the generation id the digest was taken at.
     */
    public static CaptureResult2 fingerprintBitmap(Bitmap bitmap) throws IOException {
        MMFilterCore.BitmapRgbaIdentity identity = MMFilterCore.bitmapRgbaIdentity(bitmap);
        if (identity == null) {
            throw new IOException("Bitmap pixel identity is unavailable");
        }
        byte[] digest = identity.copyRgbaSha256();
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            hex.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        BitmapRecord record = new BitmapRecord(hex.toString(), bitmap.getWidth(), bitmap.getHeight(),
                new RotationState(0, 4, false));
        return new CaptureResult2(record, identity.generationId);
    }
}
