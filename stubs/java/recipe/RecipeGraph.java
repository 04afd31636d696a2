/* Stand-in: the signed content that a signature scheme signs and verifies, as the code names it (the TLS signer's input). */
package recipe;

public final class RecipeGraph {
    public final byte[] content;

    public RecipeGraph(byte[] content) {
        this.content = content;
    }
}
