/*
 * Wraps an AccessoryKinds in a ColorGradeResult that carries the owner's negated offset; a
 * FlushCallback is returned unchanged.
 */
package app.device;

public final class OffsetWrapper {
   public final DiagnosticEvent owner;


   public OffsetWrapper(DiagnosticEvent owner) {
      this.owner = owner;
   }

   public AccessoryKinds withOffset(AccessoryKinds kind) {
      AccessoryKinds wrapped;
      if (kind instanceof FlushCallback) {
         wrapped = kind;
      } else {
         wrapped = new ColorGradeResult(-this.owner.getOffset(), kind);
      }

      return wrapped;
   }
}
