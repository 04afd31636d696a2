/*
 * Custom View whose every override branches on a fixed mode and reads its collaborators from two
 * untyped fields cast per mode. Mode 0 serves an OverlayHolder by watching the host's background
 * color on configuration changes. Mode 1 paints a circular play button that darkens while pressed.
 * Mode 2 paints a corner-marked frame with a ratio label for a filter sheet.
 */
package ui.overlay;

import Messages.ShapeFactory;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.editor.FilterSheetLayout;

import java.util.ArrayList;

import app.editor.TemplateRegistry;

/**
 * Custom Android view with multiple specialized modes.
 * mode 0: background color listener, mode 1: play icon, mode 2: ratio painter, any other: plain view.
 */
public final class IconView extends View {
    public final int mode;
    public final Object secondary;
    public final Object primary;

    /**
     * The caller must pass objects matching the casts for the mode: a ViewGroup and an
     * OverlayHolder for mode 0, a Paint and a Path for mode 1, a String ratio and a
     * FilterSheetLayout for mode 2. A mismatch fails with ClassCastException when that mode's
     * branch runs.
     */
    public IconView(Object secondary, Context context, Object primary, int mode) {
        super(context);
        this.mode = mode;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Sets up play-button mode with an anti-aliased Paint (flag 1) and a reusable Path, and makes
     * the view clickable, focusable and described for accessibility from a string resource.
     */
    public IconView(ImageDetailActivity activity) {
        super(activity);
        this.mode = 1;
        this.primary = new Paint(1);
        this.secondary = new Path();
        setClickable(true);
        setFocusable(true);
        setContentDescription(activity.getString(2131689606));
        setImportantForAccessibility(1);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Mode 0 does not call super.onConfigurationChanged; every other mode does.
        switch (mode) {
            case 0:
                ViewGroup group = (ViewGroup) primary;
                Drawable bg = group.getBackground();
                // The color stays 0 when the host has no ColorDrawable background, so a host with
                // no background compares equal to a cached 0.
                int color = 0;
                if (bg instanceof ColorDrawable) {
                    color = ((ColorDrawable) bg).getColor();
                }
                OverlayHolder holder = (OverlayHolder) secondary;
                // Acts only when the color differs from the cached one. After updating the cache
                // it walks the layers from last to first, and any layer with a child makes
                // ShapeFactory.errorAt throw.
                if (holder.backgroundColor != color) {
                    holder.backgroundColor = color;
                    ArrayList layers = holder.layers;
                    for (int i = layers.size() - 1; i >= 0; i--) {
                        ArrayList refChildren = ((ReferenceCounter) layers.get(i)).children;
                        int j = refChildren.size() - 1;
                        if (j >= 0) {
                            throw ShapeFactory.errorAt(j, refChildren);
                        }
                    }
                }
                break;
            default:
                super.onConfigurationChanged(configuration);
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch (mode) {
            case 1:
                super.onDraw(canvas);
                float cx = getWidth() * 0.5F;
                float cy = getHeight() * 0.5F;
                // Center and radius give the largest circle that fits the view: for a 100 x 60
                // view the center is (50, 30) and the radius 30.
                float radius = Math.min(getWidth(), getHeight()) * 0.5F;
                Paint p = (Paint) primary;
                p.setStyle(Paint.Style.FILL);
                // Alpha rises from 196 to 224 while pressed; setPressed invalidates in this mode,
                // so the disc redraws darker.
                p.setColor(Color.argb(isPressed() ? 224 : 196, 0, 0, 0));
                canvas.drawCircle(cx, cy, radius, p);
                p.setColor(-1);
                // For a radius of 30 and center x of 50, the triangle's left edge is at x 45.2,
                // spanning cy ± 11.4, and its tip is at x 59, so it points right.
                float size = 0.38F * radius;
                float x = cx - 0.16F * radius;
                Path path = (Path) secondary;
                // The shared Path is reset first so segments from earlier draws do not accumulate.
                path.reset();
                path.moveTo(x, cy - size);
                path.lineTo(x, cy + size);
                path.lineTo(cx + radius * 0.3F, cy);
                path.close();
                canvas.drawPath(path, p);
                break;
            case 2:
                // Flags 3 combine anti-aliasing and bitmap filtering. A new Paint is created on
                // every draw in this mode.
                Paint paint = new Paint(3);
                FilterSheetLayout filterSheet = (FilterSheetLayout) secondary;
                String currentRatio = filterSheet.aspectRatio;
                String ratio = (String) primary;
                int ratioColor = -7829365;
                // The ratio equal to the sheet's current aspectRatio is drawn in white (-1); every
                // other ratio keeps the default color.
                if (ratio.equals(currentRatio)) {
                    ratioColor = -1;
                }
                paint.setColor(ratioColor);
                paint.setStrokeWidth(filterSheet.dpToPx(1.2F));
                paint.setStyle(Paint.Style.STROKE);
                int[] sizes = TemplateRegistry.ratioToSize(ratio);
                // Fits the ratio's size into a 30 x 26 dp box without distortion. For sizes {16,
                // 9}, 30/16 = 1.875 is smaller than 26/9, so the frame is 30 dp wide and 16.875 dp
                // tall, converted to pixels.
                float scale = Math.min((float) filterSheet.dpToPx(30.0F) / sizes[0], (float) filterSheet.dpToPx(26.0F) / sizes[1]);
                float rectW = sizes[0] * scale;
                float rectH = sizes[1] * scale;
                // left and top center the frame in the view.
                float left = (getWidth() - rectW) / 2.0F;
                float top = (getHeight() - rectH) / 2.0F;
                // corner marks: each corner gets two short strokes pointing inward
                for (int i = 0; i < 4; i++) {
                    // col = i % 2 picks the left or right edge and row = i / 2 picks the top or
                    // bottom edge. For example, i = 3 gives the bottom-right corner, with 4 dp
                    // strokes running left and up.
                    int col = i % 2;
                    float cx2 = col * rectW + left;
                    int row = i / 2;
                    float cy2 = row * rectH + top;
                    float dirX = col == 0 ? 1.0F : -1.0F;
                    float dirY = row == 0 ? 1.0F : -1.0F;
                    canvas.drawLine(cx2, cy2, cx2 + dirX * filterSheet.dpToPx(4.0F), cy2, paint);
                    canvas.drawLine(cx2, cy2, cx2, cy2 + dirY * filterSheet.dpToPx(4.0F), paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(filterSheet.dpToPx(11.0F));
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline sits 3.5 dp below the vertical middle so the 11 dp label appears
                // roughly centered inside the frame.
                canvas.drawText(ratio, getWidth() / 2.0F, getHeight() / 2.0F + filterSheet.dpToPx(3.5F), paint);
                break;
            default:
                super.onDraw(canvas);
                break;
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        switch (mode) {
            case 1:
                // Only mode 1 invalidates here, because only its drawing depends on the pressed
                // state.
                super.setPressed(pressed);
                invalidate();
                break;
            default:
                super.setPressed(pressed);
                break;
        }
    }
}
