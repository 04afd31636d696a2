/*
 * RecyclerView view holder whose item view is the IconToggleButton it also exposes as host.
 */
package app.editor;

import androidx.recyclerview.widget.RecyclerView;

public final class HostedView extends RecyclerView.ViewHolder {
    public final IconToggleButton host;

    public HostedView(IconToggleButton host) {
        super(host);
        this.host = host;
    }
}
