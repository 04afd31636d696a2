/*
 * Layer entry for an OverlayHolder, holding a children list and a counter that LayerCallback
 * raises and lowers around insets animations. The constructor throws through ShapeFactory.errorAt
 * if the passed list is non-empty; otherwise it adds itself to the owner's layers unless already
 * present.
 */
package ui.overlay;

import Messages.ShapeFactory;

import java.util.ArrayList;

public final class ReferenceCounter {
    public final OverlayHolder owner;
    public final ArrayList children = new ArrayList();
    public boolean attached;
    public int refCount;

    public ReferenceCounter(OverlayHolder owner, ArrayList children) {
        if (children.size() > 0)
            throw ShapeFactory.errorAt(0, children);
        if (children.size() > 0)
            throw ShapeFactory.errorAt(0, children);
        ArrayList layers = owner.layers;
        if (!layers.contains(this)) {
            layers.add(this);
            int lastIndex = this.children.size() - 1;
            if (lastIndex >= 0) {
                throw ShapeFactory.errorAt(lastIndex, this.children);
            }
            int lastChild = this.children.size() - 1;
            if (lastChild >= 0) {
                throw ShapeFactory.errorAt(lastChild, this.children);
            }
        }
        // owner is assigned only after registration, so the object is already in the owner's list
        // before this field is set.
        this.owner = owner;
    }
}
