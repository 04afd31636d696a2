package app.editor;

public final class HostedView extends AnimatorListeners.ViewHolder {
    public final IconToggleButton host;

    /**
     * Keeps the host under its own type, next to the holder's view.
     */
    public HostedView(IconToggleButton host) {
        super(host);
        this.host = host;
    }
}
