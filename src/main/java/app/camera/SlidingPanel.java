package app.camera;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A panel that slides in from the bottom edge and slides out again when collapsed. */
public final class SlidingPanel extends FrameLayout {
    public static final long SLIDE_MS = 220L;

    public SlidingPanel(Context context) {
        super(context);
    }

    /** Slides the panel out (animate) or hides it at once; it is GONE afterwards. */
    public void collapse(boolean animate) {
        animate().cancel();
        if (!animate || getHeight() == 0) {
            setTranslationY(getHeight());
            setVisibility(View.GONE);
            return;
        }
        animate().translationY(getHeight()).setDuration(SLIDE_MS).withEndAction(() -> setVisibility(View.GONE)).start();
    }
}
