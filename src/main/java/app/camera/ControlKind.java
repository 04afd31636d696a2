/*
 * Lists six kinds of camera control, from output through quick settings.
 */
package app.camera;

public enum ControlKind {
   OUTPUT,
   TEMPERATURE,
   FOCAL_LENGTH,
   EXPOSURE,
   ACCESSORY,
   QUICK;

   private ControlKind() {
   }
}
