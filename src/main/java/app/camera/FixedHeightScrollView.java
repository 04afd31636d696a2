/*
 * ScrollView that caps its measured height at the stored height by handing the normal measure pass
 * an AT_MOST spec, ignoring the height spec the parent supplied. The Context constructor leaves
 * height at 0, so the cap is zero until height is assigned.
 */
package app.camera;

import android.content.Context;
import android.widget.ScrollView;

public final class FixedHeightScrollView extends ScrollView {
    public final int mode;
    public int height;

    public FixedHeightScrollView(CameraBaseActivity activity, int height) {
        super(activity);
        mode = 0;
        this.height = height;
    }

    public FixedHeightScrollView(Context context) {
        super(context);
        mode = 1;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both branches measure identically; mode only records which constructor built the view.
        switch (mode) {
            case 0:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                break;
            default:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                break;
        }
    }
}
