package studio;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the studio's tool panels below the canvas. On reopen the activity detaches it from the old
 * CollageEditorView and hands it to the new one, so the open panels survive.
 */
public class PanelHost extends FrameLayout {
    public PanelHost(Context context) {
        super(context);
        setClickable(true);
    }
}
