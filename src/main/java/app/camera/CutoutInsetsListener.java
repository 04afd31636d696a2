/*
 * Turns the window insets a view receives into one set of left, top, right and bottom bounds and
 * hands them to the BoundsListener given at construction. onApplyWindowInsets picks its source by
 * API level: typed insets from 30 on, and below that the legacy system-window insets, widened by
 * the cutout's safe insets from 28 and combined with the mandatory gesture insets from 29. Each
 * set goes to the CameraPhotoUtils helpers as a four-int array in left, top, right, bottom order.
 */
package app.camera;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public final class CutoutInsetsListener implements View.OnApplyWindowInsetsListener {
    public final BoundsListener insetsSink;

    public CutoutInsetsListener(BoundsListener boundsListener) {
        this.insetsSink = boundsListener;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int[] bounds;
        // From API 30 the three typed inset groups are read directly and combined in a single
        // mergeInsets call, with the cutout passed as its own argument.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets barInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            Insets cutoutInsets = windowInsets.getInsets(WindowInsets.Type.displayCutout());
            Insets gestureInsets = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures());
            bounds = CameraPhotoUtils.mergeInsets(new int[]{barInsets.left, barInsets.top, barInsets.right, barInsets.bottom}, new int[]{cutoutInsets.left, cutoutInsets.top, cutoutInsets.right, cutoutInsets.bottom}, new int[]{gestureInsets.left, gestureInsets.top, gestureInsets.right, gestureInsets.bottom});
        } else {
            int[] systemInsets = {windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom()};
            // Cutout safe insets exist only from API 28; a null cutout leaves systemInsets as the
            // plain system-window values.
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    systemInsets = CameraPhotoUtils.maxInsets(systemInsets, new int[]{displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom()});
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                Insets mandatorySystemGestureInsets = windowInsets.getMandatorySystemGestureInsets();
                // The cutout argument is null here because on this path any cutout was already
                // folded into systemInsets above.
                bounds = CameraPhotoUtils.mergeInsets(systemInsets, null, new int[]{mandatorySystemGestureInsets.left, mandatorySystemGestureInsets.top, mandatorySystemGestureInsets.right, mandatorySystemGestureInsets.bottom});
            } else {
                bounds = systemInsets;
            }
        }
        this.insetsSink.onBoundsChanged(bounds[0], bounds[1], bounds[2], bounds[3]);
        // The same insets object is returned rather than a consumed copy.
        return windowInsets;
    }
}
