package app.editor;

import java.util.ArrayList;

/**
 * Events of the privacy-mask workspace (PrivacyWorkspace.listener): closing, the toolbar actions,
 * region selection and edits, and the reordered region list.
 */
public interface EditorCallbacks {
    void onClose();

    void onDismiss();

    /** The region with this id now has the given mask settings. */
    void onSelect(String regionId, PrivacyMask region);

    /** Removes the region with this id. */
    void onText(String regionId);

    /** Undo. */
    void onApply();

    /** Redo. */
    void onRevert();

    void onSave();

    void onLock();

    /** Selects the region with this id. */
    void onAction(String regionId);

    /** The workspace's regions, in their new order. */
    default void onItems(ArrayList regions) {}
}
