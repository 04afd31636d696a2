/*
 * Custom Android view that draws a button-like label, either as centered text or as an icon from
 * CompactPanelView.drawLabel with text beneath, sized in dp through the shared renderer. The
 * variant chooses the style: 1 is compact with black or grey text, 2 is taller, and any other
 * value uses white text under an icon. Measuring and drawing both call applyTextStyle first, so
 * text size and alpha follow the current variant and enabled flag.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public final class LabelView extends View {

    public final CompactPanelView renderer;
    public final String styleKey;
    public final String actionName;
    public final int variant;
    public final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String text = "";
    public boolean enabled = true;
    public boolean selected;

    public LabelView(CompactPanelView renderer, Context context, String styleKey, String actionName, int variant) {
        super(context);
        this.renderer = renderer;
        this.styleKey = styleKey;
        this.actionName = actionName;
        this.variant = variant;
        setMinimumHeight(renderer.dp(48));
        setWillNotDraw(false);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void applyTextStyle() {
        // Variant 1 uses 10.5 dp text and every other variant uses 9 dp; a disabled label drops to
        // alpha 90.
        textPaint.setTextSize(renderer.dp(variant == 1 ? 10.5f : 9));
        textPaint.setAlpha(enabled ? 255 : 90);
    }

    public final void drawCenteredText(Canvas canvas, float centerY) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs' visual middle sits on centerY.
        float baseline = centerY - ((fm.ascent + fm.descent) * 0.5f);
        canvas.drawText(text, getWidth() * 0.5f, baseline, textPaint);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        applyTextStyle();
        int widthDp;
        // The alignment control in variant 1 draws a glyph instead of text, so it gets a fixed 52
        // dp width.
        boolean vectorGlyph = variant == 1 && "textStyle.alignment".equals(styleKey);
        if (vectorGlyph) {
            widthDp = renderer.dp(52);
        } else {
            int minWidthDp = variant == 1 ? 52 : 62;
            int paddingDp = variant == 1 ? 20 : 16;
            // Width is the measured text plus padding, but never below the minimum, so short text
            // still yields a 52 or 62 dp target.
            widthDp = Math.max(renderer.dp(minWidthDp), (int) Math.ceil(textPaint.measureText(text)) + renderer.dp(paddingDp));
        }
        int heightDp = variant == 2 ? 54 : 48;
        setMeasuredDimension(resolveSize(widthDp, widthMeasureSpec), resolveSize(renderer.dp(heightDp), heightMeasureSpec));
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        applyTextStyle();
        int color;
        if (variant == 1) {
            color = selected ? Color.BLACK : CompactPanelView.UNSELECTED_COLOR;
        } else if (actionName != null && (actionName.contains("delete") || actionName.contains("clear"))) {
            color = Color.argb(230, 255, 82, 82);
        } else {
            color = selected ? Color.WHITE : Color.argb(184, 255, 255, 255);
        }
        textPaint.setColor(color);
        // Disabled labels scale the color's own alpha by 90/255; unselected white at alpha 184
        // becomes 64.
        textPaint.setAlpha(enabled ? Color.alpha(color) : Color.alpha(color) * 90 / 255);
        if ("textStyle.fontName".equals(styleKey)) {
            drawCenteredText(canvas, getHeight() * 0.5f);
        } else if (variant == 1 && "textStyle.alignment".equals(styleKey)) {
            CompactPanelView.drawLabel(renderer, canvas, styleKey, actionName, color, getWidth() * 0.5f, getHeight() * 0.5f, renderer.dp(21), boxPaint);
        } else if (variant == 1) {
            drawCenteredText(canvas, getHeight() * 0.5f);
        } else {
            float iconY = Math.max(renderer.dp(12), getHeight() * 0.32f);
            CompactPanelView.drawLabel(renderer, canvas, styleKey, actionName, color, getWidth() * 0.5f, iconY, renderer.dp(18), boxPaint);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The text's center sits 9 dp plus half its full line height above the bottom edge,
            // below the icon.
            float textY = getHeight() - renderer.dp(9) - ((fm.bottom - fm.top) * 0.5f);
            drawCenteredText(canvas, textY);
        }
    }
}
