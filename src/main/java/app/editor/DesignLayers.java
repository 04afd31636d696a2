/*
 * Immutable group of design layers: an optional base layer plus up to 99 further layers, kept in
 * an unmodifiable list sorted by an int key. Each with, without, replace and promote method copies
 * the list and builds a new instance through the constructor. The constructor validates the id,
 * enforces the 99-layer limit and re-sorts, so existing instances are never changed. allLayers
 * merges the base and the further layers into one list sorted by a second key, which
 * withAssetLayer and maxDepth walk.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.camera.IntKeySelector;

public final class DesignLayers {

    public final Layer baseLayer;
    public final List<Layer> layers;
    public final String id;

    /**
     * Finds the first image or cutout layer, in allLayers order, whose assetId matches, or creates
     * a new image layer for the asset. It resets that layer to full bounds 0..1 and rotation 0 and
     * returns a group holding only that layer as base, with the group id taken from the layer's
     * contentIdentifier.
     */
    public final DesignLayers withAssetLayer(String assetId) {
        Layer found = null;
        ImageStudioProject.requireSafeId(assetId, "batch.assetId");
        Iterator iterator2 = this.allLayers().iterator();

        while (iterator2.hasNext()) {
            Layer layer = (Layer)iterator2.next();
            String kind = layer.kind;

            if (!assetId.equals(layer.assetId)
                    || !"image".equals(kind) && !"cutout".equals(kind)) continue;

            found = layer;
            break;
        }

        found = found == null ? Layer.createImage(0, assetId) : found;
        found = found.withBounds(0.0, 0.0, 1.0, 1.0);
        found = found.withRotation(0.0);

        return new DesignLayers(found.contentIdentifier, found, Collections.emptyList());
    }

    /**
     * A null list is treated as empty. The entries are copied into a new list, so later changes to
     * the caller's list do not reach this instance.
     */
    public DesignLayers(String batchId, Layer assetId, List result) {
        this.id = ImageStudioProject.requireFrameIdentifier(batchId);
        this.baseLayer = assetId;

        ArrayList arrayList = new ArrayList();
        if (result != null) {
            arrayList.addAll(result);
        }

        if (arrayList.size() > 99) {
            throw new IllegalArgumentException("too many design layers");
        }

        arrayList.sort(Comparator.comparingInt(new IntKeySelector(1)));
        this.layers = Collections.unmodifiableList(arrayList);
    }

    /**
     * Checks the limit before adding, so a group that already has 99 further layers throws instead
     * of growing to 100.
     */
    public final DesignLayers withLayer(Layer result) {
        if (result == null) {
            throw new NullPointerException("layer");
        }

        ArrayList arrayList = new ArrayList(this.layers);
        if (arrayList.size() >= 99) {
            throw new IllegalArgumentException("too many design layers");
        }

        arrayList.add(result);

        return new DesignLayers(this.id, this.baseLayer, arrayList);
    }

    /**
     * Builds a fresh list on each call, with the base layer included only when present.
     */
    public final List<Layer> allLayers() {
        ArrayList arrayList = new ArrayList();
        if (this.baseLayer != null) {
            arrayList.add(this.baseLayer);
        }

        arrayList.addAll(this.layers);
        arrayList.sort(Comparator.comparingInt(new IntKeySelector(2)));

        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Checks the base layer first, then the further layers in sorted order; returns null when no
     * layerId matches.
     */
    public final Layer findLayer(String layerId) {
        if (this.baseLayer != null && this.baseLayer.layerId.equals(layerId)) {
            return this.baseLayer;
        }

        Iterator iterator = this.layers.iterator();
        while (iterator.hasNext()) {
            Layer layer = (Layer)iterator.next();

            if (!layer.layerId.equals(layerId)) continue;

            return layer;
        }

        return null;
    }

    /**
     * Returns the highest zIndex plus one, with 0 as the floor: no layers gives 1, and a top
     * zIndex of 4 gives 5.
     */
    public final int maxDepth() {
        int n = 0;
        Iterator iterator = this.allLayers().iterator();

        while (iterator.hasNext()) {
            Layer layer = (Layer)iterator.next();

            n = Math.max(n, layer.zIndex);
        }

        return n + 1;
    }

    /**
     * Removes only the first further layer with that id and never the base layer; returns this
     * same instance when nothing matches.
     */
    public final DesignLayers withoutLayer(String layerId) {
        ArrayList arrayList = new ArrayList(this.layers);

        int index = 0;
        while (index < arrayList.size()) {
            if (((Layer)arrayList.get(index)).layerId.equals(layerId)) {
                arrayList.remove(index);

                return new DesignLayers(this.id, this.baseLayer, arrayList);
            }
            index++;
        }

        return this;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof DesignLayers)) {
            return false;
        }
        DesignLayers other = (DesignLayers)object;
        String otherId = other.id;

        return ImageStudioProject.objectsEqual(this.id, otherId) && ImageStudioProject.objectsEqual(this.baseLayer, other.baseLayer) && this.layers.equals(other.layers);
    }

    /**
     * A null id or an id outside the base leaves this or falls back to withoutLayer. Removing the
     * base promotes the first image or cutout further layer and drops the old base, taking the new
     * group id from the promoted layer's contentIdentifier. With no such layer the group is
     * returned unchanged, base included.
     */
    public final DesignLayers promoteImageLayer(String layerId) {
        if (layerId == null) {
            return this;
        }
        if (this.baseLayer == null || !this.baseLayer.layerId.equals(layerId)) {
            return this.withoutLayer(layerId);
        }

        // The first image or cutout layer becomes the new base layer
        ArrayList arrayList = new ArrayList();
        Layer promoted = null;
        Iterator iterator = this.layers.iterator();
        while (iterator.hasNext()) {
            Layer layer = (Layer)iterator.next();
            String kind = layer.kind;

            if (promoted == null && ("image".equals(kind) || "cutout".equals(kind))) {
                promoted = layer;
                continue;
            }

            arrayList.add(layer);
        }

        if (promoted != null) {
            return new DesignLayers(promoted.contentIdentifier, promoted, arrayList);
        }

        return this;
    }

    /**
     * Replaces the first further layer whose layerId matches; throws IllegalArgumentException when
     * none does.
     */
    public final DesignLayers replaceLayer(Layer result) {
        if (result == null) {
            throw new NullPointerException("layer");
        }

        ArrayList arrayList = new ArrayList(this.layers);
        int index = 0;
        while (index < arrayList.size()) {
            if (((Layer)arrayList.get(index)).layerId.equals(result.layerId)) {
                arrayList.set(index, result);

                return new DesignLayers(this.id, this.baseLayer, arrayList);
            }
            index++;
        }

        throw new IllegalArgumentException("design layer is not part of the project");
    }

    /**
     * A match on the base layer also resets the group id to the new layer's contentIdentifier; any
     * other id goes to replaceLayer and throws when it is not a further layer.
     */
    public final DesignLayers replaceBaseLayer(Layer result) {
        if (result == null) {
            throw new NullPointerException("layer");
        }
        if (this.baseLayer != null && this.baseLayer.layerId.equals(result.layerId)) {
            return new DesignLayers(result.contentIdentifier, result, this.layers);
        }

        return this.replaceLayer(result);
    }

    /**
     * Combines the list hash, the id hash and only the base layer's layerId hash, using 0 for a
     * null id or base.
     */
    public final int hashCode() {
        String id = this.id;

        return (this.layers.hashCode() * 31 + (id != null ? id.hashCode() : 0)) * 31 + (this.baseLayer != null ? this.baseLayer.layerId.hashCode() : 0);
    }

}
