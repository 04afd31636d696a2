/*
 * Draws the whole migration screen by hand on a canvas and drives five pressable action views from
 * one mutable StorageInfo. The constructor starts in kind 1, the choice page. showStatus moves to
 * kind 4 or 5, showFailure moves to kind 7, and kinds 6, 7 and 8 count as finished. Every state
 * change ends in refresh, which first syncs button visibility, enablement and accessibility text
 * in updateButtons and then invalidates, so onDraw reads the same state. onLayout places the
 * buttons and the square preview frame that onDraw later paints over.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import app.text.TextRef;
import Messages.ShapeFactory;

import com.mm.camera.MigrationActivity;

public final class MigrationScene extends ActionSceneView {
    public UiContract overlay;
    /**
     * Drawn only while state.enabled is true and the bitmap is not recycled; recycleBitmap
     * releases it and clears the field.
     */
    public Bitmap previewBitmap;
    /**
     * The one source of truth for which page is drawn and which buttons respond; its kind, texts,
     * ratio and enabled flag are changed in place.
     */
    public final StorageInfo state;
    /**
     * Reused across frames; onLayout sets it to a centred square, and onDraw frames the preview
     * inside it.
     */
    public final RectF previewBounds = new RectF();
    public final PressableView backButton;
    public final PressableView sendButton;
    public final PressableView receiveButton;
    public final PressableView cancelButton;
    public final PressableView terminalButton;

    /**
     * Starts on kind 1 with an empty detail text. Each button gets an ActivityCommand numbered 0
     * to 4 in creation order, and updateButtons runs last so visibility already matches kind 1
     * before the first layout.
     */
    public MigrationScene(MigrationActivity migrationActivity) {
        super(migrationActivity);
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.kind = 1;
        storageInfo.rangeStart = TextRef.of(2131690316);
        storageInfo.rangeEnd = new TextRef(0, new Object[0]);
        this.state = storageInfo;
        setTag("migration.scene");
        setContentDescription(getResources().getString(2131690277));
        this.backButton = addActionButton("migration.back", getResources().getString(2131690279), new ActivityCommand(this, 0));
        this.sendButton = addActionButton("migration.send", getResources().getString(2131690310), new ActivityCommand(this, 1));
        this.receiveButton = addActionButton("migration.receive", getResources().getString(2131690305), new ActivityCommand(this, 2));
        this.cancelButton = addActionButton("migration.cancel", getResources().getString(2131690280), new ActivityCommand(this, 3));
        this.terminalButton = addActionButton("migration.terminal", getResources().getString(2131690292), new ActivityCommand(this, 4));
        updateButtons();
    }

    /**
     * Allocates a new rect from the view's laid-out edges each time; before layout every edge is
     * 0.
     */
    public static RectF boundsOf(PressableView button) {
        return new RectF(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
    }

    /**
     * Skips recycling a bitmap that is already recycled, and always nulls the field so onDraw's
     * null check hides the preview.
     */
    public final void recycleBitmap() {
        Bitmap bitmap = this.previewBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            this.previewBitmap.recycle();
        }
        this.previewBitmap = null;
    }

    /**
     * Null text is measured as an empty string. The paint is set to the same 14 dp size and weight
     * passed to drawText, so what is measured matches what is drawn.
     */
    public final void drawFittedText(Canvas canvas, String text, float x, float y, int color, boolean bold, float maxWidth) {
        String safeText;
        if (text == null) {
            safeText = "";
        } else {
            safeText = text;
        }
        Paint paint = this.textPaint;
        paint.setTextSize(dpToPx(14.0f));
        paint.setTypeface(Typeface.create("sans-serif", bold ? 1 : 0));
        // Shorten until the text plus an ellipsis fits the available width.
        String shortened = safeText;
        // Stops at one character, so a single glyph wider than maxWidth is still drawn.
        while (shortened.length() > 1 && paint.measureText(shortened + "…") > maxWidth) {
            shortened = ShapeFactory.trimEnd(1, 0, shortened);
        }
        String shown = text;
        // An ellipsis is added only when trimming made the string shorter; text that already fits
        // is drawn unchanged.
        if (shown == null || shortened.length() >= shown.length()) {
            shown = shortened;
        } else {
            shown = shortened + "…";
        }
        drawText(x, y, 14.0f, color, canvas, Paint.Align.CENTER, shown, bold);
    }

    /**
     * The footer title baseline sits 18 dp below top, and the wrapped body starts at 32 dp with a
     * 24 dp margin on each side, hence the width minus 48 dp.
     */
    public final void drawFooter(Canvas canvas, float top) {
        String title = getResources().getString(2131690293);
        float titleY = top + dpToPx(18.0f);
        drawText(dpToPx(24.0f), titleY, 16.0f, -1, canvas, Paint.Align.LEFT, title, true);
        drawWrappedText(canvas, getResources().getString(2131690302), dpToPx(24.0f), top + dpToPx(32.0f), getWidth() - dpToPx(48.0f), 14.0f, Color.argb(148, 255, 255, 255), 19.0f);
    }

    /**
     * A 4 dp track inset 30 dp from both sides, with the fill width equal to track width times
     * ratio. For example, a 300 px track at ratio 0.25 fills 75 px. At ratio 0 or below only the
     * track is drawn.
     */
    public final void drawProgress(Canvas canvas, float top) {
        RectF track = new RectF(dpToPx(30.0f), top, getWidth() - dpToPx(30.0f), dpToPx(4.0f) + top);
        drawRoundedPanel(2.0f, Color.rgb(48, 48, 48), canvas, track);
        StorageInfo storageInfo = this.state;
        if (storageInfo.ratio > 0.0f) {
            RectF filled = new RectF(track.left, track.top, (track.width() * storageInfo.ratio) + track.left, track.bottom);
            drawRoundedPanel(2.0f, ActionSceneView.ALERT_COLOR, canvas, filled);
        }
    }

    /**
     * The row background darkens while the button is pressed. The icon is centred 28 dp from the
     * left edge and the text starts at 62 dp.
     */
    public final void drawButtonRow(Canvas canvas, PressableView button, boolean filled, String title, String subtitle) {
        RectF bounds = boundsOf(button);
        drawRoundedPanel(8.0f, button.isPressed() ? Color.rgb(35, 35, 35) : ActionSceneView.PANEL_COLOR, canvas, bounds);
        float iconX = bounds.left + dpToPx(28.0f);
        float centerY = bounds.centerY();
        Paint paint = this.fillPaint;
        paint.setColor(ActionSceneView.ALERT_COLOR);
        // Four-square icon; the last square is outlined unless the row is filled.
        float unit = dpToPx(4.0f);
        // With unit = 4 dp each square spans from unit to 3 × unit off the centre, which gives 8
        // dp squares separated by an 8 dp gap.
        float outer = 3.0f * unit;
        float leftOuter = iconX - outer;
        float topOuter = centerY - outer;
        float leftInner = iconX - unit;
        float topInner = centerY - unit;
        canvas.drawRect(leftOuter, topOuter, leftInner, topInner, paint);
        float rightInner = iconX + unit;
        float rightOuter = iconX + outer;
        canvas.drawRect(rightInner, topOuter, rightOuter, topInner, paint);
        float bottomInner = centerY + unit;
        float bottomOuter = outer + centerY;
        canvas.drawRect(leftOuter, bottomInner, leftInner, bottomOuter, paint);
        if (filled) {
            canvas.drawRect(rightInner, bottomInner, rightOuter, bottomOuter, paint);
        } else {
            // fillPaint is shared with onDraw and the other squares, so its style is put back to
            // FILL after the outlined square.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2.0f));
            canvas.drawRect(rightInner, bottomInner, rightOuter, bottomOuter, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        drawText(bounds.left + dpToPx(62.0f), bounds.top + dpToPx(31.0f), 18.0f, -1, canvas, Paint.Align.LEFT, title, true);
        // The subtitle width leaves 104 dp, which keeps the wrapped text clear of the chevron
        // drawn 22 dp from the right edge.
        drawWrappedText(canvas, subtitle, bounds.left + dpToPx(62.0f), bounds.top + dpToPx(40.0f), bounds.width() - dpToPx(104.0f), 14.0f, Color.argb(138, 255, 255, 255), 18.0f);
        drawText(bounds.right - dpToPx(22.0f), bounds.centerY() + dpToPx(7.0f), 24.0f, Color.argb(115, 255, 255, 255), canvas, Paint.Align.CENTER, "›", true);
    }

    /**
     * Builds a fresh anti-aliased TextPaint on every call. text must not be null, because
     * text.length() is read while building the layout.
     */
    public final void drawWrappedText(Canvas canvas, String text, float x, float y, float width, float textSizeDp, int color, float lineHeightDp) {
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(dpToPx(textSizeDp));
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create("sans-serif", 0));
        textPaint.setLetterSpacing(0.0f);
        // Extra leading is the wanted line height minus the font's natural spacing, floored at 0.
        // For example, a 19 dp line height with 16 dp font spacing adds 3 dp per line, and a font
        // taller than the line height adds nothing.
        float extraSpacing = Math.max(0.0f, dpToPx(lineHeightDp) - textPaint.getFontSpacing());
        // The width is rounded and kept at 1 px or more, so a zero or negative width still yields
        // a valid layout.
        StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, Math.round(width))).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(extraSpacing, 1.0f).build();
        // Translating inside save and restore keeps the offset from leaking into later drawing on
        // the same canvas.
        canvas.save();
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.restore();
        staticLayout.getHeight();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = this.fillPaint;
        int backShade = 26;
        if (this.backButton.isPressed()) {
            backShade = 39;
        }
        paint.setColor(Color.rgb(backShade, backShade, backShade));
        canvas.drawCircle(dpToPx(42.0f), dpToPx(28.0f), dpToPx(22.0f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1.0f));
        paint.setColor(Color.argb(28, 255, 255, 255));
        canvas.drawCircle(dpToPx(42.0f), dpToPx(28.0f), dpToPx(21.5f), paint);
        paint.setStyle(Paint.Style.FILL);
        drawText(dpToPx(41.0f), dpToPx(39.0f), 31.0f, -1, canvas, Paint.Align.CENTER, "‹", false);
        Resources resources = getResources();
        drawText(getWidth() / 2.0f, dpToPx(34.333332f), 17.0f, -1, canvas, Paint.Align.CENTER, resources.getString(2131690323), true);
        paint.setColor(Color.argb(20, 255, 255, 255));
        canvas.drawRect(0.0f, dpToPx(55.0f), getWidth(), dpToPx(56.0f), paint);
        StorageInfo storageInfo = this.state;
        int accentColor = ActionSceneView.ALERT_COLOR;
        if (storageInfo.kind == 1) {
            // Start page: numbered steps followed by the send and receive choices.
            drawText(dpToPx(24.0f), dpToPx(94.0f), 18.0f, -1, canvas, Paint.Align.LEFT, getResources().getString(2131690300), true);
            int[] stepTexts = {2131690296, 2131690297, 2131690298, 2131690299};
            float stepTop = 116.0f;
            int step = 0;
            // step is incremented before it is drawn, so the circles read 1 to 4 while stepTexts
            // is indexed with step - 1. Rows start at 116 dp and are 50 dp apart, giving 116, 166,
            // 216 and 266 dp.
            while (step < 4) {
                paint.setColor(accentColor);
                canvas.drawCircle(dpToPx(32.0f), dpToPx(stepTop + 9.0f), dpToPx(12.0f), paint);
                step++;
                String number = Integer.toString(step);
                drawText(dpToPx(32.0f), dpToPx(stepTop + 14.0f), 13.0f, -1, canvas, Paint.Align.CENTER, number, true);
                drawWrappedText(canvas, getResources().getString(stepTexts[step - 1]), dpToPx(56.0f), dpToPx(stepTop), getWidth() - dpToPx(80.0f), 14.0f, Color.argb(173, 255, 255, 255), 19.0f);
                stepTop += 50.0f;
            }
            String sendTitle = getResources().getString(2131690309);
            String sendSubtitle = getResources().getString(2131690310);
            drawButtonRow(canvas, this.sendButton, true, sendTitle, sendSubtitle);
            String receiveTitle = getResources().getString(2131690304);
            String receiveSubtitle = getResources().getString(2131690305);
            drawButtonRow(canvas, this.receiveButton, false, receiveTitle, receiveSubtitle);
            // On the choice page the footer sits 30 dp below the receive row, and the method
            // returns early, so none of the bottom buttons are drawn.
            drawFooter(canvas, dpToPx(30.0f) + boundsOf(this.receiveButton).bottom);
            return;
        }
        Bitmap bitmap = this.previewBitmap;
        // The preview branch needs state.enabled and a live bitmap. Otherwise the status-symbol
        // page is drawn, even when enabled is true but no bitmap is set.
        if (storageInfo.enabled && bitmap != null && !bitmap.isRecycled()) {
            String title = storageInfo.rangeStart.resolve(getResources());
            drawText(getWidth() / 2.0f, dpToPx(91.0f), 22.0f, -1, canvas, Paint.Align.CENTER, title, true);
            paint.setColor(-1);
            RectF rectF = this.previewBounds;
            canvas.drawRoundRect(rectF, dpToPx(8.0f), dpToPx(8.0f), paint);
            // The bitmap is inset 10 dp inside the white rounded rect, so the rect shows as a
            // frame around it.
            canvas.drawBitmap(this.previewBitmap, null, new RectF(rectF.left + dpToPx(10.0f), rectF.top + dpToPx(10.0f), rectF.right - dpToPx(10.0f), rectF.bottom - dpToPx(10.0f)), paint);
            float textTop = rectF.bottom + dpToPx(18.0f);
            String detail = storageInfo.rangeEnd.resolve(getResources());
            float centerX = getWidth() / 2.0f;
            float detailY = textTop + dpToPx(14.0f);
            float maxWidth = getWidth() - dpToPx(40.0f);
            drawFittedText(canvas, detail, centerX, detailY, ActionSceneView.MUTED_TEXT_COLOR, true, maxWidth);
            drawProgress(canvas, textTop + dpToPx(30.0f));
            drawFittedText(canvas, getResources().getString(2131690303), getWidth() / 2.0f, textTop + dpToPx(64.0f), Color.argb(140, 255, 255, 255), false, getWidth() - dpToPx(40.0f));
        } else {
            int kind = storageInfo.kind;
            String symbol;
            // Kind 6 shows a check mark, kind 7 shows "!" in yellow, kind 8 shows "×", and every
            // other kind shows the exchange arrows in the accent colour.
            if (kind == 6) {
                symbol = "✓";
            } else if (kind == 7) {
                symbol = "!";
            } else if (kind == 8) {
                symbol = "×";
            } else {
                symbol = "⇄";
            }
            float symbolX = getWidth() / 2.0f;
            float symbolY = dpToPx(188.0f);
            int symbolColor;
            if (storageInfo.kind == 7) {
                symbolColor = Color.rgb(255, 204, 0);
            } else {
                symbolColor = accentColor;
            }
            drawText(symbolX, symbolY, 58.0f, symbolColor, canvas, Paint.Align.CENTER, symbol, false);
            String title = storageInfo.rangeStart.resolve(getResources());
            drawText(getWidth() / 2.0f, dpToPx(238.0f), 21.0f, -1, canvas, Paint.Align.CENTER, title, true);
            drawWrappedText(canvas, storageInfo.rangeEnd.resolve(getResources()), dpToPx(30.0f), dpToPx(256.0f), getWidth() - dpToPx(60.0f), 15.0f, Color.argb(158, 255, 255, 255), 21.0f);
            if (storageInfo.usesRawFormat()) {
                drawProgress(canvas, dpToPx(326.0f));
            }
        }
        // The footer is anchored 224 dp above the bottom, but never higher than 420 dp, so it
        // stays below the status body on short screens.
        drawFooter(canvas, Math.max(dpToPx(420.0f), getHeight() - dpToPx(224.0f)));
        // Cancel and terminal share the same bounds from onLayout. Returning after cancel means
        // the two are never painted in the same frame.
        if (storageInfo.usesRawFormat()) {
            PressableView cancel = this.cancelButton;
            RectF cancelBounds = boundsOf(cancel);
            int shade = cancel.isPressed() ? 57 : 38;
            drawRoundedPanel(26.0f, Color.rgb(shade, shade, shade), canvas, cancelBounds);
            drawText(cancelBounds.centerX(), cancelBounds.centerY() + dpToPx(5.0f), 14.0f, -1, canvas, Paint.Align.CENTER, getResources().getString(2131690280), true);
            return;
        }
        PressableView terminal = this.terminalButton;
        // Visibility 0 is View.VISIBLE, set by updateButtons only for finished kinds 6, 7 and 8.
        // Kind 6 uses a different label from kinds 7 and 8.
        if (terminal.getVisibility() == 0) {
            RectF terminalBounds = boundsOf(terminal);
            drawRoundedPanel(26.0f, terminal.isPressed() ? Color.rgb(192, 54, 45) : accentColor, canvas, terminalBounds);
            int labelId;
            if (storageInfo.kind == 6) {
                labelId = 2131690292;
            } else {
                labelId = 2131690306;
            }
            String label = getResources().getString(labelId);
            drawText(terminalBounds.centerX(), terminalBounds.centerY() + dpToPx(6.0f), 17.0f, -1, canvas, Paint.Align.CENTER, label, true);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // All bounds are converted from dp to px. The send and receive rows occupy 332 to 414 dp
        // and 428 to 510 dp, and the cancel and terminal buttons share one rect from 68 dp to 16
        // dp above the bottom.
        int width = right - left;
        setActionBounds(this.backButton, new RectF(dpToPx(20.0f), dpToPx(6.0f), dpToPx(64.0f), dpToPx(50.0f)));
        setActionBounds(this.sendButton, new RectF(dpToPx(20.0f), dpToPx(332.0f), width - dpToPx(20.0f), dpToPx(414.0f)));
        setActionBounds(this.receiveButton, new RectF(dpToPx(20.0f), dpToPx(428.0f), width - dpToPx(20.0f), dpToPx(510.0f)));
        int height = bottom - top;
        setActionBounds(this.cancelButton, new RectF(dpToPx(20.0f), height - dpToPx(68.0f), width - dpToPx(20.0f), height - dpToPx(16.0f)));
        setActionBounds(this.terminalButton, new RectF(dpToPx(20.0f), height - dpToPx(68.0f), width - dpToPx(20.0f), height - dpToPx(16.0f)));
        // The preview side is clamped between 150 and 280 dp. For example, a 360 dp wide view
        // gives 360 - 56 = 304, which is capped to 280; a 180 dp view gives 124, which is raised
        // to 150.
        float previewSize = Math.max(dpToPx(150.0f), Math.min(dpToPx(280.0f), width - dpToPx(56.0f)));
        float previewTop = dpToPx(112.0f);
        this.previewBounds.set((width - previewSize) / 2.0f, previewTop, (width + previewSize) / 2.0f, previewTop + previewSize);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The bitmap is released first, so the failure page never shows a stale preview.
     */
    public final void showFailure(String message) {
        recycleBitmap();
        StorageInfo storageInfo = this.state;
        storageInfo.kind = 7;
        storageInfo.rangeStart = TextRef.of(2131690315);
        // A null, empty or whitespace-only message falls back to a fixed resource string.
        // Otherwise the trimmed message is shown as is.
        TextRef textRef = (message == null || message.trim().isEmpty()) ? TextRef.of(2131690284) : new TextRef(0, message.trim());
        storageInfo.rangeEnd = textRef;
        // Resetting ratio and enabled clears the progress bar and keeps onDraw out of the preview
        // branch.
        storageInfo.ratio = 0.0f;
        storageInfo.enabled = false;
        refresh();
    }

    /**
     * Buttons are updated before invalidate, so the redraw sees the new visibility when choosing
     * between cancel and terminal.
     */
    @Override
    public final void refresh() {
        updateButtons();
        invalidate();
    }

    /**
     * Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout slots in place.
     * Enablement always mirrors visibility, so hidden buttons cannot be clicked.
     */
    public final void updateButtons() {
        boolean choosing;
        boolean finished;
        int sendVisibility;
        int receiveVisibility;
        int cancelVisibility;
        StorageInfo storageInfo = this.state;
        boolean usesRawFormat = storageInfo.usesRawFormat();
        int kind = storageInfo.kind;
        // Only kind 1 offers send and receive, and only kinds 6, 7 and 8 show the terminal button;
        // cancel follows usesRawFormat regardless of kind.
        if (kind == 1) {
            choosing = true;
        } else {
            choosing = false;
        }
        if (kind == 6 || kind == 7 || kind == 8) {
            finished = true;
        } else {
            finished = false;
        }
        if (choosing) {
            sendVisibility = 0;
        } else {
            sendVisibility = 4;
        }
        View sendView = this.sendButton;
        sendView.setVisibility(sendVisibility);
        if (choosing) {
            receiveVisibility = 0;
        } else {
            receiveVisibility = 4;
        }
        View receiveView = this.receiveButton;
        receiveView.setVisibility(receiveVisibility);
        sendView.setEnabled(choosing);
        receiveView.setEnabled(choosing);
        if (usesRawFormat) {
            cancelVisibility = 0;
        } else {
            cancelVisibility = 4;
        }
        View cancelView = this.cancelButton;
        cancelView.setVisibility(cancelVisibility);
        cancelView.setEnabled(usesRawFormat);
        int terminalVisibility = finished ? 0 : 4;
        View terminalView = this.terminalButton;
        terminalView.setVisibility(terminalVisibility);
        terminalView.setEnabled(finished);
        Resources resources = getResources();
        int labelId;
        if (storageInfo.kind == 6) {
            labelId = 2131690292;
        } else {
            labelId = 2131690306;
        }
        terminalView.setContentDescription(resources.getString(labelId));
        // The scene's accessibility text is rebuilt from the current title, so it changes together
        // with the drawn page.
        Object[] formatArgs = new Object[1];
        formatArgs[0] = storageInfo.rangeStart.resolve(getResources());
        setContentDescription(getResources().getString(2131690278, formatArgs));
    }

    /**
     * true selects kind 5 and false kind 4, each with its own title and detail strings. enabled
     * only lets the preview show once a bitmap is set.
     */
    public final void showStatus(boolean enabled) {
        StorageInfo storageInfo = this.state;
        int kind = 4;
        if (enabled) {
            kind = 5;
        }
        storageInfo.kind = kind;
        storageInfo.rangeStart = TextRef.of(enabled ? 2131690320 : 2131690318);
        storageInfo.rangeEnd = TextRef.of(enabled ? 2131690289 : 2131690287);
        storageInfo.enabled = enabled;
        refresh();
    }
}
