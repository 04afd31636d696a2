package studio;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A panel shown over the studio canvas (for one, a sheet of options); back dismisses it. */
public class OverlayPanel extends FrameLayout {
    public OverlayPanel(Context context) {
        super(context);
        setClickable(true);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    /** Hides the panel and takes it off its parent; the view's fields drop it through ActionRunnable 15. */
    public void dismiss() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
