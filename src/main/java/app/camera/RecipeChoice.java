package app.camera;

/** A recipe the user picked for the next captures. */
public final class RecipeChoice {
    public final String recipeId;

    public RecipeChoice(String recipeId) {
        this.recipeId = recipeId;
    }
}
