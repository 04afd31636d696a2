/*
 * Caps its measured height at maxHeight by rewriting the height spec to AT_MOST before the normal
 * ScrollView measurement.
 */
package app.camera;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/** A ScrollView that grows with its content up to maxHeight pixels. */
public final class MaxHeightScrollView extends ScrollView {
    public final int maxHeight;

    public MaxHeightScrollView(Context context, int maxHeight) {
        super(context);
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // Parent EXACTLY 800 with maxHeight 500 gives AT_MOST 500; UNSPECIFIED gives AT_MOST
        // maxHeight, so an exact spec may yield a shorter view.
        int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST));
    }
}
