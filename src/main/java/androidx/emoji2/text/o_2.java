package androidx.emoji2.text;

import app.recipe.FilmRecipe;

/**
 * A double exposure ready to blend (HideController.blend): copies of the held first frame and of
 * the new one, their orientations, the blend mode and the recipe both were taken with.
 */
public final class o_2 {
    public final byte[] a;
    public final byte[] b;
    public final int c;
    public final int d;
    public final int e;
    public final FilmRecipe f;

    public o_2(byte[] firstJpeg, byte[] secondJpeg, int firstOrientation, int secondOrientation, int blendMode,
               FilmRecipe recipe) {
        this.a = firstJpeg;
        this.b = secondJpeg;
        this.c = firstOrientation;
        this.d = secondOrientation;
        this.e = blendMode;
        this.f = recipe;
    }
}
