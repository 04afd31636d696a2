// Material's MotionUtils (com.google.android.material.motion, served) under the name that the app's end icon
// delegate reads its theme's motion durations and easings by: a thin class handing on to it.
package app.transfer;

import android.animation.TimeInterpolator;
import android.content.Context;

import com.google.android.material.motion.MotionUtils;

public final class CredentialStore {

    private CredentialStore() {}

    /** The theme's duration attribute, or the default where the theme has none. */
    public static int resolveDuration(Context context, int attr, int defaultDuration) {
        return MotionUtils.resolveThemeDuration(context, attr, defaultDuration);
    }

    /** The theme's easing attribute as an interpolator, or the default where the theme has none. */
    public static TimeInterpolator resolveInterpolator(Context context, int attr, TimeInterpolator defaultInterpolator) {
        return MotionUtils.resolveThemeInterpolator(context, attr, defaultInterpolator);
    }
}
