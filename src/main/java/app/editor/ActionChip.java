package app.editor;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.camera.ClickHandler2;

/**
 * A colour chip of the compact panel. Its icon shows the chosen colour as a swatch (StateUpdater
 * 0 sets selectedIndex and the swatch), and a tap opens the palette popup (ClickHandler2 5).
 */
public final class ActionChip extends FrameLayout {
    public final CompactPanelView owner;
    public final ImageView iconView;
    // The chosen colour value, or -1 when none is stored.
    public int selectedIndex = -1;

    public ActionChip(CompactPanelView owner, CompactParameter parameter) {
        super(owner.getContext());
        this.owner = owner;
        iconView = new ImageView(owner.getContext());
        addView(iconView, new LayoutParams(owner.dp(28), owner.dp(28), Gravity.CENTER));
        setOnClickListener(new ClickHandler2(owner, parameter, this, 5));
    }
}
