/*
 * Exposes one slot of a DiagnosticEvent's cornerValues array, picked by index, as a float
 * property. getValue returns 0 when the array is null. setValue acts only when the array exists
 * and the value changes: it stores the value, pushes a new inset onto the dispatcher's
 * MaterialButton when a dispatcher is set, and invalidates the drawable.
 */
package app.device;

import com.google.android.material.button.MaterialButton;

import app.input.CallbackDispatcher;

public final class CornerRadiusProperty extends app.transfer.CompatUtils {
   public final int index;

   public CornerRadiusProperty(int index) {
      this.index = index;
   }

   @Override
   public final float getValue(AnimatedTarget target) {
      DiagnosticEvent drawable = (DiagnosticEvent)target;
      float[] values = drawable.cornerValues;
      return values != null ? values[this.index] : 0.0F;
   }

   @Override
   public final void setValue(AnimatedTarget target, float value) {
      DiagnosticEvent drawable = (DiagnosticEvent)target;
      float[] values = drawable.cornerValues;
      if (values != null) {
         int position = this.index;
         // An equal value returns early, so an unchanged frame causes no button refresh and no
         // redraw.
         if (values[position] != value) {
            values[position] = value;
            CallbackDispatcher dispatcher = drawable.dispatcher;
            if (dispatcher != null) {
               // The inset is 11% of the extent, truncated; for example, an extent of 100 gives
               // 11.
               int inset = (int)(drawable.getExtent() * 0.11F);
               MaterialButton button = (MaterialButton)dispatcher.view;
               if (button.P != inset) {
                  button.P = inset;
                  button.w();
                  button.invalidate();
               }
            }

            drawable.invalidateSelf();
         }

      }
   }
}
