/*
 * Callback set for studio actions plus delivery of a DesignLayers result; onEvent defaults to
 * doing nothing.
 */
package app.editor;

public interface StudioCallback {
    /** Undo. */
    void onApply();
    /** Redo. */
    void onRevert();
    void onSave();
    void onLock();
    void onClose();
    void onReset();

    void onResult(DesignLayers state);

    default void onEvent(DesignLayers state) {
    }
}
