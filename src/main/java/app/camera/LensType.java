/*
 * Describes a lens type by key, label, icon name and built-in flag, and resolves its icon asset
 * path and its display name.
 */
package app.camera;

import android.content.Context;

public final class LensType {
   public final String key;
   public final String label;
   public final String iconName;
   public final boolean builtIn;

   public LensType(String key, String label, String iconName, boolean builtIn) {
      this.key = key;
      this.label = label;
      this.iconName = iconName;
      this.builtIn = builtIn;
   }

   public final String getIconPath() {
      // Builds a relative asset path: iconName "star" gives "UIAssets/Lenses/Types/star.png".
      return "UIAssets/Lenses/Types/" + this.iconName + ".png";
   }

   public final String getLocalizedName(Context context) {
      String key = this.key;
      int resId;
      // Seven known keys map to Android string resources; any other key falls back to the stored
      // label without touching the context.
      switch (key) {
      case "nd":
         resId = 2131690534;
         break;
      case "none":
         resId = 2131690535;
         break;
      case "star":
         resId = 2131690537;
         break;
      case "prism":
         resId = 2131690536;
         break;
      case "fisheye_f":
         resId = 2131690531;
         break;
      case "fisheye_w":
         resId = 2131690532;
         break;
      case "flash_color":
         resId = 2131690533;
         break;
      default:
         return this.label;
      }

      return context.getString(resId);
   }
}
