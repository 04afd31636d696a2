/*
 * Groups three PromptState readers under one id and keeps each reader's primary value as it was at
 * construction. close is synchronized and acts once: the first call releases the readers' images
 * in order A, B, C, and later calls return at once. If one release throws, the readers after it
 * are not released, while closed is already set.
 */
package app.camera;

public final class ResourceGroup implements AutoCloseable {
    public final long id;
    public final PromptState readerA;
    public final PromptState readerB;
    public final PromptState readerC;
    public final Object imageA;
    public final Object imageB;
    public final Object imageC;
    public boolean closed;

    public ResourceGroup(long id, PromptState a, PromptState b, PromptState c) {
        this.id = id;
        this.readerA = a;
        this.readerB = b;
        this.readerC = c;
        this.imageA = a.primary;
        this.imageB = b.primary;
        this.imageC = c.primary;
    }

    @Override
    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.readerA.releaseImage();
        this.readerB.releaseImage();
        this.readerC.releaseImage();
    }
}
