/*
 * Shows the FilterItem list of a StickerPanel as rows of IconToggleButton views and tracks one
 * selected identifier. A full bind sets the button's label, tags and description, clears its image
 * and starts a thumbnail load. select refreshes only the old and new rows with a "selection"
 * payload, and the payload bind path then updates just the selected and highlighted state. Item
 * ids come from identifier hash codes, so they stay stable across updates.
 */
package app.editor;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StickerAdapter extends RecyclerView.Adapter {
    /**
     * Passed to every button's applyState along with its selected flag.
     */
    public boolean highlight;

    public final StickerPanel panel;

    public List items;

    /**
     * Starts as "off"; when no item has this identifier, no row shows as selected.
     */
    public String selectedIdentifier;

    public StickerAdapter(StickerPanel stickerPanel) {
        this.panel = stickerPanel;
        List list = CollectionsKt.emptyList();
        this.items = list;
        this.selectedIdentifier = "off";
        setHasStableIds(true);
    }

    @Override // RecyclerView.Adapter
    public final int getItemCount() {
        return this.items.size();
    }

    @Override // RecyclerView.Adapter
    public final long getItemId(int position) {
        // Two identifiers with equal hash codes would get the same stable id.
        return ((FilterItem) this.items.get(position)).identifier.hashCode();
    }

    @Override // RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEntry((HostedView) viewHolder, position);
    }

    @Override // RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        Context context = viewGroup.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        StickerPanel stickerPanel = this.panel;
        IconToggleButton iconToggleButton = new IconToggleButton(stickerPanel, context);
        // In sticking mode the height is a quarter of the parent width less 20dp, minus 4dp: a
        // 1080px parent at density 3 gives 1020/4 - 12 = 243px. Otherwise it is a fixed 56dp.
        int itemHeight = stickerPanel.sticking ? ((viewGroup.getWidth() - stickerPanel.dpToPx(20.0f)) / 4) - stickerPanel.dpToPx(4.0f) : stickerPanel.dpToPx(56.0f);
        // Keeps sticking rows at least 54dp high on narrow parents.
        if (stickerPanel.sticking && itemHeight < stickerPanel.dpToPx(54.0f)) {
            itemHeight = stickerPanel.dpToPx(54.0f);
        }
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, itemHeight);
        int margin = stickerPanel.dpToPx(2.0f);
        layoutParams.setMargins(margin, margin, margin, margin);
        iconToggleButton.setLayoutParams(layoutParams);
        return new HostedView(iconToggleButton);
    }

    public final void bindEntry(HostedView hostedView, int position) {
        FilterItem filterItem = (FilterItem) this.items.get(position);
        boolean selected = Intrinsics.areEqual(((FilterItem) this.items.get(position)).identifier, this.selectedIdentifier);
        boolean highlighted = this.highlight;
        Intrinsics.checkNotNullParameter(filterItem, "entry");
        IconToggleButton iconToggleButton = hostedView.host;
        iconToggleButton.getClass();
        String identifier = filterItem.identifier;
        Intrinsics.checkNotNullExpressionValue(identifier, "identifier");
        iconToggleButton.label = identifier;
        iconToggleButton.setTag("photo.editor.sticker.material.".concat(identifier));
        iconToggleButton.setContentDescription(filterItem.description);
        ImageView imageView = iconToggleButton.iconView;
        imageView.setTag("photo.editor.sticker.material." + identifier + ".thumbnail");
        // Clears the image so a reused view does not show the previous item's thumbnail while the
        // new one loads.
        imageView.setImageBitmap(null);
        iconToggleButton.applyState(selected, highlighted);
        ExecutorService executorService = ThumbnailLoader.executor;
        Context applicationContext = iconToggleButton.getContext().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        ThumbnailLoader.load(applicationContext, filterItem, new ThumbnailApplier(iconToggleButton, filterItem));
    }

    public final void select(String identifier) {
        Intrinsics.checkNotNullParameter(identifier, "identifier");
        if (Intrinsics.areEqual(this.selectedIdentifier, identifier)) {
            return;
        }
        // Finds the old row before selectedIdentifier is overwritten; it stays -1 if the old
        // identifier, such as the initial "off", is not in the list.
        Iterator it = this.items.iterator();
        int previousIndex = 0;
        while (true) {
            if (!it.hasNext()) {
                previousIndex = -1;
                break;
            } else if (Intrinsics.areEqual(((FilterItem) it.next()).identifier, this.selectedIdentifier)) {
                break;
            } else {
                previousIndex++;
            }
        }
        this.selectedIdentifier = identifier;
        Iterator it2 = this.items.iterator();
        int newIndex = 0;
        while (true) {
            if (!it2.hasNext()) {
                newIndex = -1;
                break;
            } else if (Intrinsics.areEqual(((FilterItem) it2.next()).identifier, identifier)) {
                break;
            } else {
                newIndex++;
            }
        }
        // Rows not found are skipped; only the one or two rows involved are refreshed.
        if (previousIndex >= 0) {
            notifyItemRangeChanged(previousIndex, 1, "selection");
        }
        if (newIndex >= 0) {
            notifyItemRangeChanged(newIndex, 1, "selection");
        }
    }

    @Override // RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List list) {
        HostedView hostedView = (HostedView) viewHolder;
        Intrinsics.checkNotNullParameter(list, "payloads");
        // Any payload, such as "selection" from select, updates only the state and keeps the
        // loaded thumbnail; an empty payload list falls back to a full bind.
        if (!list.isEmpty()) {
            boolean selected = Intrinsics.areEqual(((FilterItem) this.items.get(position)).identifier, this.selectedIdentifier);
            boolean highlighted = this.highlight;
            hostedView.host.applyState(selected, highlighted);
            return;
        }
        bindEntry(hostedView, position);
    }
}
