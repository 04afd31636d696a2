/*
 * Mutable media picker state: items, the selected ids, scope and kind filters, sort order and load
 * status. getVisibleItems applies the filters on each call, and the membership, pruning and status
 * helpers build on it. Selection and status reflect filter or item changes only when
 * pruneSelection or refreshStatus is called. Ids are matched against each item's displayName.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class MediaPickerState {
    public final ArrayList<SessionMetadata> items = new ArrayList<>();
    /**
     * Insertion order is kept, so getSelectedItems lists items in the order they were selected.
     */
    public final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    public String anchorId;
    public int scope = 1;
    public int kindFilter = 1;
    public int status = 1;
    public boolean descending;
    public boolean selectionMode;
    /** The load failure shown with status 4. */
    public String errorMessage;

    public List<SessionMetadata> getItems() {
        // Returns a read-only copy, so later changes to items do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * scope 2 (darkroom) keeps only negatives (hasDepth). kindFilter 2 keeps favorites (hasAudio),
     * 3 drops video and livePhoto, 4 keeps only video, and 5 keeps only negatives. Any other value
     * lets the item through.
     */
    public List<SessionMetadata> getVisibleItems() {
        final ArrayList<SessionMetadata> out = new ArrayList<>();
        for (SessionMetadata item : items) {
            if (scope == 2 && !item.hasDepth) {
                continue;
            }
            if (kindFilter == 2 && !item.hasAudio) {
                continue;
            }
            if (kindFilter == 3
                    && ("video".equals(item.mediaType)
                    || "livePhoto".equals(item.mediaType))) {
                continue;
            }
            if (kindFilter == 4
                    && !"video".equals(item.mediaType)) {
                continue;
            }
            if (kindFilter == 5 && !item.hasDepth) {
                continue;
            }
            out.add(item);
        }
        return Collections.unmodifiableList(out);
    }

    public SessionMetadata findItem(String id) {
        // Searches all items linearly, ignoring filters. It returns the first match, or null for a
        // null or unknown id.
        if (id == null) {
            return null;
        }
        for (SessionMetadata item : items) {
            if (id.equals(item.displayName)) {
                return item;
            }
        }
        return null;
    }

    public List<SessionMetadata> getSelectedItems() {
        final ArrayList<SessionMetadata> out = new ArrayList<>();
        // Ids with no matching item are skipped, so the result can be shorter than selectedIds.
        for (String id : selectedIds) {
            final SessionMetadata item = findItem(id);
            if (item != null) {
                out.add(item);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public boolean containsId(String id) {
        // Unlike containsItem, only visible items count, and the visible list is rebuilt on every
        // call.
        for (SessionMetadata item : getVisibleItems()) {
            if (item.displayName.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void pruneSelection() {
        final LinkedHashSet<String> visible = new LinkedHashSet<>();
        for (SessionMetadata item : getVisibleItems()) {
            visible.add(item.displayName);
        }
        // Selected ids hidden by the current filters are dropped, and selection mode ends once
        // none are left.
        selectedIds.retainAll(visible);
        if (selectedIds.isEmpty()) {
            selectionMode = false;
        }
    }

    /** Whether the library holds the id, whatever the filters show. */
    public boolean containsItem(String id) {
        return findItem(id) != null;
    }

    public boolean hasSelection() {
        // Also true in selection mode when nothing has been selected yet.
        return !selectedIds.isEmpty() || selectionMode;
    }

    public void clearSelection() {
        selectedIds.clear();
        selectionMode = false;
    }

    public void refreshStatus() {
        // Status values 1 and 4 are kept as they are.
        if (status == 1
                || status == 4) {
            return;
        }
        // Any other status becomes 3 when the filters leave no item visible, and 2 otherwise.
        status = getVisibleItems().isEmpty()
                ? 3 : 2;
    }

    public void sortItems() {
        // Sorts by timestamp, then by displayName when timestamps are equal. reversed() flips both
        // keys in descending mode.
        Comparator<SessionMetadata> comparator =
                Comparator.comparingLong(SessionMetadata::timestamp).thenComparing(item -> item.displayName);
        if (descending) {
            comparator = comparator.reversed();
        }
        items.sort(comparator);
    }
}
