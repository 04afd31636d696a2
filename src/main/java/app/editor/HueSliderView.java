package app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws and edits the hsv array of a ColorPickerView. In hue mode it shows a rainbow track with a
 * knob. Otherwise it shows a saturation–value square whose knob x is saturation and y is inverted
 * value. Touches write the new components straight into picker.hsv and call pushColor so the
 * picker updates.
 */
public final class HueSliderView extends View {
   public final ColorPickerView controller;
   /**
    * Flag 1 is ANTI_ALIAS_FLAG.
    */
   public final Paint paint = new Paint(1);
   public final boolean hue;

   @Override
   public final void onDraw(Canvas canvas) {
      ColorPickerView picker = this.controller;
      // The 11 dp inset keeps the 10 dp knob and its stroke inside the view at both ends of the
      // hue track.
      float inset = picker.dp(11.0F);
      float trackWidth = Math.max(1.0F, (float)this.getWidth() - inset * 2.0F);
      Paint paint = this.paint;
      float[] hsv = picker.hsv;
      boolean hueMode = this.hue;
      if (hueMode) {
         int[] colors = new int[13];

         // Thirteen stops at 30° steps run from 0° to 360°, so the track ends on the same red it
         // starts with.
         for(int i = 0; i < 13; ++i) {
            colors[i] = Color.HSVToColor(new float[]{(float)(i * 30), 1.0F, 1.0F});
         }

         paint.setShader(new LinearGradient(inset, 0.0F, (float)this.getWidth() - inset, 0.0F, colors, (float[])null, Shader.TileMode.CLAMP));
         canvas.drawRect(inset, (float)this.getHeight() / 2.0F - picker.dp(2.0F), (float)this.getWidth() - inset, (float)this.getHeight() / 2.0F + picker.dp(2.0F), paint);
         paint.setShader((Shader)null);
      } else {
         // Horizontal white-to-full-hue gives saturation. The second pass overlays a vertical
         // transparent-to-black gradient for value.
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)this.getWidth(), 0.0F, -1, Color.HSVToColor(new float[]{hsv[0], 1.0F, 1.0F}), Shader.TileMode.CLAMP));
         canvas.drawRoundRect(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), picker.dp(12.0F), picker.dp(12.0F), paint);
         paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float)this.getHeight(), 0, -16777216, Shader.TileMode.CLAMP));
         canvas.drawRoundRect(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), picker.dp(12.0F), picker.dp(12.0F), paint);
         paint.setShader((Shader)null);
      }

      paint.setColor(-1);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(picker.dp(2.0F));
      float knobX;
      if (hueMode) {
         // For example, with an 11 px inset and a 222 px width the track is 200 px, so hue 180
         // puts the knob at 11 + 0.5 × 200 = 111.
         knobX = inset + hsv[0] / 360.0F * trackWidth;
      } else {
         knobX = hsv[1] * (float)this.getWidth();
      }

      float knobY;
      if (hueMode) {
         knobY = (float)this.getHeight() / 2.0F;
      } else {
         knobY = (float)this.getHeight() * (1.0F - hsv[2]);
      }

      canvas.drawCircle(knobX, knobY, picker.dp(10.0F), paint);
      // The paint goes back to fill so the next draw's gradients fill rather than stroke.
      paint.setStyle(Paint.Style.FILL);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      boolean disallowIntercept;
      // Actions 1 and 3 are UP and CANCEL. Until then the parent may not intercept, so scrolling
      // can't steal the drag.
      if (event.getActionMasked() != 1 && event.getActionMasked() != 3) {
         disallowIntercept = true;
      } else {
         disallowIntercept = false;
      }

      this.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
      // Only DOWN (0) and MOVE (2) change the colour.
      if (event.getActionMasked() == 0 || event.getActionMasked() == 2) {
         boolean hueMode = this.hue;
         ColorPickerView picker = this.controller;
         float inset;
         if (hueMode) {
            inset = picker.dp(11.0F);
         } else {
            inset = 0.0F;
         }

         // inset is reused as the 0..1 fraction across the track. For example, x = 111 on the 200
         // px hue track above gives 0.5, which is hue 180.
         inset = Math.max(0.0F, Math.min(1.0F, (event.getX() - inset) / Math.max(1.0F, (float)this.getWidth() - 2.0F * inset)));
         float[] hsv;
         if (hueMode) {
            hsv = picker.hsv;
            hsv[0] = inset * 360.0F;
         } else {
            hsv = picker.hsv;
            hsv[1] = inset;
            // Value is taken from y, so the top edge is 1 and the bottom edge is 0.
            hsv[2] = 1.0F - Math.max(0.0F, Math.min(1.0F, event.getY() / (float)this.getHeight()));
         }

         picker.pushColor();
      }

      return true;
   }

   public HueSliderView(ColorPickerView controller, boolean hue) {
      super(controller.getContext());
      this.controller = controller;
      this.hue = hue;
   }
}
