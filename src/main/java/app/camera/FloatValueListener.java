/*
 * Callback interface that receives one float value when it changes.
 */
package app.camera;

public interface FloatValueListener {
    void onValueChanged(float f);
}
