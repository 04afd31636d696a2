/*
 * A vertical LinearLayout that holds one inner content layout. setExpanded switches that content
 * between visible and gone, either at once or with an alpha fade.
 */
package app.camera;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A section whose content shows or folds away; its SectionHeader toggles it. */
public final class CollapsibleSection extends LinearLayout {
    public final LinearLayout content;
    /**
     * Starts true to match the content, which is added visible.
     */
    public boolean expanded = true;

    public CollapsibleSection(Context context) {
        super(context);
        setOrientation(VERTICAL);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows or folds the content, fading over durationMs (0 = at once). */
    public void setExpanded(boolean expanded, long durationMs) {
        this.expanded = expanded;
        // Cancelling first keeps a pending fold-out from running its end action. That end action
        // would set GONE on content that has just been expanded again.
        content.animate().cancel();
        if (durationMs <= 0L) {
            content.setAlpha(1f);
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            return;
        }
        if (expanded) {
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            content.animate().alpha(1f).setDuration(durationMs).start();
        } else {
            content.animate().alpha(0f).setDuration(durationMs).withEndAction(() -> {
                content.setVisibility(View.GONE);
                // Alpha returns to 1 so that a later instant show starts fully opaque.
                content.setAlpha(1f);
            }).start();
        }
    }
}
