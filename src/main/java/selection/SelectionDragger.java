package selection;

import app.camera.SelectionChange;
import app.camera.SessionMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The gallery's sweep selection. A drag from the anchor item to the item under the finger sets
 * every item in between to `selecting`; items swept before but now outside the range go back to
 * how they were when the drag began (baseSelection).
 */
public final class SelectionDragger {
    public final HashSet<String> baseSelection = new HashSet<>();
    /** Every id the sweep has covered, seeded with the selection at the start. */
    public final HashSet<String> touchedIds = new HashSet<>();
    public int anchorIndex = -1;
    public boolean selecting;

    public void reset() {
        baseSelection.clear();
        touchedIds.clear();
        anchorIndex = -1;
        selecting = false;
    }

    public ArrayList<SelectionChange> updatePointer(List items, int index) {
        ArrayList<SelectionChange> changes = new ArrayList<>();
        if (anchorIndex < 0 || anchorIndex >= items.size() || index < 0 || index >= items.size()) {
            return changes;
        }
        LinkedHashSet<String> range = new LinkedHashSet<>();
        for (int i = Math.min(anchorIndex, index); i <= Math.max(anchorIndex, index); i++) {
            range.add(((SessionMetadata) items.get(i)).displayName);
        }
        for (String id : range) {
            touchedIds.add(id);
            changes.add(new SelectionChange(id, selecting));
        }
        for (String id : touchedIds) {
            if (!range.contains(id)) changes.add(new SelectionChange(id, baseSelection.contains(id)));
        }
        return changes;
    }
}
