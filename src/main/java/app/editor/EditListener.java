package app.editor;

/**
 * Callbacks from editing controls. onSelect has an empty default, so implementers may leave it
 * out. A drag on a control starts with onRemove(key) (the studio stages the key) and ends with
 * onSelect(key); onOptionChosen carries an action or tool option, onSetting a chosen value,
 * onStringChanged a text, onIndexChanged a colour.
 */
public interface EditListener {
    void onValueChanged(String key, double value, boolean commit);
    void onOptionChosen(String key, String value);
    void onToggle(String key, boolean enabled);
    void onStringChanged(String key, String value);
    default void onSelect(String id) {}
    void onIndexChanged(int index, String id);
    void onRemove(String id);
    void onSetting(String key, String value);
}
