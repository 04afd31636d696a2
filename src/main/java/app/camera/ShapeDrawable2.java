/*
 * Drawable with two modes fixed by the constructor and kept in kind. Kind 0 draws a filled center
 * dot ringed by eight short rays in its color and alpha fields, and redraws when these change.
 * Kind 1 draws one of four stroked outline icons on a 24-unit grid scaled to the bounds. In kind 1
 * the color field picks the shape and the alpha field is the intrinsic size, so those fields mean
 * different things in each mode.
 */
package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ShapeDrawable2 extends Drawable {

  public final Paint paint;

  public final int kind;

  public int color;

  public int alpha;

  // Outline icon: color selects the shape, alpha holds the intrinsic size
  public ShapeDrawable2(Context context, int shape) {
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.kind = 1;
    this.color = shape;
    this.alpha = UiHelpers.dpToPx(context, 20.0F);
    this.paint.setColor(-2039584);
    this.paint.setStrokeWidth(1.7F);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeCap(Paint.Cap.ROUND);
    this.paint.setStrokeJoin(Paint.Join.ROUND);
  }

  public ShapeDrawable2() {
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.kind = 0;
    this.color = -1;
    this.alpha = 255;
    this.paint.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  public final void draw(Canvas canvas) {
    switch (kind) {
      case 0:
        Rect bounds = getBounds();
        // Sizes come from the shorter side, and empty bounds draw nothing; for 40 px the dot
        // radius is 8, the rays run from 13.6 to 18.8 px, and the stroke is 3.4 px.
        float diameter = Math.min((float) bounds.width(), (float) bounds.height());
        if (diameter <= 0.0f) {
          return;
        }
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        Paint drawPaint = this.paint;
        drawPaint.setColor(this.color);
        drawPaint.setAlpha(this.alpha);
        drawPaint.setStyle(Paint.Style.FILL);
        float dotR = diameter * 0.2f;
        canvas.drawCircle(centerX, centerY, dotR, drawPaint);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(Math.max(1.0f, 0.085f * diameter));
        float innerR = diameter * 0.34f;
        float outerR = diameter * 0.47f;
        for (int i = 0; i < 8; i++) {
          // i × π/4 spaces the eight rays 45 degrees apart, starting on the positive x axis.
          double angle = ((double) i) * 3.141592653589793d / 4.0d;
          float cosA = (float) Math.cos(angle);
          float sinA = (float) Math.sin(angle);
          canvas.drawLine(
              (cosA * innerR) + centerX,
              (sinA * innerR) + centerY,
              (cosA * outerR) + centerX,
              (sinA * outerR) + centerY,
              drawPaint);
        }
        return;
      default:
        int sc = canvas.save();
        canvas.translate((float) getBounds().left, (float) getBounds().top);
        // Scaling by bounds/24 maps the 24-unit coordinates onto the bounds, and the 1.7 stroke
        // scales too; 60 px bounds give a factor of 2.5 and a 4.25 px stroke.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        Path p = new Path();
        Paint ctrl = this.paint;
        int shape = color;
        // Shape 0 is a closed outline with a raised top section and a circle inside. Shape 1 is a
        // four-point star and shape 2 a circle with its left half filled. Any other value is an
        // open arc with a corner mark at top right.
        if (shape == 0) {
          p.moveTo(3f, 7f);
          p.lineTo(8f, 7f);
          p.lineTo(10f, 4f);
          p.lineTo(14f, 4f);
          p.lineTo(16f, 7f);
          p.lineTo(21f, 7f);
          p.lineTo(21f, 21f);
          p.lineTo(3f, 21f);
          p.close();
          canvas.drawPath(p, ctrl);
          canvas.drawCircle(12f, 13f, 4f, ctrl);
        } else if (shape == 1) {
          p.moveTo(12f, 3f);
          p.lineTo(14.5f, 9.5f);
          p.lineTo(21f, 12f);
          p.lineTo(14.5f, 14.5f);
          p.lineTo(12f, 21f);
          p.lineTo(9.5f, 14.5f);
          p.lineTo(3f, 12f);
          p.lineTo(9.5f, 9.5f);
          p.close();
          canvas.drawPath(p, ctrl);
        } else if (shape == 2) {
          canvas.drawCircle(12f, 12f, 9f, ctrl);
          // The paint is shared by every shape, so FILL is switched back to STROKE right after the
          // half fill.
          ctrl.setStyle(Paint.Style.FILL);
          canvas.drawArc(3f, 3f, 21f, 21f, 90f, 180f, true, ctrl);
          ctrl.setStyle(Paint.Style.STROKE);
        } else {
          canvas.drawArc(3f, 3f, 21f, 21f, 25f, 305f, false, ctrl);
          p.moveTo(20f, 3f);
          p.lineTo(20f, 8f);
          p.lineTo(15f, 8f);
          canvas.drawPath(p, ctrl);
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restoreToCount(sc);
        return;
    }
  }

  @Override
  public final void setColorFilter(ColorFilter colorFilter) {
    switch (kind) {
      case 0:
        paint.setColorFilter(colorFilter);
        invalidateSelf();
        return;
      default:
        paint.setColorFilter(colorFilter);
        return;
    }
  }

  @Override
  public final int getOpacity() {
    switch (kind) {
      case 0:
        return PixelFormat.TRANSLUCENT;
      default:
        return PixelFormat.TRANSLUCENT;
    }
  }

  @Override
  public final void setAlpha(int alpha) {
    switch (kind) {
      case 0:
        // Kind 0 keeps a clamped alpha that draw applies; kind 1 must leave the alpha field alone
        // because it holds the size, so it sets the paint instead.
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
        return;
      default:
        paint.setAlpha(alpha);
        return;
    }
  }

  @Override
  public int getIntrinsicWidth() {
    switch (kind) {
      case 0:
        return super.getIntrinsicWidth();
      default:
        return alpha;
    }
  }

  @Override
  public int getIntrinsicHeight() {
    switch (kind) {
      case 0:
        return super.getIntrinsicHeight();
      default:
        return alpha;
    }
  }

  @Override
  public void setTint(int tintColor) {
    switch (kind) {
      case 0:
        // Kind 0 stores the tint as its draw color and does not use the Drawable tint.
        color = tintColor;
        invalidateSelf();
        return;
      default:
        super.setTint(tintColor);
    }
  }

}
