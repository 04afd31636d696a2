package app.pool;

/** A fixed-size pool of reusable objects (the sort's list pool in WorkflowHolder kind 18). */
public final class ColorGradeResult {
    public final Object[] items;
    public int size;

    public ColorGradeResult(int maxSize) {
        if (maxSize <= 0) throw new IllegalArgumentException("The max pool size must be > 0");
        this.items = new Object[maxSize];
    }

    public Object acquire() {
        if (size == 0) return null;
        Object item = items[--size];
        items[size] = null;
        return item;
    }

    public boolean release(Object item) {
        if (size == items.length) return false;
        items[size++] = item;
        return true;
    }
}
