// Stand-in under the minified name the code uses for RecyclerView's adapter observable
// (androidx.recyclerview 1.3.2, served): it hands on to the adapter's observer list and notifications.
package Z;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterDataObservable {
    final RecyclerView.Adapter<?> adapter;

    AdapterDataObservable(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    public void registerObserver(RecyclerView.AdapterDataObserver observer) {
        adapter.registerAdapterDataObserver(observer);
    }

    public void unregisterObserver(RecyclerView.AdapterDataObserver observer) {
        adapter.unregisterAdapterDataObserver(observer);
    }

    /** Items [position, position + count) changed, with an optional payload. */
    public void c(int position, int count, Object payload) {
        adapter.notifyItemRangeChanged(position, count, payload);
    }
}
