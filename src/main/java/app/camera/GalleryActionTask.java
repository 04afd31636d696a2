/*
 * Dispatches gallery screen commands by integer code: each run() reads the LibraryView and its
 * MediaPickerState, changes selection, filter, delete-confirmation or scroll fields, then asks the
 * view to redraw. Commands that leave the screen or start background work cast listener.host to
 * GalleryActivity. They then either start another activity with the shared launch animations, or
 * show a busy or progress indicator and hand a task to the activity's exportExecutor. Codes 0 to
 * 16 have their own branches; any other value, including negative ones, takes the default branch.
 */
package app.camera;

import android.content.Intent;

import androidx.emoji2.text.j_2;

import com.mm.camera.GalleryActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.editor.ImageStudioActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one of the gallery view's actions, chosen by {@code action}.
 */
public final class GalleryActionTask implements Runnable {
    /**
     * Command code fixed at construction, so one instance always performs the same command each
     * time it runs.
     */
    public final int action;
    public final LibraryView galleryView;

    public GalleryActionTask(LibraryView galleryView, int action) {
        this.action = action;
        this.galleryView = galleryView;
    }

    @Override
    public final void run() {
        LibraryView owner = galleryView;
        switch (action) {
            // Back handling clears an active selection first; only with nothing selected does it
            // finish the host activity, and only when a listener is attached.
            case 0:
                {
                    MediaPickerState model = owner.library;
                    if (model.hasSelection()) {
                        model.clearSelection();
                        owner.refreshAll();
                    } else if (owner.listener != null) {
                        ((GalleryActivity) owner.listener.host).finish();
                    }
                    return;
                }
            case 1:
                // The selection toggle is ignored while busy or when no item is visible, and it
                // always closes the filter panel. With items already selected it clears them
                // instead of setting selectionMode.
                if (!owner.busy && !owner.visibleItems().isEmpty()) {
                    owner.filterOpen = false;
                    MediaPickerState model = owner.library;
                    if (model.hasSelection()) {
                        model.clearSelection();
                    } else {
                        model.selectionMode = true;
                    }
                    owner.refreshAll();
                }
                return;
            case 2:
                {
                    if (owner.listener != null) {
                        GalleryActivity host = (GalleryActivity) owner.listener.host;
                        // The host is flagged with reloadPending before SettingsActivity starts;
                        // the editor launch below sets the same flag.
                        host.reloadPending = true;
                        host.startActivity(new Intent(host, SettingsActivity.class));
                        host.overridePendingTransition(
                                com.mm.camera.R.anim.app_launch_enter,
                                com.mm.camera.R.anim.app_launch_exit);
                    }
                    return;
                }
            case 3:
                {
                    if (owner.listener != null) {
                        GalleryActivity host = (GalleryActivity) owner.listener.host;
                        host.reloadPending = true;
                        Intent intent = new Intent(host, ImageStudioActivity.class);
                        intent.putExtra("com.mm.camera.imageStudio.extra.SOURCE", "mmLibrary");
                        host.startActivity(intent);
                        host.overridePendingTransition(
                                com.mm.camera.R.anim.app_launch_enter,
                                com.mm.camera.R.anim.app_launch_exit);
                    }
                    return;
                }
            case 4:
                {
                    // Resets the view to scope 2: the filter panel, chosen filter, both scroll
                    // offsets and the selection are cleared before grid metrics and filters are
                    // rebuilt, so the rebuild sees a zero offset.
                    owner.filterOpen = false;
                    owner.selectedFilter = null;
                    owner.scrollOffset = 0f;
                    MediaPickerState model = owner.library;
                    model.scope = 2;
                    model.clearSelection();
                    model.refreshStatus();
                    owner.scrollState.offset = 0f;
                    owner.updateGridMetrics();
                    owner.rebuildFilters();
                    owner.refreshAll();
                    return;
                }
            case 5:
                // The filter panel toggles only when not busy and nothing is selected, and it
                // redraws with refreshUi plus invalidate rather than refreshAll.
                if (!owner.busy && !owner.library.hasSelection()) {
                    owner.filterOpen = !owner.filterOpen;
                    owner.refreshUi();
                    owner.invalidate();
                }
                return;
            case 6:
                // Codes 6, 7, 8, 10 and 11 map in order to kind filters 1 to 5.
                owner.selectKindFilter(1);
                return;
            case 7:
                owner.selectKindFilter(2);
                return;
            case 8:
                owner.selectKindFilter(3);
                return;
            case 9:
                // Selecting the pressed item needs no open delete dialog, no busy state and a
                // pressedIndex inside visibleItems; for example pressedIndex 3 with 3 visible
                // items does nothing.
                if (!owner.confirmingDelete && !owner.busy && owner.pressedIndex >= 0) {
                    List<SessionMetadata> items = owner.visibleItems();
                    if (owner.pressedIndex < items.size()) {
                        owner.preSelected = true;
                        // Invalidate runs only when a highlight was actually cleared.
                        if (owner.highlightedKey != null) {
                            owner.highlightedKey = null;
                            owner.invalidate();
                        }
                        String id = items.get(owner.pressedIndex).displayName;
                        MediaPickerState model = owner.library;
                        model.selectionMode = true;
                        // Selection mode is entered regardless, but the item's displayName is
                        // added only when both lookups accept it.
                        if (model.findItem(id) != null && model.containsId(id)) {
                            model.selectedIds.add(id);
                        }
                        owner.performHapticFeedback(0);
                        owner.refreshAll();
                    }
                }
                return;
            case 10:
                owner.selectKindFilter(4);
                return;
            case 11:
                owner.selectKindFilter(5);
                return;
            case 12:
                if (owner.listener != null) {
                    MediaPickerState model = owner.library;
                    // Runs only with a listener and a nonempty selection; the selected items, the
                    // audio flag computed below and code 2 go to GalleryMediaTask.
                    if (model.selectedIds.size() > 0) {
                        List<SessionMetadata> items = model.getSelectedItems();
                        // True unless every selected item has audio.
                        boolean anyWithoutAudio = true;
                        // The scan starts from false and flips on the first item whose hasAudio is
                        // false; for selected items [with audio, without audio] it ends true at
                        // the second item.
                        if (!model.selectedIds.isEmpty()) {
                            anyWithoutAudio = false;
                            Iterator<SessionMetadata> iterator = model.getSelectedItems().iterator();
                            while (iterator.hasNext()) {
                                SessionMetadata item = iterator.next();
                                if (!item.hasAudio) {
                                    anyWithoutAudio = true;
                                    break;
                                }
                            }
                        }

                        GalleryActivity host = (GalleryActivity) owner.listener.host;
                        // With an empty selected list nothing is shown or queued; the busy
                        // indicator is shown before the task is handed to the executor.
                        if (!items.isEmpty()) {
                            host.galleryView.showBusy(host.getString(2131690222), true);
                            GalleryMediaTask task = new GalleryMediaTask(host, items, anyWithoutAudio, 2);
                            host.exportExecutor.execute(task);
                        }
                    }
                }
                return;
            case 13:
                if (owner.listener != null) {
                    MediaPickerState model = owner.library;
                    if (model.selectedIds.size() > 0) {
                        List<SessionMetadata> items = model.getSelectedItems();
                        ((GalleryActivity) owner.listener.host).saveItems(items);
                    }
                }
                return;
            case 14:
                // The delete confirmation opens only when at least one id is selected; code 15
                // closes it without acting.
                if (owner.library.selectedIds.size() != 0) {
                    owner.confirmingDelete = true;
                    owner.refreshAll();
                }
                return;
            case 15:
                owner.confirmingDelete = false;
                owner.refreshAll();
                return;
            case 16:
                {
                    // Selected items are read before the confirmation flag is cleared and the view
                    // redrawn.
                    List<SessionMetadata> items = owner.library.getSelectedItems();
                    owner.confirmingDelete = false;
                    owner.refreshAll();
                    if (owner.listener != null) {
                        if (!items.isEmpty()) {
                            GalleryActivity host = (GalleryActivity) owner.listener.host;
                            List<SessionMetadata> exportable = new ArrayList<>();
                            for (SessionMetadata item : items) {
                                // Only items with hasDepth are passed on; if none qualify, no
                                // progress is shown and nothing is queued. With 5 selected and 2
                                // having depth, progress starts at 0 of 2.
                                if (item.hasDepth) {
                                    exportable.add(item);
                                }
                            }
                            if (!exportable.isEmpty()) {
                                String label = host.getString(2131690192);
                                host.galleryView.showProgress(0, exportable.size(), label);
                                j_2 task = new j_2(host, exportable, label, 14);
                                host.exportExecutor.execute(task);
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    // Every selected item goes to GalleryBatchTask with code 1; progress starts at
                    // 0 of the full selected count, and nothing runs when the list is empty.
                    List<SessionMetadata> items = owner.library.getSelectedItems();
                    owner.confirmingDelete = false;
                    owner.refreshAll();
                    if (owner.listener != null) {
                        if (!items.isEmpty()) {
                            GalleryActivity host = (GalleryActivity) owner.listener.host;
                            String label = host.getString(2131690191);
                            host.galleryView.showProgress(0, items.size(), label);
                            GalleryBatchTask task = new GalleryBatchTask(host, items, label, 1);
                            host.exportExecutor.execute(task);
                        }
                    }
                }
        }
    }

}
