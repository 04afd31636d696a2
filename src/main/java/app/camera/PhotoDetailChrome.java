/*
 * Paints a photo-detail screen's back button, title capsule, share, edit, favorite, save and
 * delete controls, plus an optional modal "saving" card with a spinning arc. bind and the setters
 * store display state and call invalidate; onLayout places the seven PressableView buttons from
 * the inset fields; onDraw then paints each glyph at those bounds, so drawing depends on a prior
 * layout pass. All drawing shares the inherited fillPaint, which setStrokePaint switches to
 * stroking and resetPaint switches back. updateEnabled derives every button's enabled state from
 * controlsEnabled, pending and editable.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.R;

import app.strings.StringResources;
import util.MessageBuilder;

/**
 * Draws the photo-detail controls itself on top of PressableView views; the buttons' laid-out
 * bounds decide where each glyph is painted.
 */
public final class PhotoDetailChrome extends ActionSceneView {
    public final PressableView backButton;
    public final PressableView shareButton;
    public final PressableView shareMMCamButton;
    public final PressableView saveButton;
    public final PressableView editButton;
    public final PressableView favoriteButton;
    public final PressableView deleteButton;
    public UiContract contract;
    /**
     * Same fallback that bind substitutes for a null or blank title.
     */
    public String title = "MM Cam";
    public String subtitle = StringResources.resolve(getContext(), "默认");
    public String format;
    /**
     * One-based; bind keeps 1 <= position <= count.
     */
    public int position = 1;
    public int count = 1;
    /**
     * Master switch read only by updateEnabled, where it is combined with pending.
     */
    public boolean controlsEnabled = true;
    public boolean pending;
    public boolean favorited;
    public boolean editable;
    /**
     * The four insets are read by onLayout and onDraw to keep controls off the edges; assigning
     * them triggers no relayout or redraw by itself.
     */
    public int topInset;
    public int rightInset;
    public int leftInset;
    public int bottomInset;
    /**
     * While true, onDraw covers everything with the modal card and the touch handlers consume
     * every event.
     */
    public boolean overlayShown;

    /**
     * Each button gets its own ImageDetailActionTask built with this view and an index from 0
     * (back) through 6 (delete), in the order written; the fields are final, so all seven must be
     * created here.
     */
    public PhotoDetailChrome(ImageDetailActivity activity) {
        super(activity);
        setTag("darkroom.photoDetailChrome");
        // Color 0 is fully transparent, so only the painted controls cover whatever lies behind
        // this view.
        setBackgroundColor(0);
        backButton = addActionButton("darkroom.photoDetailBackButton", activity.getString(R.string.detail_back), new ImageDetailActionTask(this, 0));
        editButton = addActionButton("darkroom.photoDetailEdit", activity.getString(R.string.action_edit), new ImageDetailActionTask(this, 1));
        shareButton = addActionButton("darkroom.photoDetailShare", activity.getString(R.string.action_share), new ImageDetailActionTask(this, 2));
        shareMMCamButton = addActionButton("darkroom.photoDetailShareMMCam", activity.getString(R.string.action_share_to_mcloud), new ImageDetailActionTask(this, 3));
        favoriteButton = addActionButton("darkroom.photoDetailFavorite", activity.getString(R.string.action_favorite), new ImageDetailActionTask(this, 4));
        saveButton = addActionButton("darkroom.photoDetailSave", activity.getString(R.string.action_save_local), new ImageDetailActionTask(this, 5));
        deleteButton = addActionButton("darkroom.photoDetailDelete", activity.getString(R.string.action_delete), new ImageDetailActionTask(this, 6));
    }

