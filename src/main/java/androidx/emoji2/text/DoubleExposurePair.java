package androidx.emoji2.text;

import app.recipe.FilmRecipe;

/**
 * A double exposure ready to blend (HideController.blend): copies of the held first frame and of
 * the new one, their orientations, the blend mode and the recipe both were taken with.
 */
public final class DoubleExposurePair {
    public final byte[] firstJpeg;
    public final byte[] secondJpeg;
    public final int firstOrientation;
    public final int secondOrientation;
    public final int blendMode;
    public final FilmRecipe recipe;

    public DoubleExposurePair(byte[] firstJpeg, byte[] secondJpeg, int firstOrientation, int secondOrientation, int blendMode,
               FilmRecipe recipe) {
        this.firstJpeg = firstJpeg;
        this.secondJpeg = secondJpeg;
        this.firstOrientation = firstOrientation;
        this.secondOrientation = secondOrientation;
        this.blendMode = blendMode;
        this.recipe = recipe;
    }
}
