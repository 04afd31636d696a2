// Stand-in under the minified name the code uses for RecyclerView.Adapter (androidx.recyclerview 1.3.2,
// served); it is that adapter, calling the short-named members that the code's adapters implement.
package Z;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class Adapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {
    /** Observers of this adapter. */
    public final AdapterDataObservable a = new AdapterDataObservable(this);

    /** Number of items. */
    public abstract int a();

    /** Stable id of an item (NO_ID unless overridden). */
    public long b(int position) {
        return RecyclerView.NO_ID;
    }

    /** Binds an item. */
    public abstract void c(VH holder, int position);

    /** Binds an item with change payloads. */
    public void d(VH holder, int position, List payloads) {
        c(holder, position);
    }

    /** Creates a holder. */
    public abstract VH e(ViewGroup parent);

    /** Turns on stable ids. */
    public final void g() {
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return a();
    }

    @Override
    public final long getItemId(int position) {
        return b(position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        c(holder, position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        d(holder, position, payloads);
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return e(parent);
    }
}
