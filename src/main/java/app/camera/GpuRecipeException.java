/*
 * IOException for a failed GPU recipe, carrying the recipe, a numeric code, the stage's enum name
 * and a detail text alongside the cause.
 */
package app.camera;

import java.io.IOException;

public final class GpuRecipeException extends IOException {
   public final String recipe;
   public final int code;
   public final String backendName;
   public final String detail;

   public GpuRecipeException(String recipe, int code, EffectType stage, String detail, Exception cause) {
      super("GPU recipe diagnostic failure", cause);
      this.recipe = recipe;
      this.code = code;
      String name;
      // A null stage leaves backendName null; otherwise it holds the enum constant's name().
      if (stage == null) {
         name = null;
      } else {
         name = stage.name();
      }

      this.backendName = name;
      this.detail = detail;
   }
}
