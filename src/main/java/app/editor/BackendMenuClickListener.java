/*
 * Handles a tap on one entry of a popup menu. It stores the entry's index on the chip and repaints
 * the chip's icon with a swatch for that index. It then reports the index and backend id to the
 * panel's listener and closes the popup.
 */
package app.editor;

import android.view.View;
import android.widget.PopupWindow;

public final class BackendMenuClickListener implements View.OnClickListener {
    public final CompactPanelView menu;
    public final ActionChip itemHolder;
    public final int index;
    public final String backendId;
    public final PopupWindow popupWindow;

    @Override
    public final void onClick(View view) {
        CompactPanelView menu = this.menu;
        ActionChip item = this.itemHolder;
        int selected = this.index;
        item.selectedIndex = selected;
        item.iconView.setBackground(
                item.owner.makeSwatch(selected, true)
        );
        EditListener itemListener = menu.listener;
        // The listener is optional. With none set, the chip still keeps the new selection and the
        // popup still closes.
        if (itemListener != null) {
            itemListener.onIndexChanged(selected, backendId);
        }
        popupWindow.dismiss();
    }
    public BackendMenuClickListener(
            CompactPanelView menu,
            ActionChip itemHolder,
            int index,
            String backendId,
            PopupWindow popupWindow) {
        this.menu = menu;
        this.itemHolder = itemHolder;
        this.index = index;
        this.backendId = backendId;
        this.popupWindow = popupWindow;
    }
}
