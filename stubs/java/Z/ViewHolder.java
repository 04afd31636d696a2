// Stand-in under the minified name the code uses for RecyclerView.ViewHolder (androidx.recyclerview 1.3.2,
// served); it is that class, with the item view also under the name a.
package Z;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {
    /** The item view. */
    public final View a;

    public ViewHolder(View itemView) {
        super(itemView);
        a = itemView;
    }
}
