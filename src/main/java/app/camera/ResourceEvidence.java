/*
 * Immutable, validated record that names a resource by identity, relative path and cache key, with
 * a fixed asset version, and marks exactly one of a verified read or a cache reuse.
 */
package app.camera;

public final class ResourceEvidence {
    public final String identity;
    public final String path;
    public final String assetVersion;
    public final String cacheKey;
    public final boolean verified;
    public final boolean cacheable;
    public final boolean read;
    public final boolean reused;

    public ResourceEvidence(String identity, String path, String cacheKey, boolean read, boolean reused) {
        // Empty identity or cache key, a null or empty path, a path starting with "/", any
        // backslash, and any "../" are rejected. For example, "a/../b" fails and "a/b" passes. A
        // null identity or cache key throws NullPointerException from isEmpty instead.
        if (identity.isEmpty() || path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\")
                || path.contains("../") || cacheKey.isEmpty()) {
            throw new IllegalArgumentException("Reference resource evidence identity is invalid");
        }
        this.identity = identity;
        this.path = path;
        this.assetVersion = "recipe132-assets-v2";
        this.cacheKey = cacheKey;
        this.verified = true;
        this.cacheable = true;
        this.read = read;
        this.reused = reused;
        // This check runs after the fields are assigned. Only (true, false) or (false, true)
        // passes; both true or both false throws.
        if (read == reused) {
            throw new IllegalArgumentException("Reference resource evidence must prove one verified read or cache reuse");
        }
    }
}
