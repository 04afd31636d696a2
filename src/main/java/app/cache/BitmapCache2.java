package app.cache;

/** A fixed-size char buffer (WorkflowHolder's default kind). */
public final class BitmapCache2 {
    public final char[] chars;
    public int length;

    public BitmapCache2(int capacity) {
        this.chars = new char[capacity];
    }
}
