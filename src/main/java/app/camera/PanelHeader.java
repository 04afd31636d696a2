/*
 * Draws a fixed-height header for a creator controls panel in MainActivity: a centred title, a
 * right-aligned done label in the alert colour, and a faint one-dp bottom divider. The done label
 * is a pressable action whose bounds onLayout places and whose size onMeasure sets, and drawing
 * happens after the base view draws its own content.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.MainActivity;

public final class PanelHeader extends ActionSceneView {
   public final PressableView doneButton;

   public PanelHeader(MainActivity activity, TransitionRunner runner) {
      super(activity);
      this.setBackgroundColor(Color.rgb(17, 17, 17));
      // The done button is registered through addActionButton with the runner, so a tap on it
      // reaches that runner.
      this.doneButton = this.addActionButton("creator.controls.done", activity.getString(2131690526), runner);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      String title = this.getContext().getString(2131689571);
      // Both labels sit on a baseline 35 dp from the top; the title is centred on half the width
      // and the done label ends 20 dp from the right edge.
      float centerX = (float)this.getWidth() / 2.0F;
      float baseline = this.dpToPx(35.0F);
      Paint.Align align = Paint.Align.CENTER;
      this.drawText(centerX, baseline, 17.0F, -1, canvas, align, title, true);
      String doneLabel = this.getContext().getString(2131690526);
      float rightX = (float)this.getWidth() - this.dpToPx(20.0F);
      baseline = this.dpToPx(35.0F);
      align = Paint.Align.RIGHT;
      this.drawText(rightX, baseline, 17.0F, ActionSceneView.ALERT_COLOR, canvas, align, doneLabel, true);
      Paint paint = this.fillPaint;
      paint.setColor(Color.argb(20, 255, 255, 255));
      // The divider is a 1 dp strip along the bottom edge, painted white at alpha 20 so it shows
      // only faintly over the near-black background.
      canvas.drawRect(0.0F, (float)this.getHeight() - this.dpToPx(1.0F), (float)this.getWidth(), (float)this.getHeight(), paint);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // The hit area spans from width minus 100 dp to width minus 12 dp and from 6 dp to 50 dp,
      // which is 88 dp by 44 dp, the same size onMeasure gives the button.
      RectF bounds = new RectF((float)this.getWidth() - this.dpToPx(100.0F), this.dpToPx(6.0F), (float)this.getWidth() - this.dpToPx(12.0F), this.dpToPx(50.0F));
      this.setActionBounds(this.doneButton, bounds);
      // Action bounds are set before the base layout runs so the base view lays out with the
      // current bounds.
      super.onLayout(changed, left, top, right, bottom);
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The header takes the full offered width and always 56 dp of height, whatever height the
      // parent offers.
      this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), Math.round(this.dpToPx(56.0F)));
      int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(this.dpToPx(88.0F)), Integer.MIN_VALUE);
      int buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.round(this.dpToPx(44.0F)), 1073741824);
      this.doneButton.measure(buttonWidthSpec, buttonHeightSpec);
   }
}
