package app.editor;

/**
 * Holds immutable export settings and has two constructors. One normalises preset name, size,
 * format, quality, colour space and progressive flag for the studio. The other keeps the photo
 * editor's values as given. withFormat and withPreset build new instances through the normalising
 * constructor, so every value they produce is clamped again.
 */
public final class ExportOptions {
   public final String presetName;
   public final int width;
   public final int height;
   public final String format;
   public final double quality;
   public final String colorSpace;
   public final boolean progressive;
   /** Custom output size of the photo editor's export, null for the original size. */
   public final Integer pixelWidth;
   public final Integer pixelHeight;
   public final boolean preserveMetadata;

   public ExportOptions(String name, int width, int height, String format, double quality, String colorSpace, boolean progressive) {
      String trimmedName;
      if (name == null) {
         trimmedName = "original";
      } else {
         trimmedName = name.trim();
      }

      // A null name becomes "original", and surrounding spaces are trimmed before lookup. For
      // example, " square " resolves to the "square" preset.
      this.presetName = ExportPresets.findPreset(trimmedName).presetName;
      // Sizes are clamped to 64..32768, so 0 becomes 64.
      this.width = ExportPresets.clampSize(width);
      this.height = ExportPresets.clampSize(height);
      boolean supported;
      // Only "png" and "webp" are kept. Anything else, including null, exports as jpeg.
      if (!"png".equals(format) && !"webp".equals(format)) {
         supported = false;
      } else {
         supported = true;
      }

      String resolvedFormat;
      if (supported) {
         resolvedFormat = format;
      } else {
         resolvedFormat = "jpeg";
      }

      this.format = resolvedFormat;
      double resolvedQuality;
      // Quality is clamped to 0.1..1.0, so 1.5 becomes 1.0 and 0.05 becomes 0.1. NaN or an
      // infinite value falls back to 0.92.
      if (Double.isFinite(quality)) {
         resolvedQuality = Math.min(1.0, Math.max(0.1, quality));
      } else {
         resolvedQuality = 0.92;
      }

      this.quality = resolvedQuality;
      String resolvedColorSpace;
      if ("DisplayP3".equals(colorSpace)) {
         resolvedColorSpace = "DisplayP3";
      } else {
         resolvedColorSpace = "sRGB";
      }

      this.colorSpace = resolvedColorSpace;
      boolean resolvedProgressive;
      // Progressive is kept only when requested and the raw format argument is not "webp".
      if (!"webp".equals(format) && progressive) {
         resolvedProgressive = true;
      } else {
         resolvedProgressive = false;
      }

      this.progressive = resolvedProgressive;
      // Here the pixel size is always the clamped size, never null.
      this.pixelWidth = this.width;
      this.pixelHeight = this.height;
      // The studio's output settings keep their metadata flag in this slot (ImageStudioWorkspace
      // reads and writes it as preserveMetadata).
      this.preserveMetadata = resolvedProgressive;
   }

   /**
    * The photo editor's project export settings, kept as given: EditProject validates them (jpeg,
    * png or webp for photos, mov or mp4 for video). A null size means the original size.
    */
   public ExportOptions(String format, double quality, Integer pixelWidth, Integer pixelHeight, String colorSpace,
         boolean preserveMetadata) {
      // A null width means the original size: preset "original" with width 0. A null height alone
      // still yields "custom" with height 0.
      this.presetName = pixelWidth == null ? "original" : "custom";
      this.width = pixelWidth == null ? 0 : pixelWidth;
      this.height = pixelHeight == null ? 0 : pixelHeight;
      this.format = format;
      this.quality = quality;
      this.colorSpace = colorSpace;
      this.progressive = false;
      this.pixelWidth = pixelWidth;
      this.pixelHeight = pixelHeight;
      this.preserveMetadata = preserveMetadata;
   }

   public final ExportOptions withFormat(String format) {
      // Rebuilds through the normalising constructor. The format is validated, the size is clamped
      // again, and preserveMetadata is taken from the progressive flag.
      return new ExportOptions(this.presetName, this.width, this.height, format, this.quality, this.colorSpace, this.progressive);
   }

   /**
    * Presets that accept a custom size take the clamped custom dimensions. Others use their fixed
    * size. A null preset throws NullPointerException.
    */
   public final ExportOptions withPreset(ExportPreset preset, int customWidth, int customHeight) {
      if (preset == null) {
         throw new NullPointerException("preset");
      } else {
         int presetWidth;
         if (preset.acceptsCustomSize) {
            presetWidth = ExportPresets.clampSize(customWidth);
         } else {
            presetWidth = preset.width;
         }

         int presetHeight;
         if (preset.acceptsCustomSize) {
            presetHeight = ExportPresets.clampSize(customHeight);
         } else {
            presetHeight = preset.height;
         }

         return new ExportOptions(preset.presetName, presetWidth, presetHeight, this.format, this.quality, this.colorSpace, this.progressive);
      }
   }
}
