/*
 * A custom view that draws one of three things, depending on the constructor that built it: one
 * horizontal page of picker items for a category, a small cross or chevron glyph for a dialog, or
 * a round play, pause or close button for playback. The shared fields source, payload and variant
 * hold different objects in each mode, so onDraw casts them according to mode. In picker mode
 * every layout rectangle, paint, bitmap and selection value comes from the CameraPickerScene, and
 * the view only shifts the canvas to its own page. Only the playback constructor makes the view
 * clickable and focusable, and only that mode redraws when its pressed state changes.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.VideoPlaybackActivity;

import java.util.EnumMap;
import java.util.List;

import Messages.ShapeFactory;

public final class ToolIconView extends View {
   /**
    * Holds the scene in picker mode, the dialog in glyph mode and a reusable Path in playback
    * mode.
    */
   public final Object source;
   /**
    * Holds the zero-based page index in picker mode and the glyph choice in the other modes; it is
    * not final, so it can be changed after construction.
    */
   public int variant;
   /**
    * Holds the item category in picker mode and an anti-aliased Paint (flag 1 is ANTI_ALIAS_FLAG)
    * in the other modes.
    */
   public final Object payload;
   // 0: picker page of items, 1: dialog glyph, 2: playback button
   public final int mode;

   public ToolIconView(VideoPlaybackActivity activity, int variant) {
      super(activity);
      this.mode = 2;
      this.payload = new Paint(1);
      // The Path is allocated once here and reset on each draw, so playback drawing creates no new
      // objects.
      this.source = new Path();
      this.variant = variant;
      this.setClickable(true);
      this.setFocusable(true);
   }

   /**
    * The page index selects which viewport-wide horizontal slice of the category's layout this
    * view shows.
    */
   public ToolIconView(CameraPickerScene scene, CameraPickerActivity activity, ItemCategory category, int page) {
      super(activity);
      this.mode = 0;
      this.source = scene;
      this.payload = category;
      this.variant = page;
   }

   public ToolIconView(ProBenefitsDialog dialog, Context context, int variant) {
      super(context);
      this.mode = 1;
      this.source = dialog;
      this.variant = variant;
      this.payload = new Paint(1);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      switch(this.mode) {
      case 0: {
         super.onDraw(canvas);
         CameraPickerScene scene = (CameraPickerScene)this.source;
         EnumMap rects = scene.categoryRects;
         ItemCategory category = (ItemCategory)this.payload;
         // Nothing is drawn when the scene has no rectangle for this category or when that
         // rectangle is empty.
         RectF area = (RectF)rects.get(category);
         if (area != null && !area.isEmpty()) {
            // only items overlapping this page are drawn
            float pageLeft = scene.viewportWidth() * this.variant;
            // Example: a viewport width of 400 on page 2 gives a window from 800 to 1200 in scene
            // coordinates.
            float pageRight = pageLeft + scene.viewportWidth();
            canvas.save();
            // Shifting by the page's left edge and the category's top lets each item be drawn at
            // its scene coordinates while landing inside this view.
            canvas.translate(-pageLeft, -area.top);
            for (TouchTargetController item : (List<TouchTargetController>)scene.itemsOf(category)) {
               RectF itemBounds = item.bounds;
               // An item that only touches an edge of the window is still drawn; only items lying
               // fully to the left or fully to the right are skipped.
               if (!(itemBounds.right < pageLeft) && !(itemBounds.left > pageRight)) {
                  float density = scene.density;
                  // prefetchEnabled is set for each item from isNearViewport with a margin of 96
                  // density-scaled units, and it is set back to true after the loop.
                  scene.prefetchEnabled = scene.isNearViewport(item, category, PhotoBackgroundTask.scaleForDensity(96.0F, density));
                  // Each item branch ends with one more canvas.restore() than it saves itself, so
                  // the save count this call leaves decides whether the page translation survives
                  // to the next item.
                  CameraPickerScene.applyPressedScale(canvas, item);
                  RectF bounds = item.bounds;
                  boolean pressed = item.pressed;
                  CameraModel style = item.style;
                  int kind = item.index;
                  boolean highlighted;
                  // An item is highlighted when it is pressed, or when it is a kind-2 item whose
                  // style id equals the scene's selected key.
                  if (!pressed) {
                     if (kind == 2 && style != null) {
                        highlighted = style.id.equals((String)scene.state.selectedKey);
                     } else {
                        highlighted = false;
                     }
                  } else {
                     highlighted = true;
                  }

                  RectF rect = scene.tmpRect;
                  Paint textPaint = scene.textPaint;
                  Paint fillPaint = scene.fillPaint;
                  // Kinds 3 and 4 get the round-icon layout in the else branch; every other kind
                  // gets an icon with a pill-shaped label under it.
                  if (kind != 3 && kind != 4) {
                     // cornerRadius is treated as an unscaled unit here and goes through
                     // scaleForDensity both for the icon's size and for its vertical offset from
                     // the item's top.
                     float iconSize = item.cornerRadius * 1.1F;
                     float iconX = bounds.centerX();
                     float iconY = PhotoBackgroundTask.scaleForDensity(item.cornerRadius / 2.0F, density) + bounds.top;
                     CameraModel iconStyle = item.style;
                     if (iconStyle != null) {
                        Bitmap bitmap = scene.loadBitmap(0, CameraMediaUtils.getCameraIconPath(iconStyle.id));
                        if (bitmap != null) {
                           float size = PhotoBackgroundTask.scaleForDensity(iconSize, scene.density);
                           RectF iconRect = scene.tmpRect;
                           float half = size / 2.0F;
                           iconRect.set(iconX - half, iconY - half, iconX + half, iconY + half);
                           Paint iconPaint = scene.fillPaint;
                           iconPaint.setAlpha(255);
                           canvas.drawBitmap(bitmap, null, iconRect, iconPaint);
                           // fillPaint belongs to the scene and is shared with later draws, so its
                           // alpha is left at 255.
                           iconPaint.setAlpha(255);
                        }
                     }

                     String label;
                     if (style == null) {
                        label = "";
                     } else {
                        label = scene.localize(style.name);
                     }

                     Typeface typeface = scene.brandTypeface;
                     textPaint.setTypeface(typeface);
                     textPaint.setTextSize(PhotoBackgroundTask.scaleForDensity(15.0F, density));
                     float width = bounds.width();
                     float textWidth = textPaint.measureText(label);
                     // The pill is as wide as the label plus 16 scaled units of padding, capped at
                     // the item width; for example, a label 80 wide in a 120-wide item gives a
                     // 96-wide pill.
                     float pillWidth = Math.min(width, PhotoBackgroundTask.scaleForDensity(16.0F, density) + textWidth);
                     float centerX = bounds.centerX();
                     float halfPill = pillWidth / 2.0F;
                     // The pill is 29 scaled units tall and sits on the item's bottom edge.
                     rect.set(centerX - halfPill, bounds.bottom - PhotoBackgroundTask.scaleForDensity(29.0F, density), bounds.centerX() + halfPill, bounds.bottom);
                     if (highlighted) {
                        // A highlighted pill is filled white (-1) and its label is later drawn
                        // black; otherwise only a faint outline is stroked.
                        scene.drawRoundBox(14.5F, -1, canvas, rect);
                     } else {
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(PhotoBackgroundTask.scaleForDensity(1.0F, density));
                        // Disabled items other than kind 2 get a fainter outline, alpha 20 instead
                        // of 41.
                        fillPaint.setColor(!item.enabled && kind != 2 ? Color.argb(20, 255, 255, 255) : Color.argb(41, 255, 255, 255));
                        canvas.drawRoundRect(rect, PhotoBackgroundTask.scaleForDensity(14.5F, density), PhotoBackgroundTask.scaleForDensity(14.5F, density), fillPaint);
                        // The style goes back to FILL because the badge circle below draws with
                        // the same shared paint.
                        fillPaint.setStyle(Paint.Style.FILL);
                     }

                     int textColor = highlighted ? -16777216 : -1;
                     // a trailing " R" is drawn as a separate accent-coloured "R"
                     boolean endsWithR = label.endsWith(" R");
                     if (endsWithR) {
                        label = ShapeFactory.trimEnd(1, 0, label);
                     }

                     String suffix;
                     // The accent "R" is measured with the label but drawn on its own after it.
                     if (endsWithR) {
                        suffix = "R";
                     } else {
                        suffix = "";
                     }

                     textPaint.setTypeface(typeface);
                     textPaint.setTextAlign(Paint.Align.LEFT);
                     float textSize = PhotoBackgroundTask.scaleForDensity(15.0F, density);
                     float minTextSize = PhotoBackgroundTask.scaleForDensity(10.8F, density);
                     textPaint.setTextSize(textSize);
                     float maxTextWidth = rect.width() - PhotoBackgroundTask.scaleForDensity(16.0F, density);
                     // Text size falls from 15 in steps of 0.5 until label and suffix fit the pill
                     // less 16 units of padding. Math.max holds it at 10.8, which ends the loop at
                     // that floor whether or not the text fits.
                     while (textSize > minTextSize && textPaint.measureText(label + suffix) > maxTextWidth) {
                        textSize = Math.max(minTextSize, textSize - PhotoBackgroundTask.scaleForDensity(0.5F, density));
                        textPaint.setTextSize(textSize);
                     }

                     // The combined width is used so the label and the "R" are centred together as
                     // one run.
                     float fullWidth = textPaint.measureText(label + suffix);
                     float centerY = rect.centerY();
                     float ascent = textPaint.ascent();
                     // Ascent is negative, so subtracting half of descent plus ascent puts the
                     // baseline below the rect's centre; for example, ascent -14 and descent 4
                     // move it 5 below.
                     float baseline = centerY - (textPaint.descent() + ascent) / 2.0F;
                     float textX = rect.centerX() - fullWidth / 2.0F;
                     textPaint.setColor(textColor);
                     canvas.drawText(label, textX, baseline, textPaint);
                     if (endsWithR) {
                        textPaint.setColor(CameraPickerScene.ACCENT);
                        // The suffix starts where the label ends, found by measuring the label
                        // alone at the final text size.
                        canvas.drawText(suffix, textPaint.measureText(label) + textX, baseline, textPaint);
                     }

                     // A kind-2 style marked pro gets a yellow badge near the icon's top-right
                     // while the scene is not in pro mode.
                     if (kind == 2 && style != null && style.pro && !scene.proEnabled) {
                        float badgeX = PhotoBackgroundTask.scaleForDensity(iconSize / 2.0F - 9.5F, density) + bounds.centerX();
                        float badgeY = PhotoBackgroundTask.scaleForDensity(9.5F, density) + bounds.top;
                        fillPaint.setColor(Color.rgb(255, 214, 0));
                        canvas.drawCircle(badgeX, badgeY, PhotoBackgroundTask.scaleForDensity(9.5F, density), fillPaint);
                        scene.drawSliderIcon(canvas, badgeX, badgeY, 7.0F);
                     }

                     canvas.restore();
                  } else {
                     // The round layout is a dark disc of radius 17.6 centred 26.5 units below the
                     // item's top. Its outline is thicker and white when highlighted.
                     float iconX = bounds.centerX();
                     float iconY = PhotoBackgroundTask.scaleForDensity(26.5F, density) + bounds.top;
                     float radius = PhotoBackgroundTask.scaleForDensity(17.6F, density);
                     fillPaint.setColor(Color.rgb(31, 31, 31));
                     canvas.drawCircle(iconX, iconY, radius, fillPaint);
                     fillPaint.setStyle(Paint.Style.STROKE);
                     fillPaint.setStrokeWidth(PhotoBackgroundTask.scaleForDensity(highlighted ? 2.5F : 1.0F, density));
                     fillPaint.setColor(highlighted ? -1 : Color.argb(41, 255, 255, 255));
                     canvas.drawCircle(iconX, iconY, radius, fillPaint);
                     fillPaint.setStyle(Paint.Style.FILL);
                     // Alpha 82 dims a kind-3 icon unless the item is enabled.
                     int alpha = 82;
                     if (kind == 3) {
                        LensType model = item.model;
                        if (model != null) {
                           Bitmap bitmap = scene.loadBitmap(0, model.getIconPath());
                           if (bitmap != null) {
                              float size = PhotoBackgroundTask.scaleForDensity(26.4F, density);
                              if (item.enabled) {
                                 alpha = 255;
                              }

                              fillPaint.setAlpha(alpha);
                              float half = size / 2.0F;
                              rect.set(iconX - half, iconY - half, iconX + half, half + iconY);
                              canvas.drawBitmap(bitmap, null, rect, fillPaint);
                              fillPaint.setAlpha(255);
                              // A built-in lens whose style is not pro gets a small white badge at
                              // its top-right while the scene is not in pro mode.
                              if (item.model.builtIn && style != null && !style.pro && !scene.proEnabled) {
                                 float badgeX = PhotoBackgroundTask.scaleForDensity(15.4F, density) + iconX;
                                 float badgeY = iconY - PhotoBackgroundTask.scaleForDensity(15.4F, density);
                                 fillPaint.setColor(-1);
                                 canvas.drawCircle(badgeX, badgeY, PhotoBackgroundTask.scaleForDensity(6.5F, density), fillPaint);
                                 scene.drawSliderIcon(canvas, badgeX, badgeY, 4.8F);
                              }
                           }
                        }
                     } else {
                        CameraOption option;
                        // A kind-4 item whose primary text is "profile" and that has a layout
                        // shows the option's icon, or a placeholder avatar when that bitmap is not
                        // available.
                        if ("profile".equals(item.primaryText) && (option = item.layout) != null) {
                           Bitmap bitmap = scene.loadBitmap(0, option.iconPath);
                           if (bitmap != null) {
                              int thumbAlpha;
                              if (item.enabled) {
                                 thumbAlpha = 255;
                              } else {
                                 thumbAlpha = 82;
                              }

                              scene.drawThumbnail(canvas, bitmap, iconX, iconY, thumbAlpha);
                           } else {
                              // placeholder avatar tinted by the seed's hash
                              float hue = Math.abs(option.id.hashCode() % 360);
                              // hashCode() % 360 lies between -359 and 359, and abs maps it to a
                              // hue from 0 to 359; for example, a hash of -725 gives -5, so the
                              // hue is 5. The HSV array is scratch space owned by the scene.
                              float[] hsv = scene.tmpFloats;
                              hsv[0] = hue;
                              hsv[1] = 0.45F;
                              hsv[2] = 0.9F;
                              fillPaint.setColor(Color.HSVToColor(hsv));
                              canvas.drawCircle(iconX, iconY, PhotoBackgroundTask.scaleForDensity(10.6F, density), fillPaint);
                              // A translucent white dot offset up and to the left is drawn over
                              // the tinted disc.
                              fillPaint.setColor(Color.argb(80, 255, 255, 255));
                              canvas.drawCircle(iconX - PhotoBackgroundTask.scaleForDensity(3.0F, density), iconY - PhotoBackgroundTask.scaleForDensity(3.0F, density), PhotoBackgroundTask.scaleForDensity(4.5F, density), fillPaint);
                           }
                        } else {
                           // Any other kind-4 item uses the icon from resolveSettingIcon and draws
                           // nothing when that bitmap is missing.
                           Bitmap bitmap = scene.loadBitmap(0, CameraPickerScene.resolveSettingIcon(item));
                           if (bitmap != null) {
                              int thumbAlpha;
                              if (item.enabled) {
                                 thumbAlpha = 255;
                              } else {
                                 thumbAlpha = 82;
                              }

                              scene.drawThumbnail(canvas, bitmap, iconX, iconY, thumbAlpha);
                           }
                        }
                     }

                     // The caption sits in a band 46 to 62 units below the item's top, inset by 1
                     // unit on each side.
                     String caption = scene.labelOf(item);
                     // Disabled captions are the faintest, highlighted ones are white, and all
                     // others are semi-transparent white.
                     int captionColor = !item.enabled ? Color.argb(92, 255, 255, 255) : highlighted ? -1 : Color.argb(148, 255, 255, 255);
                     float left = PhotoBackgroundTask.scaleForDensity(1.0F, density) + bounds.left;
                     float top = PhotoBackgroundTask.scaleForDensity(46.0F, density) + bounds.top;
                     float right = bounds.right - PhotoBackgroundTask.scaleForDensity(1.0F, density);
                     float bottom = PhotoBackgroundTask.scaleForDensity(62.0F, density) + bounds.top;
                     rect.set(left, top, right, bottom);
                     textPaint.setTypeface(scene.boldTypeface);
                     textPaint.setTextAlign(Paint.Align.CENTER);
                     textPaint.setColor(captionColor);
                     float textSize = PhotoBackgroundTask.scaleForDensity(10.0F, density);
                     float minTextSize = PhotoBackgroundTask.scaleForDensity(7.0F, density);
                     textPaint.setTextSize(textSize);
                     // Caption size falls from 10 in steps of 0.25 and never goes below 7, so text
                     // that is still too wide is handled by the clip below.
                     while (textSize > minTextSize && textPaint.measureText(caption) > rect.width()) {
                        textSize = Math.max(minTextSize, textSize - PhotoBackgroundTask.scaleForDensity(0.25F, density));
                        textPaint.setTextSize(textSize);
                     }

                     float centerY = rect.centerY();
                     float ascent = textPaint.ascent();
                     float baseline = centerY - (textPaint.descent() + ascent) / 2.0F;
                     // The clip is scoped with restoreToCount so that the final restore() still
                     // matches the pressed-scale state.
                     int saveCount = canvas.save();
                     canvas.clipRect(rect);
                     canvas.drawText(caption, rect.centerX(), baseline, textPaint);
                     canvas.restoreToCount(saveCount);
                     canvas.restore();
                  }
               }
            }

            // After the loop prefetching is turned back on, and the page translation saved before
            // the loop is undone.
            scene.prefetchEnabled = true;
            canvas.restore();
         }

         return;
      }
      case 1: {
         super.onDraw(canvas);
         Paint paint = (Paint)this.payload;
         int variant = this.variant;
         paint.setColor(variant == 0 ? -4671304 : -6710887);
         paint.setStyle(Paint.Style.STROKE);
         ProBenefitsDialog dialog = (ProBenefitsDialog)this.source;
         paint.setStrokeWidth(UiHelpers.dpToPx(dialog.activity, 1.5F));
         paint.setStrokeCap(Paint.Cap.ROUND);
         float centerX = this.getWidth() / 2.0F;
         float centerY = this.getHeight() / 2.0F;
         // The cross uses a half-size of 5.5 dp and the chevron 3.5 dp.
         float sizeDp = variant == 0 ? 5.5F : 3.5F;
         float size = UiHelpers.dpToPx(dialog.activity, sizeDp);
         if (variant == 0) {
            // close cross
            float left = centerX - size;
            float top = centerY - size;
            float right = centerX + size;
            float bottom = centerY + size;
            canvas.drawLine(left, top, right, bottom, paint);
            canvas.drawLine(right, top, left, bottom, paint);
         } else {
            // chevron, pointing left for variant 1
            Path path = new Path();
            // The sign of offset sets the direction. Example: centerX 20 and size 10 with variant
            // 1 give offset -5, so the arms start at x 25 and the tip is at x 15. Unlike the
            // playback mode, a new Path is allocated on every draw here.
            float offset = (variant == 1 ? -1.0F : 1.0F) * size / 2.0F;
            float baseX = centerX - offset;
            path.moveTo(baseX, centerY - size);
            path.lineTo(centerX + offset, centerY);
            path.lineTo(baseX, centerY + size);
            canvas.drawPath(path, paint);
         }

         return;
      }
      default: {
         super.onDraw(canvas);
         float centerX = this.getWidth() * 0.5F;
         float centerY = this.getHeight() * 0.5F;
         // The radius is half the shorter side, so the disc fits a view that is not square.
         float radius = Math.min(this.getWidth(), this.getHeight()) * 0.5F;
         Paint paint = (Paint)this.payload;
         Paint.Style fill = Paint.Style.FILL;
         paint.setStyle(fill);
         // The disc is darker while pressed, with alpha 224 instead of 174.
         paint.setColor(Color.argb(this.isPressed() ? 224 : 174, 22, 22, 22));
         canvas.drawCircle(centerX, centerY, radius, paint);
         paint.setColor(-1);
         int variant = this.variant;
         // Variant 1 draws a cross, variant 3 draws pause bars, and every other variant draws the
         // play triangle.
         if (variant == 1) {
            // close cross
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width and arm length scale with the radius: the stroke is 11% of it and each
            // arm reaches 30% from the centre.
            paint.setStrokeWidth(0.11F * radius);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float arm = radius * 0.3F;
            float left = centerX - arm;
            float top = centerY - arm;
            float bottom = centerY + arm;
            float right = centerX + arm;
            canvas.drawLine(left, top, right, bottom, paint);
            canvas.drawLine(right, top, left, bottom, paint);
         } else if (variant == 3) {
            // pause bars
            paint.setStyle(fill);
            // Each bar is 0.14r wide and 0.66r tall, set 0.12r either side of the centre, with
            // corners at 40% of the bar width.
            float halfHeight = 0.33F * radius;
            float barWidth = radius * 0.14F;
            float gap = radius * 0.12F;
            float leftBarRight = centerX - gap;
            float top = centerY - halfHeight;
            float bottom = centerY + halfHeight;
            float corner = 0.4F * barWidth;
            canvas.drawRoundRect(leftBarRight - barWidth, top, leftBarRight, bottom, corner, corner, paint);
            float rightBarLeft = centerX + gap;
            canvas.drawRoundRect(rightBarLeft, top, rightBarLeft + barWidth, bottom, corner, corner, paint);
         } else {
            // play triangle
            paint.setStyle(fill);
            float halfHeight = 0.36F * radius;
            Path path = (Path)this.source;
            path.reset();
            // The triangle's base lies 0.13r left of centre and its tip 0.32r right; for example,
            // r of 50 gives a span from centre minus 6.5 to centre plus 16.
            float baseX = centerX - 0.13F * radius;
            path.moveTo(baseX, centerY - halfHeight);
            path.lineTo(baseX, halfHeight + centerY);
            path.lineTo(radius * 0.32F + centerX, centerY);
            path.close();
            canvas.drawPath(path, paint);
         }

         return;
      }
      }
   }

   @Override
   public void setPressed(boolean pressed) {
      switch(this.mode) {
      case 2:
         // the playback button redraws its pressed shade
         super.setPressed(pressed);
         this.invalidate();
         break;
      default:
         super.setPressed(pressed);
      }

   }
}
