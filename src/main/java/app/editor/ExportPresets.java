/*
 * Holds a static, unmodifiable table of export presets and the helpers that ExportOptions relies
 * on. They clamp sizes, look up presets by name, build default export settings and compute an
 * aspect-fill scale and offset.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.ConstantLookups;
import app.camera.MergeRange;

public abstract class ExportPresets {
   public static final List presets;

   static {
      // The first entry, "original", is the fallback for a null name.
      List presetList = Arrays.asList(new ExportPreset[]{new ExportPreset(0, 0, "original", true), new ExportPreset(2048, 2048, "square", false), new ExportPreset(2048, 2560, "fourFive", false), new ExportPreset(2048, 2731, "threeFour", false), new ExportPreset(2048, 3072, "twoThree", false), new ExportPreset(1440, 2560, "nineSixteen", false), new ExportPreset(2560, 1440, "sixteenNine", false), new ExportPreset(2480, 3508, "a4", false), new ExportPreset(1290, 2796, "wallpaper", false), new ExportPreset(2048, 2048, "custom", false)});
      presets = Collections.unmodifiableList(presetList);
   }

   public static MergeRange aspectFill(double srcWidth, double srcHeight, double dstWidth, double dstHeight) {
      if (Double.isFinite(srcWidth) && Double.isFinite(srcHeight) && Double.isFinite(dstWidth) && Double.isFinite(dstHeight) && srcWidth > 0.0D && srcHeight > 0.0D && dstWidth > 0.0D && dstHeight > 0.0D) {
         // The larger ratio makes the source cover the destination, and the offsets centre it. For
         // example, source 100×50 into 200×200 gives scale 4, size 400×200 and offsets (-100, 0).
         double scale = Math.max(dstWidth / srcWidth, dstHeight / srcHeight);
         return new MergeRange(scale, (dstWidth - srcWidth * scale) * 0.5D, (dstHeight - srcHeight * scale) * 0.5D, false);
      } else {
         throw new IllegalArgumentException("Image Studio aspect-fill dimensions are invalid");
      }
   }

   public static ExportOptions defaultExport(int width, int height) {
      return new ExportOptions("original", width, height, "jpeg", 0.92D, "sRGB", true);
   }

   public static int clampSize(int size) {
      // For example, 10 becomes 64 and 40000 becomes 32768.
      return Math.min(32768, Math.max(64, size));
   }

   public static ExportPreset findPreset(String name) {
      List presetList = presets;
      if (name == null) {
         return (ExportPreset)presetList.get(0);
      }

      // Names must match exactly, including case.
      for (ExportPreset preset : (List<ExportPreset>)presetList) {
         if (preset.presetName.equals(name)) {
            return preset;
         }
      }

      // A name with no match is resolved by ConstantLookups.getFromEnd over the same list.
      return (ExportPreset)ConstantLookups.getFromEnd(presetList, 1);
   }
}
