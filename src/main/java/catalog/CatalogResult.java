package catalog;

import app.recipe.FilmRecipe;

/**
 * The first frame of a double exposure, held until the second one is taken: its JPEG bytes, its
 * orientation and the recipe it was taken with.
 */
public final class CatalogResult {
    public final Object jpeg;
    public final int orientation;
    public final Object recipe;

    public CatalogResult(byte[] jpeg, int orientation, FilmRecipe recipe) {
        this.jpeg = jpeg;
        this.orientation = orientation;
        this.recipe = recipe;
    }
}
