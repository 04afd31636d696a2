/*
 * Holds the state from which DiagnosticEvent drawables are created. newDrawable builds a new
 * DiagnosticEvent over this state and marks it as coming from a constant state that needs a state
 * update. The copy constructor gives a drawable its own state, while shape, shadow renderer and
 * tint lists stay shared with the source.
 */
package app.device;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.shadow.ShadowRenderer;

public class ShapeConstantState extends Drawable.ConstantState {
   public ShapeAppearance shape;
   public float radius;
   public ColorStateList fillTint = null;
   public ColorStateList strokeTint = null;
   public ColorStateList rippleTint = null;
   public PorterDuff.Mode tintMode;
   public int alpha;
   public float scaleX;
   public float scaleY;
   public float translationX;
   public float translationY;
   public int gravity;
   public int flags;
   public ShadowRenderer shadowRenderer;
   public Rect padding;
   public Paint.Style paintStyle;

   @Override
   public final int getChangingConfigurations() {
      // Returning 0 reports that this state depends on no configuration changes.
      return 0;
   }

   @Override
   public Drawable newDrawable() {
      DiagnosticEvent drawable = new DiagnosticEvent(this);
      drawable.fromConstantState = true;
      drawable.needsStateUpdate = true;
      return drawable;
   }

   /**
    * Defaults are set first, then every field is taken from otherState. Shape, shadowRenderer and the
    * tint lists are shared references. Only padding is copied into a new Rect, so the two states
    * never share a padding Rect.
    */
   public ShapeConstantState(ShapeConstantState otherState) {
      // The defaults match the single-argument constructor. All of them are then overwritten from
      // otherState except padding, which stays null when the source has none.
      this.tintMode = PorterDuff.Mode.SRC_IN;
      this.padding = null;
      this.alpha = 255;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.translationX = 0.0F;
      this.translationY = 0.0F;
      this.gravity = 0;
      this.flags = 0;
      this.paintStyle = Paint.Style.FILL_AND_STROKE;
      this.shape = otherState.shape;
      this.shadowRenderer = otherState.shadowRenderer;
      this.radius = otherState.radius;
      this.fillTint = otherState.fillTint;
      this.strokeTint = otherState.strokeTint;
      this.tintMode = otherState.tintMode;
      this.rippleTint = otherState.rippleTint;
      this.alpha = otherState.alpha;
      this.scaleX = otherState.scaleX;
      this.flags = otherState.flags;
      this.scaleY = otherState.scaleY;
      this.translationX = otherState.translationX;
      this.translationY = otherState.translationY;
      this.gravity = otherState.gravity;
      this.paintStyle = otherState.paintStyle;
      if (otherState.padding != null) {
         this.padding = new Rect(otherState.padding);
      }

   }

   /**
    * Starts with SRC_IN tint mode, alpha 255, unit scale, no translation, gravity and flags 0,
    * FILL_AND_STROKE style, no padding and no shadow renderer. radius keeps its Java default of 0
    * and the tint lists stay null.
    */
   public ShapeConstantState(ShapeAppearance shape) {
      this.tintMode = PorterDuff.Mode.SRC_IN;
      this.padding = null;
      this.alpha = 255;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.translationX = 0.0F;
      this.translationY = 0.0F;
      this.gravity = 0;
      this.flags = 0;
      this.paintStyle = Paint.Style.FILL_AND_STROKE;
      this.shape = shape;
      this.shadowRenderer = null;
   }

}
