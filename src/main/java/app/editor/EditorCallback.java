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

    // The photo editor's controls name their events as below; the listener implements them under
    // the generic names above, so each one forwards there.

    /** Undo. */
    default void onPrimaryAction() { onApply(); }

    /** Redo. */
    default void onCurveAction() { onRevert(); }

    /** Leave the editor. */
    default void onSecondaryAction() { onCancel(); }

    /** Reset every edit. */
    default void onConfirm() { onReset(); }

    /** Shows the original while on. */
    default void setHighlight(boolean on) { onLoading(on); }

    default void toggleCurveMode() { onClosed(); }

    default void onFilterSelected(String filterId) { onSelectedKey(filterId); }

    default void onValueChanged(String parameter, double value, boolean committed) { onParamSet(parameter, value, committed); }

    /** A sticker chosen from the library ("off" removes them). */
    default void onStickerChanged(String stickerId, boolean committed) { onError(stickerId); }

    /** A tool or parameter tapped in a rail or action bar. */
    default void onParameterSelected(String parameter) { onRemoved(parameter); }

    default void onPresetSelected(String presetGroup, String presetId) { onLayerRenamed(presetGroup, presetId); }

    /** Steps a tool's value by direction (-1 or 1). */
    default void onStep(int direction, String tool) { onItemChanged(direction, tool); }

    /** Resets the given tone curve channel to the identity. */
    void onChannelAction(String channel);
}
