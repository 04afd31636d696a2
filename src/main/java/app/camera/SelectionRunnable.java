/*
 * Handles a tap on the library view by index. Action 0 treats index as a grid item: with a
 * selection active it toggles the item's displayName in selectedIds, and otherwise it opens the
 * item's detail through the listener. Any other action picks a filter entry and closes the filter
 * list. It then resets scrolling, prunes the selection, and refreshes the grid and thumbnails.
 * Out-of-range indexes do nothing.
 */
package app.camera;

public final class SelectionRunnable implements Runnable {
    public final int action;
    public final LibraryView owner;
    public final int index;

    public SelectionRunnable(LibraryView owner, int index, int action) {
        this.action = action;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // The default block is written first, but matching is by value, so action 0 always
            // runs the block below.
            default -> {
                LibraryView owner = this.owner;
                int index = this.index;
                if (index >= 0 && index < owner.filterEntries.size()) {
                    FilterEntry entry = (FilterEntry) owner.filterEntries.get(index);
                    owner.filterOpen = false;
                    owner.selectedFilter = entry.key;
                    owner.scrollOffset = 0.0f;
                    owner.library.kindFilter = 1;
                    owner.library.pruneSelection();
                    owner.library.refreshStatus();
                    owner.scrollState.offset = 0.0f;
                    owner.updateGridMetrics();
                    owner.restoreScroll();
                    owner.refreshAll();
                    owner.requestThumbnails();
                }
            }
            case 0 -> {
                LibraryView owner = this.owner;
                int index = this.index;
                if (index >= 0 && index < owner.itemKeys.length) {
                    String key = owner.itemKeys[index];
                    SessionMetadata item = owner.library.findItem(key);
                    if (item != null) {
                        if (owner.library.hasSelection()) {
                            if (item.displayName != null && owner.library.containsId(item.displayName)) {
                                owner.library.selectionMode = true;
                                // remove returns false when the id was absent, so this pair
                                // toggles membership; when containsId is false, nothing changes
                                // beyond the refresh.
                                if (!owner.library.selectedIds.remove(item.displayName)) {
                                    owner.library.selectedIds.add(item.displayName);
                                }
                            }
                            owner.refreshAll();
                        } else if (owner.listener != null) {
                            owner.listener.openImageDetail(item);
                        }
                    }
                }
            }
        }
    }
}
