/*
 * Immutable value pairing a grid scroll position with an offset. Two values are equal only when
 * both fields match, and hashCode and toString are built from the same two fields.
 */
package app.editor;

public final class GridScrollState {

   public final int offset;
   public final int position;

   public GridScrollState(int position, int offset) {
      this.position = position;
      this.offset = offset;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof GridScrollState)) return false;

      int otherPosition = ((GridScrollState) other).position;
      if (this.position != otherPosition) return false;

      return this.offset == ((GridScrollState) other).offset;
   }

   @Override
   public int hashCode() {
      // Integer.hashCode returns the int itself, so the hash is 31 * position + offset; position 2
      // with offset 5 gives 67.
      int result = Integer.hashCode(this.position) * 31;
      return Integer.hashCode(this.offset) + result;
   }

   @Override
   public String toString() {
      return "GridScrollState(position=" + this.position + ", offset=" + this.offset + ")";
   }
}
