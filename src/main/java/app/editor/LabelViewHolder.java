/*
 * RecyclerView holder that wraps one item view and adds no state of its own.
 */
package app.editor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class LabelViewHolder extends RecyclerView.ViewHolder {
    public LabelViewHolder(View itemView) { super(itemView); }
}
