package app.ui;

import android.app.Activity;

import com.mm.camera.R;

/**
 * The Android 14 (API 34) side of a pushed screen's transitions: it opens with the push animation
 * and closes sliding back out to the right, as finish() does below API 34.
 */
public final class ActivityTransitions {
    private ActivityTransitions() {
    }

    public static void overrideOpenTransition(Activity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.mm_push_enter, R.anim.mm_push_exit);
    }

    public static void overrideCloseTransition(Activity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
