package app.camera;

/**
 * An on/off state with a ready (visible) flag: a control's toggle, or a smoothed selector's
 * current choice and whether it may switch now.
 */
public final class ToggleState {
    public boolean enabled;
    public boolean visible;

    public ToggleState() {
    }

    public ToggleState(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }
}
