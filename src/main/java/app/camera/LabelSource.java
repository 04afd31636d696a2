/*
 * A single-method interface whose run returns a String.
 */
package app.camera;

public interface LabelSource {
    String run();

}
