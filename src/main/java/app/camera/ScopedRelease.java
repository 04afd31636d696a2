/*
 * Releases key from its cache at most once: close is synchronized and clears handle before calling
 * release, so later or concurrent closes return early.
 */
package app.camera;

public final class ScopedRelease implements AutoCloseable {
    public PhotoRecipeCache handle;
    public final PhotoRecipe key;
    public final boolean shared;

    public ScopedRelease(PhotoRecipeCache handle, PhotoRecipe key, boolean shared) {
        this.handle = handle;
        this.key = key;
        this.shared = shared;
    }

    @Override
    public final synchronized void close() {
        if (handle == null) {
            return;
        }
        PhotoRecipeCache activeHandle = handle;
        handle = null;
        activeHandle.release(key);
    }
}
