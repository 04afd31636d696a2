package model;

/** One value shared between threads (Camera2Preview keeps the lens's base zoom ratio in one). */
public final class ValueHolder {
    public volatile Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
