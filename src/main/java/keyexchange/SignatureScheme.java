/*
 * Produces signed recipe graphs and checks a signature against a signed graph.
 */
package keyexchange;

import java.io.IOException;

import recipe.RecipeGraph;

public interface SignatureScheme {
    boolean verify(RecipeGraph signed, byte[] signature) throws IOException;

    RecipeGraph sign(RecipeGraph unsigned);
}
