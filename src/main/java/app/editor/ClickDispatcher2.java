/*
 * Routes a click on one of two item views to its action: flag 0 treats the view as a
 * ThumbnailItemView and runs an ActionRunnable, and any other flag treats it as an
 * IconToggleButton and passes its label to a StickerPanel's listener. Both casts assume the
 * constructor received the matching pair of view and action.
 */
package app.editor;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Click listener for two kinds of item view, chosen by {@link #flag}.
 */
public final class ClickDispatcher2 implements View.OnClickListener {
    public final int flag;
    public final FrameLayout view;
    public final Object action;

    public ClickDispatcher2(FrameLayout view, Object action, int flag) {
        this.flag = flag;
        this.view = view;
        this.action = action;
    }

    @Override
    public void onClick(View ignored) {
        switch (flag) {
            case 0:
                ThumbnailItemView kind = (ThumbnailItemView) view;
                if (kind.isEnabled()) {
                    ((ActionRunnable) action).run();
                }
                return;
            default:
                IconToggleButton selected = (IconToggleButton) view;
                // A disabled button or an empty label sends nothing, and a panel whose listener is
                // null drops the click.
                if (selected.isEnabled() && selected.label.length() > 0) {
                    ToolCallback listener =
                            ((StickerPanel) action).listener;
                    if (listener != null) {
                        listener.onLoaded(selected.label);
                    }
                }
        }
    }
}
