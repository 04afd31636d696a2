package app.editor;

import android.view.View;

/**
 * Holder for label item views; adds nothing to its base class.
 */
public final class LabelViewHolder extends AnimatorListeners.ViewHolder {
    public LabelViewHolder(View itemView) { super(itemView); }
}
