/*
 * Immutable pairing of a toolbar shortcut target with an enabled flag.
 */
package app.camera;

public final class TargetBinding {
    public final ToolbarShortcut target;
    public final boolean enabled;

    public TargetBinding(ToolbarShortcut target, boolean enabled) {
        this.target = target;
        this.enabled = enabled;
    }
}
