package app.pager;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A paged view over an adapter, one page at a time, horizontal (0) or vertical (1). layout gives
 * the page direction (1 right-to-left). Its page actions for accessibility are kept by WorkflowHolder.
 */
public class PagerView extends FrameLayout {
    public final PagerView layout = this;
    public RecyclerView.Adapter adapter;
    public int orientation;
    public int currentItem;
    public boolean scrollEnabled = true;

    public PagerView(Context context) {
        super(context);
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getDirection() {
        return getLayoutDirection();
    }

    public void setCurrentItem(int item) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        currentItem = Math.max(0, Math.min(count - 1, item));
        requestLayout();
    }
}
