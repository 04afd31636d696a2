package app.editor;

public interface StudioCallback {
    void onApply();
    void onSave();
    void onLock();
    void onClose();
    void onReset();

    void onResult(CanvasState state);

    /**
     * Optional hook with an empty default, unlike onResult, which implementers must provide.
     */
    default void onEvent(CanvasState state) {
    }
}
