/*
 * Pairs an index with a label; toString returns only the label, for display.
 */
package app.camera;

public final class NamedItem {
    public final int index;
    public final String label;

    public NamedItem(int index, String label) {
        this.index = index;
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
