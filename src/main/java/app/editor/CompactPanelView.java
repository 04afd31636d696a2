package app.editor;

import android.content.Context;
import android.widget.FrameLayout;

public final class CompactPanelView extends FrameLayout {
    public CompactPanelView(Context context) {
        super(context);
    }
}
