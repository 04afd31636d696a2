/*
 * Immutable key for one camera setup. The constructor rejects any camera id other than the one
 * fixed string, any profile missing from GhalfCapture.ghalfProfileKeys, and any border other than
 * none, ghalf_w or ghalf_b, so every instance carries an accepted id, profile and border. equals
 * and hashCode use all four fields, so instances can serve as map or set keys.
 */
package app.camera;

public final class CameraIdentity {
    public final String cameraId;
    public final String profile;
    public final String border;
    /**
     * The constructor does not check this field, but equals and hashCode call methods on it, so it
     * must be non-null for them to work.
     */
    public final StoragePolicy details;

    public CameraIdentity(String cameraId, String profile, String border, StoragePolicy details) {
        if (!"mm_camera_g_half".equals(cameraId)) {
            throw new IllegalArgumentException("G-HALF camera identity is invalid");
        }
        if (!GhalfCapture.ghalfProfileKeys.contains(profile)) {
            throw new IllegalArgumentException("G-HALF Profile identity is invalid");
        }
        if (!"none".equals(border)
                && !"ghalf_w".equals(border)
                && !"ghalf_b".equals(border)) {
            throw new IllegalArgumentException("G-HALF border identity is invalid");
        }
        this.cameraId = cameraId;
        this.profile = profile;
        this.border = border;
        this.details = details;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof CameraIdentity)) return false;
        CameraIdentity key = (CameraIdentity) other;
        return cameraId.equals(key.cameraId)
                && profile.equals(key.profile)
                && border.equals(key.border)
                && details.equals(key.details);
    }

    @Override
    public final int hashCode() {
        // Folds the four field hashes with the multiplier 31 over the same fields that equals
        // compares, so equal keys get equal hashes.
        int result = cameraId.hashCode();
        result = result * 31 + profile.hashCode();
        result = result * 31 + border.hashCode();
        return result * 31 + details.hashCode();
    }
}
