/*
 * An immutable point whose x and y are both checked by PerspectiveUtils.requireUnitRange on
 * construction. It is read from and written to an I1.t_2 through "x" and "y" entries, and two
 * points are equal when both coordinates differ by at most 1e-7.
 */
package app.editor;

public final class PointValue {
   public final double x;
   public final double y;

   public PointValue(double x, double y) {
      PerspectiveUtils.requireUnitRange(x, "x");
      PerspectiveUtils.requireUnitRange(y, "y");
      this.x = x;
      this.y = y;
   }

   public static PointValue parsePoint(I1.t_2 settings, String name) {
      // The checks short-circuit left to right, so a null settings object or a missing key fails
      // before any entry is read. The name argument only prefixes the error message; the keys read
      // are always "x" and "y".
      if (settings != null && settings.a.containsKey("x") && settings.a.containsKey("y") && settings.q("x") instanceof I1.v_2 && settings.q("y") instanceof I1.v_2 && settings.q("x").i().a instanceof Number && settings.q("y").i().a instanceof Number) {
         return new PointValue(settings.q("x").d(), settings.q("y").d());
      } else {
         throw new IllegalArgumentException(name.concat(" must contain numeric x/y"));
      }
   }

   public final I1.t_2 toJson() {
      I1.t_2 json;
      (json = new I1.t_2()).n("x", this.x);
      json.n("y", this.y);
      return json;
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof PointValue)) {
         return false;
      } else {
         PointValue point = (PointValue)other;
         // Example: (0.5, 0.2) equals (0.50000005, 0.2) because the difference of 5e-8 is within
         // the tolerance.
         return Math.abs(this.x - point.x) <= 0.0000001D && Math.abs(this.y - point.y) <= 0.0000001D;
      }
   }

   @Override
   public final int hashCode() {
      // equals uses a tolerance, so chains of nearby points are all equal; only a constant hash agrees with it.
      return 31;
   }

}
