package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.strings.StringResources;

/**
 * The Image Studio's compact control panel (the collage editor's bottom bar and the enhance dialog's
 * controls). Its rows hand every edit on to listener. activeSliderKey names the control being
 * dragged, so that incoming state leaves that control alone; activeHandle is the output handle being
 * dragged.
 */
public final class CompactPanelView extends FrameLayout {
    /** Text colour of an unselected chip on a light background. */
    public static final int UNSELECTED_COLOR = Color.argb(200, 255, 255, 255);
    public static final int selectedBackgroundColor = 0x33FFFFFF;
    public static final int defaultBackgroundColor = 0x0EFFFFFF;
    /** The colour popup's swatches: white, greys, black, then the hues around the wheel. */
    public static final int[] presetColors = {
            0xFFFFFFFF, 0xFFBDBDBD, 0xFF616161, 0xFF000000,
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
            0xFF00ACC1, 0xFF1E88E5, 0xFF5E35B1, 0xFFD81B60};

    public EditListener listener;
    /** The key of the control the user is dragging, or null. */
    public String activeSliderKey;
    /** The output handle being dragged, or null. */
    public Object activeHandle;
    /** Set while the collage editor's colour sampler replaces the eyedropper button. */
    public boolean eyedropperEnabled;
    /** The rows of the panel, top to bottom. */
    public final LinearLayout root;

    public CompactPanelView(Context context) {
        super(context);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(8);
        root.setPadding(padding, padding, padding, padding);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final int dpToPx(float value) {
        return dp(value);
    }

    /**
     * The value shown beside a slider: whole numbers for ranges wider than 10, two decimals below
     * 10 and one decimal above, e.g. 0.5 shows as "0.50" and 24 on a 0..100 range as "24".
     */
    public static String formatValue(CompactParameter parameter, double value) {
        if (parameter.maximum - parameter.minimum > 10.0) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, Math.abs(value) < 10.0 ? "%.2f" : "%.1f", value);
    }

    /** The label of a control or option: its "image_studio.parameter.<id>" text, else the id's last part. */
    public final String labelFor(String identifier) {
        String key = "image_studio.parameter." + identifier;
        String text = StringResources.getString(getContext(), key);
        if (!key.equals(text)) {
            return text;
        }
        return identifier.substring(identifier.lastIndexOf('.') + 1);
    }

    /** An option's label: its own label when it has one, else the one looked up for its id. */
    public final String labelFor(String identifier, String label) {
        return label != null && !label.isEmpty() ? StringResources.getString(getContext(), label) : labelFor(identifier);
    }

    public static GradientDrawable createBackground(CompactPanelView panel, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(panel.dp(radiusDp));
        return drawable;
    }

    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        return createBackground(this, color, radiusDp);
    }

    /** A tool button: the icon above its label, in a vertical strip on the unselected background. */
    public static LinearLayout labeledButton(Context context, ImageView icon, String label) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        int padding = Math.round(6 * density);
        button.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(defaultBackgroundColor);
        background.setCornerRadius(7 * density);
        button.setBackground(background);
        int iconSize = Math.round(22 * density);
        button.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView text = new TextView(context);
        text.setText(StringResources.get(context, label));
        text.setTextColor(Color.WHITE);
        text.setTextSize(11f);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        button.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Draws an option's glyph of size px centred at (x, y): the text alignments as lines aligned
     * left, centre or right (justified fills them); any other option as an outlined rounded square
     * holding the option name's first letter.
     */
    public static void drawLabel(CompactPanelView panel, Canvas canvas, String styleKey, String actionName, int color,
            float x, float y, float size, Paint paint) {
        paint.setColor(color);
        paint.setAntiAlias(true);
        float half = size * 0.5f;
        if ("textStyle.alignment".equals(styleKey)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, size / 10f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float[] widths = {1f, 0.6f, 0.85f, 0.5f};
            for (int i = 0; i < widths.length; i++) {
                float lineY = y - half + size * (i + 0.5f) / widths.length;
                float width = "justified".equals(actionName) ? size : size * widths[i];
                float left;
                if ("right".equals(actionName)) {
                    left = x + half - width;
                } else if ("center".equals(actionName)) {
                    left = x - width * 0.5f;
                } else {
                    left = x - half;
                }
                canvas.drawLine(left, lineY, left + width, lineY, paint);
            }
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size / 12f));
        canvas.drawRoundRect(new RectF(x - half, y - half, x + half, y + half), size * 0.2f, size * 0.2f, paint);
        if (actionName != null && !actionName.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.6f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            String letter = actionName.substring(actionName.lastIndexOf('.') + 1, actionName.lastIndexOf('.') + 2)
                    .toUpperCase(Locale.ROOT);
            canvas.drawText(letter, x, y - (metrics.ascent + metrics.descent) * 0.5f, paint);
        }
    }

    /** Hands the text field's content to the listener as the value of the control identifier. */
    public final void commitText(EditText field, String identifier) {
        if (listener != null) {
            listener.onStringChanged(identifier, field.getText().toString());
        }
    }

    /** Takes the eyedropper button out of the panel while the colour sampler is shown. */
    public final void detachEyedropper(ImageView button) {
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
        }
    }
}