    /**
     * Example: position 0 with count 0 shows "1 / 1", and position 5 with count 3 shows "5 / 5",
     * because count is raised to at least position.
     */
    public final void bind(String title, String subtitle, String format, boolean favorited, boolean editable, int position, int count) {
        this.title = title == null || title.trim().isEmpty() ? "MM Cam" : title;
        this.subtitle = subtitle == null || subtitle.trim().isEmpty() ? StringResources.resolve(getContext(), "默认") : subtitle;
        this.format = format;
        this.favorited = favorited;
        this.editable = editable;
        this.position = Math.max(1, position);
        this.count = Math.max(this.position, count);
        editButton.setVisibility(View.VISIBLE);
        // Overwritten by updateEnabled below, which also requires controlsEnabled and not pending.
        editButton.setEnabled(editable);
        // Kept INVISIBLE and disabled; onLayout also gives it an empty rect.
        shareMMCamButton.setVisibility(View.INVISIBLE);
        shareMMCamButton.setEnabled(false);
        // Swaps the spoken label so accessibility services report the current favorite state.
        favoriteButton.setContentDescription(getContext().getString(favorited ? R.string.action_favorited : R.string.action_favorite));
        updateEnabled();
        // onDraw reads every field set here, so a redraw is needed for the change to show.
        invalidate();
    }

    /**
     * True disables all buttons through updateEnabled until it is set false again.
     */
    public final void setPending(boolean pending) {
        this.pending = pending;
        updateEnabled();
        invalidate();
    }

