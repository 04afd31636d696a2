/*
 * Holds the chosen back-facing lens and returns it for lens lookups, answering the fixed "front"
 * identifier when the front camera is asked for.
 */
package app.camera;

public final class BackLensSelection {
   public String backLensId;

   public synchronized void setBackLensId(String lensId) {
      // Rejects "front" and any id CameraMediaUtils does not recognise, leaving the previous value
      // unchanged.
      if (CameraMediaUtils.isKnownLensType(lensId) && !"front".equals(lensId)) {
         this.backLensId = lensId;
      } else {
         throw new IllegalArgumentException("A back-facing lens identifier is required");
      }
   }

   public synchronized String getLensId(boolean front) {
      return front ? "front" : this.backLensId;
   }
}
