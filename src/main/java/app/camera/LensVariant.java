/*
 * Builds lists of named lens variants attached to a camera option, giving each one a generated id
 * and an optional subtitle.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LensVariant {
   public final String id;
   public final String name;
   public final String subtitle;
   public final CameraOption parent;

   public LensVariant(String id, String name, CameraOption parent, String subtitle) {
      this.id = id;
      this.name = name;
      this.parent = parent;
      this.subtitle = subtitle;
   }

   public static List<LensVariant> generateVariants(CameraModel model, List<String> names, CameraOption option) {
      // Any null argument, an empty name list or a model with no options yields an empty list.
      if (model != null && names != null && !names.isEmpty() && model.options.length != 0 && option != null) {
         boolean showSubtitle;
         // The option's label becomes the subtitle only when the model has more than one option to
         // tell apart.
         if (model.options.length > 1) {
            showSubtitle = true;
         } else {
            showSubtitle = false;
         }

         ArrayList<LensVariant> variants = new ArrayList<>(names.size());

         for (int i = 0; i < names.size(); ++i) {
            // Ids are unique per index: model "m", option named "nd", index 2 gives
            // "m:generated:nd:2".
            variants.add(new LensVariant(model.id + ":generated:" + option.name + ":" + i, (String) names.get(i), option, showSubtitle ? option.label : null));
         }

         // Callers get a read-only list and cannot add or remove variants.
         return Collections.unmodifiableList(variants);
      } else {
         return Collections.emptyList();
      }
   }
}
