/*
 * Immutable cache key for a rendered preview. Two keys match only with the same Bitmap and
 * settings instances by reference, the same generation, mode and state text, and the bitmap
 * generation id captured at construction.
 */
package app.editor;

import android.graphics.Bitmap;

public final class PreviewKey {
    public final Bitmap bitmap;
    public final int generationNumber;
    public final int bitmapGenerationId;
    public final ImageStudioWorkspace settingsRef;
    public final String stateText;
    public final int modeValue;

    public PreviewKey(Bitmap bitmap, int generationNumber,
            ImageStudioWorkspace settingsRef, int modeValue,
            String stateText) {
        this.bitmap = bitmap;
        this.generationNumber = generationNumber;
        // Captured now, so if the bitmap's pixels change later its generation id moves on, and a
        // key built afterwards no longer equals this one.
        this.bitmapGenerationId = bitmap.getGenerationId();
        this.settingsRef = settingsRef;
        this.stateText = stateText;
        this.modeValue = modeValue;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof PreviewKey
                && ((PreviewKey) other).bitmap == bitmap
                && ((PreviewKey) other).generationNumber == generationNumber
                && ((PreviewKey) other).bitmapGenerationId == bitmapGenerationId
                && ((PreviewKey) other).modeValue == modeValue
                && ((PreviewKey) other).settingsRef == settingsRef
                && ((PreviewKey) other).stateText.equals(stateText);
    }

    @Override
    public final int hashCode() {
        // Identity hashes pair with the reference comparisons in equals. Example: identity 100,
        // generation 2 and stateText hash 5 give (100*31+2)*31+5 = 96167; the settings identity,
        // bitmap generation id and mode are then added.
        int result = System.identityHashCode(bitmap);
        result = result * 31 + generationNumber;
        result = result * 31 + stateText.hashCode();
        result += System.identityHashCode(settingsRef);
        result += bitmapGenerationId;
        return result + modeValue;
    }
}
