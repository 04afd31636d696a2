/*
 * Holds the identity of a bundled asset: a checked path under LUTs/Recipe132/ or
 * Textures/Recipe132/, a fixed asset-version tag, a variant and a revision number. Equality and
 * hashing use all four fields, so two references match only when every one agrees.
 */
package app.camera;

import java.util.Objects;

/** Identity of one bundled reference asset under LUTs/ or Textures/. */
public final class AssetReference {
    public final String path;
    public final String assetVersion;
    public final String variant;
    public final int revision;

    public AssetReference(String path, String variant, int rev) {
        // Rejects null paths, paths outside the two Recipe132 folders, backslashes and any "../"
        // segment; "LUTs/Recipe132/a.cube" passes but "LUTs/Recipe132/../x" throws.
        if (path == null || (!path.startsWith("LUTs/Recipe132/")
                        && !path.startsWith("Textures/Recipe132/"))
                || path.contains("\\") || path.contains("../")) {
            throw new IllegalArgumentException("Invalid Reference resource path identity");
        }
        this.path = path;
        assetVersion = "recipe132-assets-v2";
        this.variant = variant;
        revision = rev;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AssetReference)) return false;
        AssetReference a = (AssetReference) o;
        return revision == a.revision
                && path.equals(a.path)
                && assetVersion.equals(a.assetVersion)
                && variant.equals(a.variant);
    }

    @Override public int hashCode() {
        return Objects.hash(path, assetVersion, variant, revision);
    }
}
