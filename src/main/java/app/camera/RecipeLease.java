/*
 * Releases an admission held on a PhotoRecipeCache: close clears the cache's admitting flag under
 * its monitor and wakes waiters, does nothing on a repeat call, and throws if the flag was already
 * clear.
 */
package app.camera;

public final class RecipeLease implements AutoCloseable {
    public PhotoRecipeCache lease;

    @Override
    public final synchronized void close() {
        PhotoRecipeCache current = lease;
        if (current == null) return;
        lease = null;
        synchronized (current) {
            if (!current.admitting) {
                throw new IllegalStateException("GPU photo recipe memory lease is unbalanced");
            }
            current.admitting = false;
            current.notifyAll();
        }
    }
}
