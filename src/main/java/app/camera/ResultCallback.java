/*
 * Single-method callback that receives an ActionEvent.
 */
package app.camera;

public interface ResultCallback {
    void deliver(ActionEvent event);
}
