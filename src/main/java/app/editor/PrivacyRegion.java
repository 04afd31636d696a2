package app.editor;

/**
 * A privacy mask layer of a studio project: its layer id, stacking order and mask, and whether it
 * is hidden or locked. regionId is the same value as id.
 */
public final class PrivacyRegion {
    public final String id;
    public final String regionId;
    public final int zIndex;
    public final PrivacyMask mask;
    public boolean isHidden;
    public boolean isLocked;

    public PrivacyRegion(String id, int zIndex, PrivacyMask mask) {
        this.id = id;
        this.regionId = id;
        this.zIndex = zIndex;
        this.mask = mask;
    }
}
