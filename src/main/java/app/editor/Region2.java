/*
 * Identifies a privacy region by a checked id, an index and a shape. equals and hashCode use only
 * those three, so changing hidden or locked keeps a region equal to itself with the same hash.
 */
package app.editor;

public final class Region2 {
    public final PrivacyMask regionShape;
    public final String regionId;
    public final int regionIndex;
    public boolean hidden;
    public boolean locked;

    public Region2(String regionId, int regionIndex, PrivacyMask regionShape) {
        ImageStudioProject.requireSafeId(regionId, "region.id");
        this.regionId = regionId;
        this.regionIndex = regionIndex;
        this.regionShape = regionShape;
    }

    @Override
    public boolean equals(Object value) {
        return value instanceof Region2
                && this.regionId.equals(((Region2) value).regionId)
                && this.regionIndex == ((Region2) value).regionIndex
                && this.regionShape.equals(((Region2) value).regionShape);
    }

    @Override
    public int hashCode() {
        // Combines id, index and shape with the usual 31 multiplier; a null shape throws here and
        // in equals.
        int result = this.regionId.hashCode();
        result = 31 * result + this.regionIndex;
        return 31 * result + this.regionShape.hashCode();
    }
}
