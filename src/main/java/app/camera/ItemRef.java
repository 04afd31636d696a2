/*
 * Immutable pairing of a LocationSnapshot, held in the field named product, with a text label.
 */
package app.camera;

public final class ItemRef {
    public final LocationSnapshot product;
    public final String label;

    public ItemRef(LocationSnapshot storeItem, String label) {
        this.product = storeItem;
        this.label = label;
    }
}
