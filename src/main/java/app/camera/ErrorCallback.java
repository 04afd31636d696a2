/*
 * Callback that receives a failing source object and the exception raised.
 */
package app.camera;

public interface ErrorCallback {
   void onFailure(Object source, Exception error);
}
