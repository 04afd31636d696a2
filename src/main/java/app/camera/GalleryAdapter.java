/*
 * Backs a list of capture names with one plain TextView per row, showing each string in items.
 * Positions double as ids, so ids shift whenever items changes.
 */
package app.camera;

/** Lists the recent captures the camera screen shows; refreshed after each save. */
public final class GalleryAdapter extends android.widget.BaseAdapter {
    public final java.util.List<String> items = new java.util.ArrayList<>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        // Reuses convertView only when it is a TextView; any other recycled view is replaced by a
        // new one.
        android.widget.TextView view = convertView instanceof android.widget.TextView
                ? (android.widget.TextView) convertView : new android.widget.TextView(parent.getContext());
        view.setText(items.get(position));
        return view;
    }
}
