/*
 * Callback interface that receives a primitive int value on change.
 */
package app.editor;

public interface IntCallback {
    void onValueChanged(int value);
}
