/*
 * Builds a color from the stored color's low 24 bits, with the top byte set to round(alpha × 255).
 */
package app.editor;

public final class AlphaTint implements ValueMapper {
   public final int color;

   public AlphaTint(int color) {
      this.color = color;
   }

   @Override
   public final CompactValue mapValue(double alpha) {
      return CompactValue.colorOf(Math.round((float)alpha * 255.0F) << 24 | 16777215 & this.color);
   }
}
