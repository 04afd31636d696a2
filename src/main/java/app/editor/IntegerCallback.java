/*
 * Callback interface that receives a boxed Integer value, which may be null.
 */
package app.editor;

public interface IntegerCallback {
    void onValueChanged(Integer value);
}
