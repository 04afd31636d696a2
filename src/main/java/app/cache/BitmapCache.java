package app.cache;

import java.io.ByteArrayOutputStream;

/** A growable byte buffer with an initial capacity (WorkflowHolder's default kind). */
public final class BitmapCache extends ByteArrayOutputStream implements ByteSink {
    public final int reserved;

    public BitmapCache(int capacity, int reserved) {
        super(capacity);
        this.reserved = reserved;
    }

    public BitmapCache(int capacity) {
        this(capacity, 0);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int count) {
        super.write(buffer, offset, count);
    }
}
