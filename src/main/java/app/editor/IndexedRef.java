/*
 * Pairs an int index with an EnhancementChain value, both final.
 */
package app.editor;

public final class IndexedRef {

    public final int index;
    public final EnhancementChain value;

    public IndexedRef(int index, EnhancementChain value) {
        this.index = index;
        this.value = value;
    }
}
