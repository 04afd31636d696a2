package imageStudioButton;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.mm.camera.FilmRollActivity;
import com.mm.camera.GalleryActivity;
import com.mm.camera.R;
import com.mm.camera.TwoInOneStudioActivity;

/**
 * The Android 14 (API 34) side of the screens' transitions: there the activity declares its own
 * open and close animations once, and finish() no longer calls overridePendingTransition.
 */
public final class EdgeToEdgeUtils {
    private EdgeToEdgeUtils() {
    }

    /** The gallery slides up over the camera and closes with the camera's own animation. */
    public static void setupGallery(GalleryActivity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.mm_slide_in_up, R.anim.mm_hold);
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.camera_close_enter, R.anim.camera_close_exit);
    }

    public static void setupFilmRoll(FilmRollActivity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.mm_slide_in_up, R.anim.mm_hold);
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.camera_close_enter, R.anim.camera_close_exit);
    }

    public static void configureOpenTransition(TwoInOneStudioActivity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.mm_push_enter, R.anim.mm_push_exit);
    }

    public static void configureCloseTransition(TwoInOneStudioActivity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.mm_pop_enter, R.anim.mm_pop_exit);
    }

    /** Sheets (settings, Pro) slide up and leave downwards. */
    public static void enableEdgeToEdge(Activity activity) {
        activity.getWindow().setDecorFitsSystemWindows(false);
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.mm_slide_in_up, R.anim.mm_hold);
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.mm_hold, R.anim.mm_slide_out_down);
    }

    /** Keeps the content clear of the system bars once the window draws behind them. */
    public static void applyInsets(Activity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
        });
        content.requestApplyInsets();
    }
}
