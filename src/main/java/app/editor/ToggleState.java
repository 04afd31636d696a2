/*
 * Immutable snapshot of an active flag, with start and end times in milliseconds.
 */
package app.editor;

public final class ToggleState {
    public final boolean active;
    public final long startMillis;
    public final long endMillis;

    public ToggleState(boolean active, long startMillis, long endMillis) {
        this.active = active;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
