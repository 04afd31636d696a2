/*
 * Shows a horizontal row of square geometry action buttons, one per action id, centered in the
 * view. setItems rebuilds the child buttons only when the list of ids changes. refreshItemStates
 * then restyles every button from the shared selectedIds and enabled fields, setting the icon
 * tint, text color and rounded ripple background. onMeasure and onLayout use the same 48 dp button
 * and 8 dp gap arithmetic, so the laid-out row matches the measured width. A button uses its
 * bundled icon from ToolIconLoader when there is one; otherwise an icon is drawn into a bitmap in
 * the current tint.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class TransformActionBar extends ViewGroup {
    public final IconResolver iconResolver;
    public final ValueCallback callbacks;
    /**
     * Holds an unmodifiable copy of the ids last passed to setItems. It starts empty, so an
     * initial call with null or an empty list changes nothing.
     */
    public List items = Collections.EMPTY_LIST;
    /**
     * Buttons kept in the same order as items. The measure, layout and restyle loops all walk this
     * list.
     */
    public final ArrayList itemViews = new ArrayList();
    public Set selectedIds = Collections.EMPTY_SET;
    public boolean enabled = true;

    public TransformActionBar(
            Context context, IconResolver iconResolver, ValueCallback callbacks) {
        super(context);
        this.iconResolver = iconResolver;
        this.callbacks = callbacks;
        // Turning off clipping lets children draw outside their own bounds and the bar's padding.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setTag("photo.editor.geometry.transform.actions");
    }

    public final void setItems(List ids) {
        List snapshot;
        // A null argument is treated as empty. Otherwise the ids are copied, so later edits to the
        // caller's list cannot change items.
        if (ids == null) snapshot = Collections.EMPTY_LIST;
        else snapshot = new ArrayList(ids);
        // List equality is ordered and element-wise. The same ids in the same order skip the
        // rebuild, but the same ids in a new order rebuild every button.
        if (items.equals(snapshot)) return;
        items = Collections.unmodifiableList(snapshot);
        removeAllViews();
        itemViews.clear();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            String actionId = (String) iterator.next();
            // Each button takes its icon name from the resolver and a click runnable that carries
            // this bar and the id.
            GeometryActionButton button =
                    new GeometryActionButton(
                            this,
                            getContext(),
                            actionId,
                            iconResolver.iconFor(actionId),
                            new ActionRunnable(23, this, actionId));
            itemViews.add(button);
            addView(button);
        }
        // New buttons need their tint and background before they are first drawn. requestLayout
        // re-measures the bar for the new button count.
        refreshItemStates();
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int buttonSize = dpToPx(48.0f);
        int spacing = dpToPx(8.0f);
        int horizontalPadding = dpToPx(28.0f);
        // For example, with 3 buttons at density 2 this gives 56 + 3*96 + 2*16 = 376 px. An empty
        // bar still asks for its 28 dp of padding.
        int effectiveWidth =
                horizontalPadding + itemViews.size() * buttonSize
                        + Math.max(0, itemViews.size() - 1) * spacing;
        // resolveSize lets the parent cap or fix each dimension. The requested height is a single
        // button's height.
        setMeasuredDimension(
                resolveSize(effectiveWidth, widthSpec), resolveSize(buttonSize, heightSpec));
        // Each child is measured at the fixed button size in both directions, whatever the bar's
        // own size.
        Iterator iterator = itemViews.iterator();
        while (iterator.hasNext()) {
            ((GeometryActionButton) iterator.next())
                    .measure(
                            View.MeasureSpec.makeMeasureSpec(buttonSize, 1073741824),
                            View.MeasureSpec.makeMeasureSpec(buttonSize, 1073741824));
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int buttonSize = dpToPx(48.0f);
        int spacing = dpToPx(8.0f);
        // Row width without padding, the same figure onMeasure uses.
        int totalWidth = buttonSize * itemViews.size() + spacing * Math.max(0, itemViews.size() - 1);
        // Centers the row but never starts closer than 14 dp to the left edge. At density 2 a 320
        // px row in a 400 px bar starts at 40. In a 300 px bar it starts at 28 because -10 is
        // clamped, so the row runs past the right edge.
        int left2 = Math.max(dpToPx(14.0f), (getWidth() - totalWidth) / 2);
        // Centered vertically, clamped to 0 when the bar is shorter than a button.
        int top2 = Math.max(0, (getHeight() - buttonSize) / 2);
        Iterator iterator = itemViews.iterator();
        while (iterator.hasNext()) {
            GeometryActionButton button = (GeometryActionButton) iterator.next();
            button.layout(left2, top2, left2 + buttonSize, top2 + buttonSize);
            left2 += buttonSize + spacing;
        }
    }

    /**
     * Changing selectedIds or enabled has no visible effect until this method runs, because only
     * here are those fields read.
     */
    public final void refreshItemStates() {
        Iterator iterator = itemViews.iterator();
        while (iterator.hasNext()) {
            GeometryActionButton button = (GeometryActionButton) iterator.next();
            boolean selected = selectedIds.contains(button.actionName);
            boolean active = this.enabled;
            button.setSelected(selected);
            button.setEnabled(active);
            int tint;
            // Disabled takes precedence over selected and gives translucent white. Selected
            // buttons get black on a white fill, and other buttons get white on dark gray.
            if (!active) {
                tint = Color.argb(70, 255, 255, 255);
            } else if (selected) {
                tint = Color.BLACK;
            } else {
                tint = Color.WHITE;
            }
            TransformActionBar toolbar = button.toolbar;
            // activePointer stores the last tint applied, so the icon is reloaded or redrawn only
            // when the tint changes. The label color and the background are rebuilt on every call.
            if (button.activePointer != tint) {
                button.activePointer = tint;
                Context context = button.getContext();
                String actionId = button.actionName;
                Bitmap icon = ToolIconLoader.loadIcon(context, actionId);
                ImageView iconView = button.icon;
                Bitmap image;
                // A bundled icon is used as it is and is tinted later through a color filter.
                if (icon != null) {
                    image = icon;
                } else {
                    // No bundled icon: draw one in the current tint
                    int size = toolbar.dpToPx(24.0f);
                    image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(image);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    String glyph = ToolIcons.iconFor(actionId);
                    float density = toolbar.getResources().getDisplayMetrics().density;
                    // These three actions get hand-drawn stroked paths. Every other id draws its
                    // glyph from ToolIcons at 18 dp.
                    if (!"rotateCounterclockwise".equals(actionId)
                            && !"rotate".equals(actionId)
                            && !"geometryReset".equals(actionId)) {
                        float center = size * 0.5f;
                        ImageOps.drawIcon(
                                canvas, glyph, center, center, toolbar.dpToPx(18.0f), tint, density, paint);
                    } else {
                        float center = size * 0.5f;
                        float iconSize = toolbar.dpToPx(20.0f);
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setColor(tint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1.65f);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        // save and restore bracket the translate, the scale and the possible
                        // mirror, so none of them carry over to later drawing on this canvas.
                        canvas.save();
                        canvas.translate(center, center);
                        // Path coordinates are laid out on a 20-unit grid
                        float scale = iconSize / 20.0f;
                        canvas.scale(scale, scale);
                        if ("geometryReset".equals(actionId)) {
                            // Draws a rounded square holding a 0 and a dot. At density 2 the scale
                            // is 40/20 = 2, so the 14-unit square spans 28 px of the 48 px bitmap.
                            canvas.drawRoundRect(-7.0f, -7.0f, 7.0f, 7.0f, 1.2f, 1.2f, paint);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                            paint.setTextAlign(Paint.Align.CENTER);
                            // The text size is in grid units because the canvas scale applies to
                            // text as well.
                            paint.setTextSize(9.0f);
                            canvas.drawText("0", -0.8f, 3.2f, paint);
                            canvas.drawCircle(3.7f, -2.6f, 0.85f, paint);
                        } else {
                            // Clockwise rotation is the mirrored counterclockwise arrow
                            if ("rotate".equals(actionId)) {
                                canvas.scale(-1.0f, 1.0f);
                            }
                            // Draws a box below the center and a curved stroke above it, ending in
                            // an arrowhead on the left.
                            canvas.drawRoundRect(-5.0f, -1.0f, 5.0f, 7.0f, 0.7f, 0.7f, paint);
                            Path arc = new Path();
                            arc.moveTo(7.0f, -2.5f);
                            arc.cubicTo(6.5f, -8.5f, -1.0f, -9.5f, -6.5f, -4.5f);
                            canvas.drawPath(arc, paint);
                            Path arrowHead = new Path();
                            arrowHead.moveTo(-3.2f, -6.2f);
                            arrowHead.lineTo(-6.5f, -4.5f);
                            arrowHead.lineTo(-6.1f, -1.0f);
                            canvas.drawPath(arrowHead, paint);
                        }
                        canvas.restore();
                        paint.setStyle(Paint.Style.FILL);
                    }
                }
                iconView.setImageBitmap(image);
                // Bundled bitmaps are fitted to the view and recolored with SRC_IN, which keeps
                // their alpha and replaces their color with the tint. Drawn bitmaps already carry
                // the tint, so they are shown at natural size with any earlier filter cleared.
                if (icon != null) {
                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iconView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                } else {
                    iconView.setScaleType(ImageView.ScaleType.CENTER);
                    iconView.clearColorFilter();
                }
            }
            TextView label = button.label;
            // A button may have no label, so the text tint is applied only when a label exists.
            if (label != null) {
                label.setTextColor(tint);
            }
            int fillColor = selected && active ? Color.WHITE : Color.rgb(36, 36, 36);
            GradientDrawable content = new GradientDrawable();
            content.setColor(fillColor);
            float cornerRadius = 6;
            content.setCornerRadius(toolbar.dpToPx(cornerRadius));
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(Color.WHITE);
            mask.setCornerRadius(toolbar.dpToPx(cornerRadius));
            // The ripple is dark on a selected button and light otherwise. The white mask keeps
            // the ripple inside the same rounded shape as the fill.
            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(selected ? Color.argb(42, 0, 0, 0)
                    : Color.argb(46, 255, 255, 255)), content, mask);
            // The 2 dp inset leaves a margin inside each 48 dp button, in addition to the 8 dp
            // spacing between buttons.
            button.setBackground(new InsetDrawable(ripple, toolbar.dpToPx(2.0f)));
        }
    }

    /**
     * Converts density-independent pixels to whole pixels by rounding. At density 2.625, 48 dp
     * gives 126 px.
     */
    public final int dpToPx(float dp) {
        return Math.round(
                getResources().getDisplayMetrics().density * dp);
    }
}