    public final void setOverlayShown(boolean shown) {
        overlayShown = shown;
        // Hiding the overlay also clears pending, even if setPending(true) was called on its own.
        setPending(shown);
        if (shown) {
            announceForAccessibility(getContext().getString(R.string.action_save_local));
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Paint order matters: back button, title capsule, share, quick-action panel and its
        // glyphs, delete, and the overlay last so it covers everything.
        super.onDraw(canvas);
        int left = leftInset;
        int right = getWidth() - rightInset;
        int top = topInset;
        // Same dp numbers as the back button's bounds in onLayout; change both together or the
        // glyph drifts off its touch area.
        RectF backRect = new RectF(left + dpToPx(12), top + dpToPx(6), left + dpToPx(56), top + dpToPx(50));
        drawRoundedPanel(22f, withPressedAlpha(backButton, Color.argb(190, 32, 32, 32)), canvas, backRect);
        // Centre of the rect above: (12 + 56) / 2 = 34 dp and (6 + 50) / 2 = 28 dp.
        float backCenterX = left + dpToPx(34);
        float backCenterY = top + dpToPx(28);
        float backGlyphSize = dpToPx(18);
        setStrokePaint(withPressedAlpha(backButton, Color.WHITE), dpToPx(2.5f));
        Path chevron = new Path();
        // Left-pointing chevron: with an 18 dp glyph the tip is about 5 dp left of centre and the
        // arms end about 5.8 dp right of it, 9 dp above and below.
        chevron.moveTo(backCenterX + backGlyphSize * 0.32f, backCenterY - backGlyphSize * 0.5f);
        chevron.lineTo(backCenterX - backGlyphSize * 0.28f, backCenterY);
        chevron.lineTo(backCenterX + backGlyphSize * 0.32f, backCenterY + backGlyphSize * 0.5f);
        // fillPaint was just switched to stroke mode by setStrokePaint, so the chevron is stroked,
        // not filled.
        Paint paint = fillPaint;
        canvas.drawPath(chevron, paint);
        // resetPaint leaves colour and stroke width alone, so later sections set them explicitly.
        resetPaint();

        // Available width less 80 dp, clamped to 126..205 dp: 300 dp gives 220, clipped to 205;
        // 180 dp gives 100, raised to 126.
        float capsuleWidth = Math.min(dpToPx(205), Math.max(dpToPx(126), right - left - dpToPx(80)));
        // Anchored 12 dp from the right edge, 38 dp tall.
        RectF titleCapsule = new RectF(right - dpToPx(12) - capsuleWidth, top + dpToPx(9), right - dpToPx(12), top + dpToPx(47));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(Color.argb(42, 255, 255, 255));
        canvas.drawRoundRect(titleCapsule, dpToPx(19), dpToPx(19), paint);
        paint.setStyle(Paint.Style.FILL);
        String label = position + " / " + count;
        // The rightmost 48 dp inside the 15 dp margin hold the count; title and subtitle get the
        // rest, never less than 44 dp.
        float countRight = titleCapsule.right - dpToPx(15);
        float countLeft = countRight - dpToPx(48);
        float textMaxWidth = Math.max(dpToPx(44), countLeft - titleCapsule.left - dpToPx(15));
        // Clip so long title text stops before the count column; restoreToCount below must pair
        // with this save.
        int textSave = canvas.save();
        canvas.clipRect(titleCapsule.left + dpToPx(14), titleCapsule.top + dpToPx(2), countLeft, titleCapsule.bottom - dpToPx(2));
        drawFittedText(canvas, title, titleCapsule.left + dpToPx(15), titleCapsule.centerY() - dpToPx(1), 13f, 10f, textMaxWidth, Color.WHITE, android.graphics.Paint.Align.LEFT, true);
        String shownSubtitle = subtitle;
        if (format != null) {
            StringBuilder builder = MessageBuilder.start(shownSubtitle, " · ");
            // "dng" selects the DNG label; any other non-null format shows the JPG label.
            String formatLabel = "dng".equals(format) ? getContext().getString(R.string.photo_format_dng) : getContext().getString(R.string.photo_format_jpg);
            shownSubtitle = builder.append(formatLabel).toString();
        }
        drawFittedText(canvas, shownSubtitle, titleCapsule.left + dpToPx(15), titleCapsule.centerY() + dpToPx(12), 9f, 7f, textMaxWidth, MUTED_TEXT_COLOR, android.graphics.Paint.Align.LEFT, true);
        canvas.restoreToCount(textSave);
        // Drawn after the restore so the count lies outside the title clip.
        drawText(titleCapsule.right - dpToPx(15), titleCapsule.centerY() + dpToPx(4), 12f, MUTED_TEXT_COLOR, canvas, android.graphics.Paint.Align.RIGHT, label, true);

        drawButton(canvas, shareButton);

        float groupPadX = dpToPx(6);
        float groupPadY = dpToPx(6);
        RectF favoriteRect = new RectF(favoriteButton.getLeft(), favoriteButton.getTop(), favoriteButton.getRight(), favoriteButton.getBottom());
        // Spans edit's left edge to save's right edge plus 6 dp padding, which relies on onLayout
        // placing edit, favorite and save left to right.
        RectF quickGroup = new RectF(editButton.getLeft() - groupPadX, editButton.getTop() - groupPadY, saveButton.getRight() + groupPadX, saveButton.getBottom() + groupPadY);
        drawRoundedPanel(quickGroup.height() / dpToPx(2), Color.rgb(31, 31, 31), canvas, quickGroup);

        RectF sketchRect = new RectF(editButton.getLeft(), editButton.getTop(), editButton.getRight(), editButton.getBottom());
        float sketchCenterX = sketchRect.centerX();
        float sketchCenterY = sketchRect.centerY();
        float sketchSize = dpToPx(23);
        // When not editable the glyph uses a fixed dim white and ignores the button's pressed
        // state.
        setStrokePaint(editable ? withPressedAlpha(editButton, Color.WHITE) : Color.argb(92, 255, 255, 255), dpToPx(2));
        float sketchHalf = sketchSize / 2f;
        float sketchLeft = sketchCenterX - sketchHalf;
        float sketchRight = sketchCenterX + sketchHalf;
        // Three slider rails at -0.55, 0 and +0.55 of the half size; with 23 dp that is about 6.3
        // dp apart, knobs shifted right, left and slightly right.
        float[] sliderOffsets = new float[]{-sketchHalf * 0.55f, 0f, sketchHalf * 0.55f};
        float[] knobOffsets = new float[]{sketchHalf * 0.30f, -sketchHalf * 0.30f, sketchHalf * 0.12f};
        for (int i = 0; i < sliderOffsets.length; i++) {
            float lineY = sketchCenterY + sliderOffsets[i];
            canvas.drawLine(sketchLeft, lineY, sketchRight, lineY, paint);
            // Style flips per knob so rails are stroked and knobs filled; the loop ends back in
            // stroke mode.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(sketchCenterX + knobOffsets[i], lineY, dpToPx(3), paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        resetPaint();

        float favoriteCenterX = favoriteRect.centerX();
        float favoriteCenterY = favoriteRect.centerY();
        float heartSize = dpToPx(24);
        int heartColor = withPressedAlpha(favoriteButton, favorited ? Color.rgb(235, 85, 96) : Color.WHITE);
        float heartRadius = heartSize / 2f;
        Path heart = new Path();
        // Mirror-symmetric outline: starts at the bottom point 0.78r below centre, and four cubics
        // pass over the two lobes to the notch 0.35r above centre and back.
        heart.moveTo(favoriteCenterX, favoriteCenterY + heartRadius * 0.78f);
        heart.cubicTo(
                favoriteCenterX - heartRadius * 1.08f,
                favoriteCenterY + heartRadius * 0.12f,
                favoriteCenterX - heartRadius * 0.88f,
                favoriteCenterY - heartRadius * 0.72f,
                favoriteCenterX - heartRadius * 0.35f,
                favoriteCenterY - heartRadius * 0.72f
        );
        heart.cubicTo(
                favoriteCenterX - heartRadius * 0.08f,
                favoriteCenterY - heartRadius * 0.72f,
                favoriteCenterX,
                favoriteCenterY - heartRadius * 0.48f,
                favoriteCenterX,
                favoriteCenterY - heartRadius * 0.35f
        );
        heart.cubicTo(
                favoriteCenterX,
                favoriteCenterY - heartRadius * 0.48f,
                favoriteCenterX + heartRadius * 0.08f,
                favoriteCenterY - heartRadius * 0.72f,
                favoriteCenterX + heartRadius * 0.35f,
                favoriteCenterY - heartRadius * 0.72f
        );
        heart.cubicTo(
                favoriteCenterX + heartRadius * 0.88f,
                favoriteCenterY - heartRadius * 0.72f,
                favoriteCenterX + heartRadius * 1.08f,
                favoriteCenterY + heartRadius * 0.12f,
                favoriteCenterX,
                favoriteCenterY + heartRadius * 0.78f
        );
        heart.close();
        paint.setColor(heartColor);
        paint.setStyle(favorited ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(heart, paint);
        resetPaint();

        RectF saveRect = new RectF(saveButton.getLeft(), saveButton.getTop(), saveButton.getRight(), saveButton.getBottom());
        float saveCenterX = saveRect.centerX();
        float saveCenterY = saveRect.centerY();
        float saveSize = dpToPx(23);
        setStrokePaint(withPressedAlpha(saveButton, Color.WHITE), dpToPx(2.1f));
        float saveHalf = saveSize / 2f;
        // Arrow shaft runs from 0.75 half-size above centre down to this tip; the rounded tray
        // sits below it.
        float arrowTip = saveCenterY + saveHalf * 0.22f;
        canvas.drawLine(saveCenterX, saveCenterY - saveHalf * 0.75f, saveCenterX, arrowTip, paint);
        canvas.drawLine(saveCenterX, arrowTip, saveCenterX - saveHalf * 0.34f, saveCenterY - saveHalf * 0.12f, paint);
        canvas.drawLine(saveCenterX, arrowTip, saveCenterX + saveHalf * 0.34f, saveCenterY - saveHalf * 0.12f, paint);
        canvas.drawRoundRect(new RectF(saveCenterX - saveHalf * 0.70f, saveCenterY + saveHalf * 0.38f, saveCenterX + saveHalf * 0.70f, saveCenterY + saveHalf * 0.76f), dpToPx(2), dpToPx(2), paint);
        resetPaint();

        // Any button other than share takes the second glyph branch in drawButton.
        drawButton(canvas, deleteButton);
        if (overlayShown) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(166, 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            float cardCenterX = getWidth() / 2f;
            float cardCenterY = getHeight() / 2f;
            // Half-width is half the view width less 24 dp, clamped to 110..145 dp: a 400 dp wide
            // view gives 176, clipped to 145.
            float cardHalfWidth = Math.min(dpToPx(145), Math.max(dpToPx(110), cardCenterX - dpToPx(24)));
            RectF card = new RectF(cardCenterX - cardHalfWidth, cardCenterY - dpToPx(66), cardCenterX + cardHalfWidth, cardCenterY + dpToPx(66));
            drawRoundedPanel(14f, Color.rgb(31, 31, 31), canvas, card);
            RectF loading = new RectF(cardCenterX - dpToPx(12), card.top + dpToPx(38) - dpToPx(12), cardCenterX + dpToPx(12), card.top + dpToPx(38) + dpToPx(12));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
            // Start angle cycles 0..360 every 900 ms; an uptime remainder of 450 ms gives 180
            // degrees, and the 270 degree arc leaves a gap that appears to spin.
            float sweep = (SystemClock.uptimeMillis() % 900L) * 360f / 900f;
            canvas.drawArc(loading, sweep, 270f, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            drawFittedText(canvas, getContext().getString(R.string.action_save_local), cardCenterX, card.bottom - dpToPx(30), 16f, 12f, card.width() - dpToPx(36), Color.WHITE, android.graphics.Paint.Align.CENTER, true);
            // Requests the next frame only while overlayShown is true, so the animation stops once
            // the overlay is hidden.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width of the quick-action group in dp: three 42dp buttons, two 4dp gaps and 12dp padding.
        float contentWidth = 2 * 4f + (3 * 42f + 12f);
        // All positions below are in this view's own coordinates.
        int width = right - left;
        int height = bottom - top;
        int safeLeft = leftInset;
        int safeRight = width - rightInset;
        int safeTop = topInset;
        int safeBottom = height - bottomInset;
        setActionBounds(backButton, new RectF(safeLeft + dpToPx(12), safeTop + dpToPx(6), safeLeft + dpToPx(56), safeTop + dpToPx(50)));
        float mainButtonSize = dpToPx(58);
        // 136 dp covers share (58), two 10 dp gaps and delete (58); the whole row of 282 dp is
        // centred between the safe left and right edges.
        float mainAreaWidth = dpToPx(contentWidth + 136);
        float mainAreaLeft = safeLeft + ((safeRight - safeLeft) - mainAreaWidth) / 2f;
        // A 62 dp row whose bottom sits 12 dp above the safe bottom; share and delete are centred
        // in it.
        float mainTop = safeBottom - dpToPx(12) - dpToPx(62);
        float mainCenterY = mainTop + dpToPx(62) / 2f;
        RectF shareBounds = new RectF(
                mainAreaLeft,
                mainCenterY - mainButtonSize / 2f,
                mainAreaLeft + mainButtonSize,
                mainCenterY + mainButtonSize / 2f
        );
        setActionBounds(shareButton, shareBounds);
        float quickLeft = shareBounds.right + dpToPx(10);
        // Quick buttons are 50 dp tall starting 6 dp into the row, leaving 6 dp below as well.
        float quickTop = mainTop + dpToPx(6);
        float quickWidth = dpToPx(42);
        float quickGap = dpToPx(4);
        // The 6 dp offset is half of contentWidth's 12 dp padding and matches groupPadX in onDraw,
        // so the panel edges land at quickLeft and quickLeft + 146 dp.
        setActionBounds(editButton, new RectF(quickLeft + dpToPx(6), quickTop, quickLeft + dpToPx(6) + quickWidth, quickTop + dpToPx(50)));
        setActionBounds(favoriteButton, new RectF(quickLeft + dpToPx(6) + quickWidth + quickGap, quickTop, quickLeft + dpToPx(6) + quickWidth * 2 + quickGap, quickTop + dpToPx(50)));
        setActionBounds(saveButton, new RectF(quickLeft + dpToPx(6) + (quickWidth + quickGap) * 2, quickTop, quickLeft + dpToPx(6) + (quickWidth + quickGap) * 2 + quickWidth, quickTop + dpToPx(50)));
        // Delete starts 10 dp past the end of the quick group.
        float deleteLeft = dpToPx(10) + (quickLeft + dpToPx(contentWidth));
        setActionBounds(deleteButton, new RectF(deleteLeft, shareBounds.top, deleteLeft + mainButtonSize, shareBounds.bottom));
        setActionBounds(shareMMCamButton, new RectF(0, 0, 0, 0));
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting sends every touch to this view while the overlay is up, and onTouchEvent
        // then consumes it, so no button underneath is reached.
        return overlayShown || super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return overlayShown || super.onTouchEvent(event);
    }

    /**
     * Does not invalidate; callers redraw themselves. Edit additionally needs editable, and
     * shareMMCam is always disabled.
     */
    public final void updateEnabled() {
        boolean enabled = controlsEnabled && !pending;
        backButton.setEnabled(enabled);
        editButton.setEnabled(enabled && editable);
        shareButton.setEnabled(enabled);
        favoriteButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        shareMMCamButton.setEnabled(false);
    }

    /**
     * Paints a panel with radius rect.width() / dpToPx(2) behind the glyph; the share button gets
     * an up arrow rising out of a tray, every other button the second glyph.
     */
    public final void drawButton(Canvas canvas, PressableView button) {
        RectF rect = new RectF(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
        drawRoundedPanel(rect.width() / dpToPx(2), withPressedAlpha(button, Color.rgb(31, 31, 31)), canvas, rect);
        Paint paint = fillPaint;
        if (button == shareButton) {
            float cx = rect.centerX();
            float cy = rect.centerY();
            float size = dpToPx(24);
            setStrokePaint(withPressedAlpha(button, Color.WHITE), dpToPx(2.1f));
            float radius = size / 2f;
            canvas.drawRoundRect(
                    new RectF(
                            cx - radius * 0.72f,
                            cy - radius * 0.05f,
                            cx + radius * 0.72f,
                            cy + radius * 0.78f
                    ),
                    dpToPx(2),
                    dpToPx(2),
                    paint
            );
            // Shaft from 0.22r below centre to the tip 0.82r above, with two 0.36r-wide arms.
            canvas.drawLine(cx, cy + radius * 0.22f, cx, cy - radius * 0.82f, paint);
            canvas.drawLine(cx, cy - radius * 0.82f, cx - radius * 0.36f, cy - radius * 0.45f, paint);
            canvas.drawLine(cx, cy - radius * 0.82f, cx + radius * 0.36f, cy - radius * 0.45f, paint);
            resetPaint();
            return;
        }
        float cx = rect.centerX();
        float cy = rect.centerY();
        float size = dpToPx(24);
        setStrokePaint(withPressedAlpha(button, Color.WHITE), dpToPx(2));
        float radius = size / 2f;
        canvas.drawRoundRect(new RectF(
                cx - radius * 0.58f,
                cy - radius * 0.22f,
                cx + radius * 0.58f,
                cy + radius * 0.80f
        ), dpToPx(2), dpToPx(2), paint);
        canvas.drawLine(cx - radius * 0.80f, cy - radius * 0.50f, cx + radius * 0.80f, cy - radius * 0.50f, paint);
        canvas.drawLine(cx - radius * 0.25f, cy - radius * 0.75f, cx + radius * 0.25f, cy - radius * 0.75f, paint);
        canvas.drawLine(cx - radius * 0.20f, cy, cx - radius * 0.20f, cy + radius * 0.50f, paint);
        canvas.drawLine(cx + radius * 0.20f, cy, cx + radius * 0.20f, cy + radius * 0.50f, paint);
        resetPaint();
    }

    /**
     * Mutates the shared fillPaint; each caller must call resetPaint afterwards or the next
     * section draws in stroke mode.
     */
    public final void setStrokePaint(int color, float width) {
        Paint paint = fillPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    /**
     * Restores only style, cap and join, not colour or stroke width.
     */
    public final void resetPaint() {
        Paint paint = fillPaint;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }
}
