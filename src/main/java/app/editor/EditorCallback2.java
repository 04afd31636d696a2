/*
 * Receives background configuration changes, the blur toggle and five editor actions without
 * arguments.
 */
package app.editor;

public interface EditorCallback2 {

    void applyState(BackgroundConfig config, boolean async);
    void setBlurred(boolean blurred);

    void onApply();
    void onRevert();
    void onSave();
    void onLock();
    void onClose();
}
