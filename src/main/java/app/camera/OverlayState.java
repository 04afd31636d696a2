/*
 * An immutable overlay value holding index, scale, level, optional offsets, and label, range,
 * unit, start/end and text fields. The short constructor derives the descriptive fields from the
 * level through CameraMediaUtils. The full constructor stores every field as given, and the copy
 * methods build new instances instead of mutating. applyTransform passes a state through the
 * capabilities object's resolveRequest, resets whatever its flags do not keep, and resolves the
 * result again.
 */
package app.camera;

public final class OverlayState {
   public final int index;
   public final Double maxValue;
   public final String unit;
   public final Double startValue;
   public final Double endValue;
   public final String text;
   /**
    * Offsets are boxed so they can be null; applyTransform sets both to null whenever scale is not
    * kept.
    */
   public final Float offsetX;
   public final Float offsetY;
   public final float scale;
   public final int level;
   public final String label;
   public final Double minValue;

   /**
    * Label and unit both come from modeLabel(level), and minValue and startValue both come from
    * modeValue(level). maxValue and endValue become 0.0 only when modeValue is non-null, so a
    * level with no value leaves all four numbers null, and text is always null.
    */
   public OverlayState(int index, float scale, int level, Float offsetX, Float offsetY) {
      this(index, scale, level, CameraMediaUtils.modeLabel(level), CameraMediaUtils.modeValue(level), CameraMediaUtils.modeValue(level) == null ? null : 0.0D, CameraMediaUtils.modeLabel(level), CameraMediaUtils.modeValue(level), CameraMediaUtils.modeValue(level) == null ? null : 0.0D, (String)null, offsetX, offsetY);
   }

   public OverlayState(int index, float scale, int level, String label, Double minValue, Double maxValue, String unit, Double startValue, Double endValue, String text, Float offsetX, Float offsetY) {
      this.index = index;
      this.scale = scale;
      this.level = level;
      this.label = label;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.unit = unit;
      this.startValue = startValue;
      this.endValue = endValue;
      this.text = text;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   /**
    * A null capabilities object returns the state unchanged. Example: keepLevel false, keepIndex
    * true, keepScale false, applied to index 3, scale 2.0 and offsets (5, 6), gives the default
    * AWB level with its derived fields, index 3, scale 1.0 and null offsets.
    */
   public static OverlayState applyTransform(CameraCapabilities3 capabilities, OverlayState state, boolean keepLevel, boolean keepIndex, boolean keepScale) {
      if (capabilities == null) {
         return state;
      } else {
         state = capabilities.resolveRequest(state);
         int defaultLevel = capabilities.defaultAwbMode();
         if (!keepLevel) {
            Float offsetX = state.offsetX;
            Float offsetY = state.offsetY;
            // Rebuilding through the short constructor replaces label, range, unit and text with
            // the values derived from the default level, and drops any text.
            state = new OverlayState(state.index, state.scale, defaultLevel, offsetX, offsetY);
         }

         int index;
         if (keepIndex) {
            index = state.index;
         } else {
            index = 0;
         }

         float scale = 1.0F;
         if (keepScale) {
            scale = state.scale;
         }

         Float offsetY = null;
         Float offsetX;
         // Both offsets follow the keepScale flag, not a flag of their own.
         if (keepScale) {
            offsetX = state.offsetX;
         } else {
            offsetX = null;
         }

         if (keepScale) {
            offsetY = state.offsetY;
         }

         return capabilities.resolveRequest(state.withValues(index, scale, state.level, offsetX, offsetY));
      }
   }

   /**
    * Keeps this instance's index, scale and offsets, and takes level, label, range, unit,
    * start/end values and text from the argument.
    */
   public final OverlayState copyFrom(OverlayState values) {
      float scale = this.scale;
      Double minValue = values.minValue;
      Double maxValue = values.maxValue;
      Double endValue = values.endValue;
      String text = values.text;
      return new OverlayState(this.index, scale, values.level, values.label, minValue, maxValue, values.unit, values.startValue, endValue, text, this.offsetX, this.offsetY);
   }

   /**
    * Replaces only the five positional fields and carries the descriptive fields over unchanged;
    * unlike the short constructor, it does not derive them again from the new level.
    */
   public final OverlayState withValues(int index, float scale, int level, Float offsetX, Float offsetY) {
      return new OverlayState(index, scale, level, this.label, this.minValue, this.maxValue, this.unit, this.startValue, this.endValue, this.text, offsetX, offsetY);
   }
}
