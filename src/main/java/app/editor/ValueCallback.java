/*
 * Passes a changed value as a String to one listener method.
 */
package app.editor;

public interface ValueCallback {
    void onValueChanged(String value);
}
