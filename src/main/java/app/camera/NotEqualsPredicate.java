/*
 * Predicate that is true for a string option that RecipeOptions.isOptionAllowed rejects for the
 * expected value, so a filter keeps only disallowed options.
 */
package app.camera;

import java.util.function.Predicate;

public final class NotEqualsPredicate implements Predicate {
   public final int mode;
   public final String expected;

   public NotEqualsPredicate(String expected, int mode) {
      this.mode = mode;
      this.expected = expected;
   }

   @Override
   public final boolean test(Object o) {
      boolean allowed;
      String expected;
      // Every mode runs the same check and negates it, so mode does not change the result.
      switch(this.mode) {
      case 0:
         expected = this.expected;
         allowed = RecipeOptions.isOptionAllowed(expected, (String)o);
         return !allowed;
      case 1:
         expected = this.expected;
         allowed = RecipeOptions.isOptionAllowed(expected, (String)o);
         return !allowed;
      default:
         expected = this.expected;
         allowed = RecipeOptions.isOptionAllowed(expected, (String)o);
         return !allowed;
      }
   }
}
