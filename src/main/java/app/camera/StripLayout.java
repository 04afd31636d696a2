/*
 * Arranges child views in one left-to-right row. onMeasure sizes each child to the scene's
 * viewport width, or to whatever width remains, at the strip's full height, and marks GONE any
 * child that would start at or past the strip's width. onLayout then places the non-GONE children
 * side by side in list order, each starting where the previous measured width ended. Layout
 * therefore depends on the measure pass having run first.
 */
package app.camera;

import android.view.View;
import android.view.ViewGroup;

import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;

public final class StripLayout extends ViewGroup {
    public final CameraPickerScene scene;
    public final ArrayList children;

    public StripLayout(CameraPickerScene scene, CameraPickerActivity activity, ArrayList children) {
        super(activity);
        this.scene = scene;
        this.children = children;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // x advances by each placed child's measured width, so children sit edge to edge.
        int x = 0;
        ArrayList children = this.children;
        int size = children.size();
        int i = 0;
        while (i < size) {
            Object child = children.get(i);
            View childView = (View) child;
            i++;
            if (childView.getVisibility() == View.GONE) {
                continue;
            }
            childView.layout(
                x, 0, x + childView.getMeasuredWidth(),
                getMeasuredHeight()
            );
            x += childView.getMeasuredWidth();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // A stride of at least 1 means remaining width shrinks for each child, even if the
        // viewport reports 0.
        int stride = Math.max(1, this.scene.viewportWidth());
        // Children that start beyond the available width are hidden.
        for (int i = 0; i < this.children.size(); i++) {
            View child = (View) this.children.get(i);
            // For example, with width 1000 and stride 400 the children get 400, 400 and 200, and
            // the fourth child's remaining width is -200, so it becomes GONE.
            int remaining = width - stride * i;
            if (remaining <= 0) {
                child.setVisibility(View.GONE);
                continue;
            }
            if (child.getVisibility() == View.GONE) {
                // A child this pass had hidden comes back as INVISIBLE, not VISIBLE, so it takes
                // up space but is not drawn until something else shows it.
                child.setVisibility(View.INVISIBLE);
            }
            child.measure(
                MeasureSpec.makeMeasureSpec(Math.min(stride, remaining), 1073741824),
                MeasureSpec.makeMeasureSpec(height, 1073741824));
        }
    }
}
