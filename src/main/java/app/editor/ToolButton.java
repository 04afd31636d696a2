/*
 * A FrameLayout button showing one centered icon whose tint follows the enabled state. The
 * constructor configures the view through BoundsMath, adds an ImageView sized 22dp for a named
 * icon or 28dp without one, and calls refreshIcon; setEnabled calls it again after each change.
 * refreshIcon picks opaque or translucent white, and only when that differs from appliedTint does
 * it load and tint the asset icon. If no asset loads, it draws a stroked fallback glyph chosen by
 * iconKind into a new bitmap in that color.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class ToolButton extends FrameLayout {
    /**
     * Integer.MIN_VALUE matches neither tint that refreshIcon computes, so the first call always
     * renders an icon.
     */
    public int appliedTint = Integer.MIN_VALUE;
    public final int iconKind;
    public final String iconName;
    public final ImageView iconView;

    public ToolButton(Context context, String str, String str2, int iconKind, String iconName, Runnable runnable) {
        super(context);
        this.iconKind = iconKind;
        this.iconName = iconName;
        BoundsMath.configureButton(this, str, str2, runnable);
        setBackground(BoundsMath.roundedBackground(context, 0, 24.0f));
        this.iconView = new ImageView(context);
        ImageView imageView = this.iconView;
        // Without an icon name, the 28dp fallback bitmap is shown unscaled in a 28dp view; a named
        // asset is scaled to fit a 22dp view.
        ImageView.ScaleType scaleType = iconName == null ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER;
        imageView.setScaleType(scaleType);
        int i2 = BoundsMath.dpToPx(context, iconName == null ? 28.0f : 22.0f);
        // Gravity 17 is Gravity.CENTER.
        addView(this.iconView, new FrameLayout.LayoutParams(i2, i2, 17));
        // Called here, after iconView exists, so the button shows an icon as soon as it is
        // constructed.
        refreshIcon();
    }

    public final void refreshIcon() {
        // The view is still null while the superclass constructor runs.
        if (!(this.iconView == null)) {
            int argb;
            if (isEnabled()) {
                // -1 is 0xFFFFFFFF, opaque white; the disabled tint is white at alpha 89 of 255,
                // about 35 percent.
                argb = -1;
            } else {
                argb = Color.argb(89, 255, 255, 255);
            }
            // All work is skipped when the state maps to the tint already applied, so repeated
            // setEnabled calls with the same value do nothing.
            if (argb != this.appliedTint) {
                this.appliedTint = argb;
                // The asset is looked up again on every tint change, since this class keeps no
                // loaded bitmap of its own.
                Bitmap loadIconFromAssets = ToolIconLoader.loadIconFromAssets(getContext(), this.iconName);
                if (loadIconFromAssets != null) {
                    this.iconView.setImageBitmap(loadIconFromAssets);
                    this.iconView.setImageTintList(ColorStateList.valueOf(argb));
                    return;
                }
                // No asset icon: draw a fallback glyph for the icon kind.
                this.iconView.setImageTintList(null);
                Context context = getContext();
                int H = BoundsMath.dpToPx(context, 28.0f);
                Bitmap bitmap = Bitmap.createBitmap(H, H, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(1);
                paint.setColor(argb);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) BoundsMath.dpToPx(context, 2.0f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // f4 is the center and f a radius of 31 percent of the side; for example, at 84px
                // (28dp at density 3) the center is 42 and f is about 26.04.
                float f4 = 0.5f * ((float) H);
                float f = ((float) H) * 0.31f;
                float f2;
                float f3;
                int i = this.iconKind;
                // Kind 1: two lines meeting at a point left of center, forming a left-pointing
                // chevron.
                if (i == 1) {
                    canvas.drawLine((0.35f * f) + f4, f4 - f, f4 - (0.55f * f), f4, paint);
                    canvas.drawLine(f4 - (0.55f * f), f4, (0.35f * f) + f4, f4 + f, paint);
                } else if (i == 7) {
                    // Kind 7 reuses f4 as the far corner: with the example numbers f2 is about
                    // 18.75, giving corners near 23.25 and 60.75 for the two diagonals of an X.
                    f2 = 0.72f * f;
                    f3 = f4 - f2;
                    f4 += f2;
                    canvas.drawLine(f3, f3, f4, f4, paint);
                    canvas.drawLine(f4, f3, f3, f4, paint);
                } else if (i == 8) {
                    // Kinds 8 and 6 are three-point strokes that go down and right from the left
                    // side, then up to the upper right, with slightly different proportions.
                    Path path = new Path();
                    path.moveTo(f4 - (0.86f * f), f4);
                    path.lineTo(f4 - (0.2f * f), (0.66f * f) + f4);
                    path.lineTo((0.94f * f) + f4, f4 - (0.68f * f));
                    canvas.drawPath(path, paint);
                } else if (i == 6) {
                    Path path2 = new Path();
                    path2.moveTo(f4 - f, f4);
                    path2.lineTo(f4 - (0.22f * f), (0.75f * f) + f4);
                    path2.lineTo(f4 + f, f4 - (0.72f * f));
                    canvas.drawPath(path2, paint);
                } else if (i == 4) {
                    // Kind 4: a circle outline, then a filled wedge sweeping 180 degrees clockwise
                    // from the bottom (90) through the left, filling the left half.
                    canvas.drawCircle(f4, f4, f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawArc(new RectF(f4 - f, f4 - f, f4 + f, f4 + f), 90.0f, 180.0f, true, paint);
                } else if (i == 5) {
                    RectF rectF = new RectF(f4 - f, f4 - f, f4 + f, f4 + f);
                    // Kind 5: an open arc starting at -55 degrees and swept 275 degrees
                    // counter-clockwise, plus a two-segment hook on the left side of the circle.
                    canvas.drawArc(rectF, -55.0f, -275.0f, false, paint);
                    Path path3 = new Path();
                    path3.moveTo(f4 - f, f4 - (0.15f * f));
                    path3.lineTo(f4 - (0.42f * f), f4 - (0.66f * f));
                    path3.lineTo(f4 - (0.36f * f), (0.08f * f) + f4);
                    canvas.drawPath(path3, paint);
                } else {
                    // Any kind other than 1, 4, 5, 6, 7 and 8 draws this curved path around the
                    // center, and kind 3 alone is mirrored horizontally.
                    float density = context.getResources().getDisplayMetrics().density;
                    boolean mirrored = i == 3;
                    paint.setStyle(Paint.Style.STROKE);
                    // The stroke here is 2.2dp, overriding the 2dp set above.
                    paint.setStrokeWidth(2.2f * density);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    // save and restore confine the translate and the mirror to this path.
                    canvas.save();
                    canvas.translate(f4, f4);
                    if (mirrored) {
                        canvas.scale(-1.0f, 1.0f);
                    }
                    Path path4 = new Path();
                    // Coordinates are dp offsets from the center multiplied by density; for
                    // example, -8dp at density 3 is 24px left of center.
                    path4.moveTo(-8.0f * density, -5.0f * density);
                    path4.lineTo(3.0f * density, -5.0f * density);
                    path4.cubicTo(7.0f * density, -5.0f * density, 9.0f * density, -2.0f * density, 9.0f * density, 2.0f * density);
                    path4.cubicTo(9.0f * density, 6.0f * density, 6.0f * density, 8.0f * density, 2.0f * density, 8.0f * density);
                    path4.lineTo(-1.0f * density, 8.0f * density);
                    canvas.drawPath(path4, paint);
                    Path path5 = new Path();
                    path5.moveTo(-3.0f * density, -9.0f * density);
                    path5.lineTo(-8.0f * density, -5.0f * density);
                    path5.lineTo(-3.0f * density, -1.0f * density);
                    canvas.drawPath(path5, paint);
                    canvas.restore();
                }
                this.iconView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public final void setEnabled(boolean z) {
        // super runs first so that isEnabled already reports the new state when refreshIcon reads
        // it.
        super.setEnabled(z);
        refreshIcon();
    }
}
