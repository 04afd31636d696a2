package app.editor;

/**
 * Events reported by the editor. Methods with empty default bodies are optional, and the rest must
 * be implemented by every callback.
 */
public interface EditorCallback {
    void onLayerRenamed(String id, String name);

    void onColorChanged(double r, double g, double b);
    default void onModeChanged(int index) {}
    default void onTransformChanged(int id, double rotation, double scaleX, double scaleY, double markerX, double markerY, double markerRotation, boolean enabled) {}

    void onLoading(boolean isLoading);
    void onError(String message);

    void onClosed();
    void onSaved(String filePath);
    void onFileSaved(String filePath);

    void onRevert();

    void onSelectedKey(String key);

    default void onSelected(int id) {}

    int addLayer(String name, int type, double importStyle, double zLayer, boolean color);

    default void onStepChanged(int step) {}

    void onCropChanged(double left, double top, double right, double bottom);

    void onParamSet(String key, double val, boolean isInt);

    default void onProgress(int value) {}

    void onReset();

    void onDone();

    void onApply();

    void onCancel();

    void onOpened(String engineName);

    void onRemoved(String id);

    void onToggled(String id, boolean visible);

    void onItemChanged(int id, String status);

    default void onOverlayChanged(int id, StickerState overlay) {}
}
