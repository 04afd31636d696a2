/*
 * Immutable value holding what one memory trim released: whether the GPU renderer and the shared
 * readback were each released, whether recipe caches were trimmed, and how many recipe cache bytes
 * that freed.
 */
package app.camera;

/** What a memory trim released. */
public final class MemoryTrimResult {
    public final boolean gpuRendererReleased;
    public final boolean sharedReadbackReleased;
    public final boolean recipeCachesTrimmed;
    public final long recipeCacheBytesTrimmed;

    public MemoryTrimResult(boolean gpuRendererReleased, boolean sharedReadbackReleased, boolean recipeCachesTrimmed, long recipeCacheBytesTrimmed) {
        this.gpuRendererReleased = gpuRendererReleased;
        this.sharedReadbackReleased = sharedReadbackReleased;
        this.recipeCachesTrimmed = recipeCachesTrimmed;
        this.recipeCacheBytesTrimmed = recipeCacheBytesTrimmed;
    }
}
