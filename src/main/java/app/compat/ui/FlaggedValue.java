package app.compat.ui;

/** The outcome of a save: disabled when saving is turned off, else the saved item's Uri (null when it failed). */
public final class FlaggedValue {
    public final boolean disabled;
    public final Object payload;

    public FlaggedValue(boolean disabled, Object payload) {
        this.disabled = disabled;
        this.payload = payload;
    }
}
