/*
 * Pairs a recipe graph with a catalog in two public mutable fields, as a recipe source.
 */
package app.recipe;

import app.catalog.RecipeCatalog;
import app.catalog.RecipeSource;
import app.graph.RecipeGraph;

public final class RecipeBinding implements RecipeSource {

    public RecipeGraph graph;
    public RecipeCatalog catalog;
}
