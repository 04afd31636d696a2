/*
 * Receives a numeric value and whether the change is final.
 */
package app.editor;

public interface ValueChangeListener {
    void onValueChanged(double value, boolean finished);
}
