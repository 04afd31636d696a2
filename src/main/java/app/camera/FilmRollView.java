/*
 * Draws a film roll browser on one canvas and turns taps on it into roll actions: a scrollable
 * list of roll cards, a detail screen with a frame grid and state-dependent buttons, and bottom
 * sheets for creating, finishing or deleting a roll. onDraw lays everything out in a fixed
 * 393-unit design space and rebuilds hitTargets on every pass. onTouchEvent maps touches into the
 * same space and tests them against the targets from the most recent draw, so hit testing is only
 * as current as the last frame. Touch handlers change the shared fields screen, sheetMode,
 * selectedId and scrollY, call invalidate, and call into the FilmRollActivity reached through
 * host.host.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.mm.camera.FilmRollActivity;
import com.mm.camera.ProActivity;
import com.mm.camera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.MessageBuilder;

/**
 * All state is held in public mutable fields that onDraw reads and onTouchEvent changes, so
 * callers can set items, isPro or padding directly and must call invalidate to see the result.
 */
public final class FilmRollView extends View {
    // Layout is drawn in a fixed 393-unit wide coordinate space and scaled to the view width.
    private static final float DESIGN_WIDTH = 393f;

    /**
     * Every use casts host.host to FilmRollActivity, so that field must hold that activity for
     * navigation and roll actions to work.
     */
    public final MediaExporter host;
    /**
     * One Paint is shared by every draw helper, and each helper sets the style, color and text
     * attributes it needs. A caller that draws with paint directly must set these first, because
     * they are left as the previous helper set them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Rebuilt on every onDraw. Bounds are in design units, and targets inside the scrolled content
     * area are stored before the scroll offset is applied.
     */
    public final ArrayList<MeteringRegion> hitTargets = new ArrayList<>();
    /**
     * An empty list makes the list screen show its empty state with a create button.
     */
    public List<ListHolder> items = Collections.emptyList();

    public int screen = 1; // 1: list, 2: roll detail
    public int sheetMode = 1; // 1: None, 2: Create Roll, 3: Finish Confirm, 4: Delete Confirm

    public String selectedId;
    /**
     * The roll length picked in the create sheet. It is reset to 12 each time the sheet opens, and
     * non-Pro users can't move it away from 12.
     */
    public int selectedLength = 12;
    public boolean mysteryOn;
    public boolean isPro;

    /**
     * All values are in design units. scrollY is kept between 0 and maxScrollY while dragging,
     * maxScrollY is recomputed by each draw, and savedScrollY holds the list position while a
     * detail screen is open.
     */
    public float scrollY, maxScrollY, lastTouchY, savedScrollY;
    public float downX, downY;
    public boolean isDragging;

    /**
     * These are this class's own insets. onDraw and onTouchEvent both subtract them before
     * scaling, so the two must stay in step for taps to land where they were drawn.
     */
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * The activity is used only for the view's accessibility description. All later activity calls
     * go through host.host.
     */
    public FilmRollView(FilmRollActivity context, MediaExporter host) {
        super(context);
        this.host = host;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setContentDescription(context.getString(R.string.film_rolls_title));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Design units are mapped to pixels by one uniform factor taken from the width. For
        // example, a 1080 px wide view with no padding gives 1080 / 393 ≈ 2.748, so 20 design
        // units span about 55 px.
        float scale = (float) (getWidth() - paddingLeft - paddingRight) / DESIGN_WIDTH;
        // A view with zero or negative usable width draws nothing, which also keeps the height
        // division below from dividing by zero.
        if (scale <= 0) return;

        canvas.save();
        canvas.translate(paddingLeft, paddingTop);
        canvas.scale(scale, scale);
        // The visible height is expressed in design units. At scale 2.748 a 2000 px tall view
        // gives about 727.8 units, which sets the clip, the sheet position and the scroll limit.
        float currentHeight = (float) (getHeight() - paddingTop - paddingBottom) / scale;
        // Only controls drawn on this pass can be hit, so targets from a previous screen or sheet
        // never linger.
        hitTargets.clear();

        canvas.drawColor(Color.BLACK);

        if (screen == 1) {
            drawListScreen(canvas, currentHeight);
        } else {
            // The selected roll can disappear from items, for example after a delete, so the view
            // returns to the list and clears the activity's selection and pending work rather than
            // drawing an empty detail screen.
            ListHolder d = findItem(selectedId);
            if (d == null) {
                screen = 1;
                selectedId = null;
                scrollY = 0;
                FilmRollActivity activity = (FilmRollActivity) host.host;
                activity.selectedId = null;
                activity.cancelPending();
                drawListScreen(canvas, currentHeight);
            } else {
                drawHeader(canvas, getContext().getString(R.string.film_roll_title));
                // The back target's top is 0, below the 56-unit content line, so onTouchEvent
                // never offsets it by scroll and it stays fixed in the header.
                hitTargets.add(new MeteringRegion(new RectF(0, 0, 74, 56), ActionType2.BACK, null));
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2.2f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(29, 19, 20, 28, paint);
                canvas.drawLine(20, 28, 29, 37, paint);
                paint.setStyle(Paint.Style.FILL);

                // Content below the 56-unit header is clipped and shifted up by scrollY. The
                // matching canvas.restore comes after the delete button.
                canvas.save();
                canvas.clipRect(0, 56, DESIGN_WIDTH, currentHeight);
                canvas.translate(0, -scrollY);

                FilmRollProject s = d.source;
                drawText(24, 20, 98, Color.WHITE, canvas, Paint.Align.LEFT, s.getCameraIdentifier(), true);
                drawText(12, 20, 120, Color.rgb(174, 174, 178), canvas, Paint.Align.LEFT, FilmRollProject.requireString(s.project, "presetIdentifier").toUpperCase(), false);
                drawText(14, 373, 101, Color.WHITE, canvas, Paint.Align.RIGHT, getContext().getString(R.string.roll_progress, s.getFrameCount(), s.getLength()), true);

                RectF progressTrack = new RectF(20, 137, 373, 142);
                fillRoundRect(2.5f, Color.rgb(58, 58, 60), canvas, progressTrack);
                // Math.max(1, length) avoids dividing by zero, and Math.min(1, …) caps an
                // overfilled roll at a full bar. For 5 frames of 12 on the 353-wide track the bar
                // is 147.08 units.
                float progressW = progressTrack.width() * Math.min(1, (float) s.getFrameCount() / Math.max(1, s.getLength()));
                if (progressW > 0) fillRoundRect(2.5f, Color.WHITE, canvas, new RectF(progressTrack.left, progressTrack.top, progressTrack.left + progressW, progressTrack.bottom));

                drawText(12, 20, 164, statusColor(s.getStateCode()), canvas, Paint.Align.LEFT, statusLabel(s.getStateCode()), true);
                drawText(13, 20, 194, Color.rgb(174, 174, 178), canvas, Paint.Align.LEFT, getContext().getString(R.string.keep_open_hint), true);

                // i indexes both the frame grid position and d.items, so bitmap i is drawn for
                // frame i.
                int i = 0;
                for (RenderedItem u : s.getFrames()) {
                    // Three square cells and two 6-unit gaps fill the 353 units between the
                    // 20-unit margins: (393 − 40 − 12) / 3 ≈ 113.67.
                    float cw = (DESIGN_WIDTH - 40 - 12) / 3f;
                    float ch = cw;
                    int col = i % 3; int row = i / 3;
                    // For i = 4, col = 1 and row = 1, so the cell starts at x = 20 + 119.67 =
                    // 139.67 and y = 208 + 119.67 = 327.67.
                    RectF cell = new RectF(20 + col * (cw + 6), 208 + row * (ch + 6), 20 + col * (cw + 6) + cw, 208 + row * (ch + 6) + ch);
                    fillRoundRect(5, Color.rgb(24, 24, 26), canvas, cell);
                    // There can be fewer bitmaps than frames. A frame with no bitmap gets a
                    // spinner instead.
                    Bitmap img = i < d.items.size() ? d.items.get(i) : null;
                    // && binds tighter than ||, so a spinner shows either for a mystery roll in
                    // any state other than 5, or whenever the bitmap is missing.
                    if (s.isMysteryModeEnabled() && s.getStateCode() != 5 || img == null) {
                        drawSpinner(cell.centerX(), cell.centerY(), 16, 0x70ffffff, canvas);
                    } else {
                        // center-crop the bitmap into the cell
                        float cropScale = Math.max(cell.width() / img.getWidth(), cell.height() / img.getHeight());
                        float srcW = cell.width() / cropScale;
                        float srcH = cell.height() / cropScale;
                        Rect src = new Rect(Math.round((img.getWidth() - srcW) / 2f), Math.round((img.getHeight() - srcH) / 2f),
                                Math.round((img.getWidth() + srcW) / 2f), Math.round((img.getHeight() + srcH) / 2f));
                        canvas.save();
                        canvas.clipRect(cell);
                        canvas.drawBitmap(img, src, cell, paint);
                        canvas.restore();
                    }
                    drawText(10, cell.left + 7, cell.bottom - 7, Color.WHITE, canvas, Paint.Align.LEFT, Integer.toString(i + 1), true);
                    // A frame whose state is "failed" gets a red outline on top of whatever was
                    // drawn in its cell.
                    if ("failed".equals(u.getState())) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2);
                        paint.setColor(Color.rgb(255, 69, 58));
                        canvas.drawRoundRect(cell, 5, 5, paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                    i++;
                }

                // (frameCount + 2) / 3 is the number of grid rows rounded up, with at least one
                // row. With 7 frames that is 3 rows, so actionY = 208 + 3 × 119.67 + 14 ≈ 581.
                float actionY = 208 + Math.max(1, (s.getFrameCount() + 2) / 3) * ((DESIGN_WIDTH - 40 - 12) / 3f + 6) + 14;
                // as and labels are parallel lists, and index j pairs a button's action with its
                // text.
                ArrayList<ActionType2> as = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                // The buttons depend on the state code. State 1 offers PAUSE, state 2 offers
                // ACTIVATE, and both add FINISH only once at least one frame exists. States 3 and
                // 6 offer DEVELOP, and state 6 adds SKIP_FAILED when a failed frame exists. State
                // 5 offers EXPORT only when shouldExportToPhotos is true.
                if (s.getStateCode() == 1) { as.add(ActionType2.PAUSE); labels.add(getContext().getString(R.string.pause)); if (s.getFrameCount() > 0) { as.add(ActionType2.FINISH); labels.add(getContext().getString(R.string.finish)); } }
                else if (s.getStateCode() == 2) { as.add(ActionType2.ACTIVATE); labels.add(getContext().getString(R.string.resume)); if (s.getFrameCount() > 0) { as.add(ActionType2.FINISH); labels.add(getContext().getString(R.string.finish)); } }
                else if (s.getStateCode() == 3 || s.getStateCode() == 6) { as.add(ActionType2.DEVELOP); labels.add(getContext().getString(R.string.develop)); if (s.getStateCode() == 6 && findFailedFrame(s) != null) { as.add(ActionType2.SKIP_FAILED); labels.add(getContext().getString(R.string.skip_failed)); } }
                else if (s.getStateCode() == 5 && s.shouldExportToPhotos()) { as.add(ActionType2.EXPORT); labels.add(getContext().getString(R.string.save_again)); }

                // With no buttons, state 4 shows a centered status line in their place, and every
                // other state leaves the space empty.
                if (as.isEmpty()) {
                    if (s.getStateCode() == 4) { drawText(15, DESIGN_WIDTH / 2f, actionY + 25, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(R.string.status_developing), true); actionY += 50; }
                } else {
                    // The buttons share the 353-unit width with 8-unit gaps. Two buttons are each
                    // (353 − 8) / 2 = 172.5 wide.
                    float bw = (DESIGN_WIDTH - 40 - (as.size() - 1) * 8f) / as.size();
                    for (int j = 0; j < as.size(); j++) {
                        RectF btn = new RectF(20 + j * (bw + 8), actionY, 20 + j * (bw + 8) + bw, actionY + 50);
                        boolean primary = as.get(j) == ActionType2.ACTIVATE || as.get(j) == ActionType2.DEVELOP;
                        fillRoundRect(8, primary ? Color.WHITE : Color.rgb(44, 44, 46), canvas, btn);
                        drawText(14, btn.centerX(), btn.centerY() + 5, primary ? Color.BLACK : Color.WHITE, canvas, Paint.Align.CENTER, labels.get(j), true);
                        // The roll id is stored as the target label so the touch handler can find
                        // the roll again.
                        hitTargets.add(new MeteringRegion(btn, as.get(j), s.getId()));
                    }
                    actionY += 50;
                }

                RectF del = new RectF(20, actionY + 8, 373, actionY + 58);
                fillRoundRect(8, Color.rgb(38, 22, 24), canvas, del);
                drawText(15, del.centerX(), del.centerY() + 5, Color.rgb(255, 69, 58), canvas, Paint.Align.CENTER, getContext().getString(R.string.delete_roll), true);
                // In state 4 the delete button is still drawn but gets no target, so tapping it
                // does nothing.
                if (s.getStateCode() != 4) hitTargets.add(new MeteringRegion(del, ActionType2.DELETE, s.getId()));

                // The scroll limit lets the delete button scroll up to 24 + 16 units above the
                // visible bottom, and it is 0 when everything already fits.
                maxScrollY = Math.max(0, del.bottom + 24 - currentHeight + 16);
                canvas.restore();
            }
        }

        if (sheetMode != 1) {
            // A sheet drops every target registered beneath it, so only the sheet's own controls
            // respond while it is open.
            hitTargets.clear();
            paint.setColor(0xa6000000); canvas.drawRect(0, 0, DESIGN_WIDTH, currentHeight, paint);
            float sheetH = sheetMode == 2 ? 475 : 260;
            // The sheet is sheetH tall but never starts above 280 for the create sheet or 480 for
            // confirmations. At a visible height of 727.8 that gives max(252.8, 280) = 280 and
            // max(467.8, 480) = 480.
            float sy = Math.max(currentHeight - sheetH, sheetMode == 2 ? 280 : 480);
            // The card runs 12 units past the visible bottom so its lower rounded corners are off
            // screen.
            RectF card = new RectF(0, sy, DESIGN_WIDTH, currentHeight + 12);
            fillRoundRect(12, Color.rgb(28, 28, 30), canvas, card);

            // Sheet targets are never offset by scroll, because onTouchEvent applies scrollY only
            // when sheetMode is 1.
            hitTargets.add(new MeteringRegion(new RectF(8, sy + 4, 82, sy + 52), ActionType2.CANCEL_SHEET, null));
            drawText(16, 20, sy + 34, Color.WHITE, canvas, Paint.Align.LEFT, getContext().getString(R.string.cancel), false);

            if (sheetMode == 2) {
                drawText(17, DESIGN_WIDTH / 2f, sy + 34, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(R.string.create_roll), true);
                drawText(13, 20, sy + 82, Color.rgb(174, 174, 178), canvas, Paint.Align.LEFT, getContext().getString(R.string.photos_this_roll), true);
                int[] frameCounts = {12, 24, 36};
                ActionType2[] frameActions = {ActionType2.LENGTH_12, ActionType2.LENGTH_24, ActionType2.LENGTH_36};
                for (int i = 0; i < 3; i++) {
                    // The buttons step 121 units and are 113 wide, giving spans of 20–133, 141–254
                    // and 262–375.
                    RectF btn = new RectF(20 + i * (93 + 28), sy + 96, 20 + i * (93 + 28) + 113, sy + 140);
                    boolean activeFrame = selectedLength == frameCounts[i];
                    fillRoundRect(7, activeFrame ? Color.WHITE : Color.rgb(52, 52, 54), canvas, btn);
                    String text = Integer.toString(frameCounts[i]);
                    // For non-Pro users, lengths above 12 get a dot marker, and tapping them opens
                    // ProActivity instead of selecting them.
                    if (frameCounts[i] > 12 && !isPro) text = text.concat("  •");
                    drawText(15, btn.centerX(), btn.centerY() + 5, activeFrame ? Color.BLACK : Color.WHITE, canvas, Paint.Align.CENTER, text, true);
                    hitTargets.add(new MeteringRegion(btn, frameActions[i], null));
                }
                RectF mystery = new RectF(20, sy + 163, 373, sy + 215);
                drawText(16, 20, sy + 195, Color.WHITE, canvas, Paint.Align.LEFT, getContext().getString(R.string.mystery_mode), false);
                RectF toggleTrack = new RectF(315, sy + 174, 365, sy + 204);
                boolean m = mysteryOn;
                fillRoundRect(15, m ? Color.rgb(255, 214, 10) : Color.rgb(72, 72, 74), canvas, toggleTrack);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(m ? 350 : 330, sy + 189, 12, paint);
                // The whole row, not just the toggle track, flips mysteryOn.
                hitTargets.add(new MeteringRegion(mystery, ActionType2.MYSTERY, null));
                // The create button is anchored to the bottom of the visible area, not to the
                // sheet's top.
                RectF create = new RectF(20, currentHeight - 74, 373, currentHeight - 24);
                fillRoundRect(8, Color.WHITE, canvas, create);
                drawText(17, create.centerX(), create.centerY() + 6, Color.BLACK, canvas, Paint.Align.CENTER, getContext().getString(R.string.create), true);
                hitTargets.add(new MeteringRegion(create, ActionType2.CREATE, null));
            } else {
                boolean isDel = sheetMode == 4;
                drawText(18, DESIGN_WIDTH / 2f, sy + 36, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(isDel ? R.string.delete_roll : R.string.finish), true);
                String message = getContext().getString(isDel ? R.string.delete_sheet_body : R.string.finish_sheet_body);
                int bodyColor = Color.rgb(199, 199, 204);
                RectF bodyRect = new RectF(26, sy + 62, 367, sy + 132);
                paint.setTextSize(14);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                // word-wrap the message into the body area
                float lineY = bodyRect.top + 14;
                String remaining = message == null ? "" : message;
                while (!remaining.isEmpty() && lineY <= bodyRect.bottom) {
                    int count = paint.breakText(remaining, true, bodyRect.width(), null);
                    // Stops when not even one character fits, because the loop would otherwise
                    // never shorten remaining.
                    if (count <= 0) break;
                    if (count < remaining.length()) {
                        int lastSpace = remaining.substring(0, count).lastIndexOf(' ');
                        if (lastSpace > count / 2) count = lastSpace;
                    }
                    drawText(14, bodyRect.left, lineY, bodyColor, canvas, Paint.Align.LEFT, remaining.substring(0, count).trim(), false);
                    remaining = remaining.substring(count).trim();
                    lineY += 19;
                }
                RectF btn = new RectF(20, currentHeight - 74, 373, currentHeight - 24);

                fillRoundRect(8, isDel ? Color.rgb(255, 69, 58) : Color.WHITE, canvas, btn);
                drawText(16, btn.centerX(), btn.centerY() + 5, isDel ? Color.WHITE : Color.BLACK, canvas, Paint.Align.CENTER, getContext().getString(isDel ? R.string.delete_roll : R.string.finish), true);
                // The confirm target uses selectedId, which the FINISH or DELETE tap set before
                // opening this sheet.
                hitTargets.add(new MeteringRegion(btn, isDel ? ActionType2.CONFIRM_DELETE : ActionType2.CONFIRM_FINISH, selectedId));
            }
        }
        // Undoes the translate and scale from the top of onDraw.
        canvas.restore();
    }

    /**
     * The divider sits at 55–56, the same line where both screens start clipping scrolled content.
     */
    public final void drawHeader(Canvas canvas, String title) {
        drawText(17, DESIGN_WIDTH / 2f, 34, Color.WHITE, canvas, Paint.Align.CENTER, title, true);
        paint.setColor(Color.rgb(38, 38, 40));
        canvas.drawRect(0, 55, DESIGN_WIDTH, 56, paint);
    }

    /**
     * The NEW target is always registered, but the plus sign is dimmed while any roll is in state
     * 1, and the touch handler ignores NEW in that case.
     */
    public final void drawListScreen(Canvas canvas, float visibleH) {
        drawHeader(canvas, getContext().getString(R.string.film_rolls_title));
        hitTargets.add(new MeteringRegion(new RectF(0, 0, 82, 56), ActionType2.CLOSE, null));
        hitTargets.add(new MeteringRegion(new RectF(335, 0, DESIGN_WIDTH, 56), ActionType2.NEW, null));
        drawText(16, 16, 34, Color.WHITE, canvas, Paint.Align.LEFT, getContext().getString(R.string.new_button), false);
        int plusColor = hasInProgress() ? 0x5cffffff : Color.WHITE;
        paint.setColor(plusColor); paint.setStrokeWidth(2); canvas.drawLine(356, 28, 372, 28, paint); canvas.drawLine(364, 20, 364, 36, paint);

        // The empty state is drawn without the scroll translate and sets maxScrollY to 0, so
        // dragging can't move it.
        if (items.isEmpty()) {
            float centerY = visibleH * 0.4f;
            drawSpinner(DESIGN_WIDTH / 2f, centerY, 28, 0xb8ffffff, canvas);
            drawText(18, DESIGN_WIDTH / 2f, centerY + 55, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(R.string.empty_rolls), true);
            RectF btn = new RectF(DESIGN_WIDTH / 2f - 92.5f, centerY + 76, DESIGN_WIDTH / 2f + 92.5f, centerY + 126);
            fillRoundRect(8, Color.WHITE, canvas, btn);
            drawText(16, btn.centerX(), btn.centerY() + 5, Color.BLACK, canvas, Paint.Align.CENTER, getContext().getString(R.string.create_roll), true);
            hitTargets.add(new MeteringRegion(btn, ActionType2.NEW, null));
            maxScrollY = 0;
        } else {
            canvas.save();
            canvas.clipRect(0, 56, DESIGN_WIDTH, visibleH);
            canvas.translate(0, -scrollY);
            // Cards are 94 units tall on a 104-unit stride. With three rolls curY ends at 382, so
            // maxScrollY = max(0, 382 − visibleH + 12).
            float curY = 70;
            for (ListHolder d : items) {
                RectF card = new RectF(16, curY, 377, curY + 94);
                fillRoundRect(7, Color.rgb(28, 28, 30), canvas, card);
                drawSpinner(50, curY + 38, 18, 0xd0ffffff, canvas);
                drawText(16, 82, curY + 28, Color.WHITE, canvas, Paint.Align.LEFT, d.source.getCameraIdentifier(), true);
                drawText(11, 82, curY + 47, Color.rgb(174, 174, 178), canvas, Paint.Align.LEFT, FilmRollProject.requireString(d.source.project, "presetIdentifier").toUpperCase(), false);
                drawText(13, 350, curY + 35, Color.rgb(174, 174, 178), canvas, Paint.Align.RIGHT, getContext().getString(R.string.roll_progress, d.source.getFrameCount(), d.source.getLength()), false);
                RectF progressTrack = new RectF(82, curY + 61, 350, curY + 65);
                fillRoundRect(2, Color.rgb(58, 58, 60), canvas, progressTrack);
                float progressW = progressTrack.width() * Math.min(1, (float) d.source.getFrameCount() / Math.max(1, d.source.getLength()));
                if (progressW > 0) fillRoundRect(2, Color.WHITE, canvas, new RectF(progressTrack.left, progressTrack.top, progressTrack.left + progressW, progressTrack.bottom));
                drawText(11, 82, curY + 82, statusColor(d.source.getStateCode()), canvas, Paint.Align.LEFT, statusLabel(d.source.getStateCode()), true);
                paint.setColor(0x80ffffff); paint.setStrokeWidth(1.6f); paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(358, curY + 41, 364, curY + 47, paint); canvas.drawLine(364, curY + 47, 358, curY + 53, paint);
                paint.setStyle(Paint.Style.FILL);
                // The whole card opens the detail screen, and its label is the roll id.
                hitTargets.add(new MeteringRegion(card, ActionType2.OPEN_DETAIL, d.source.getId()));
                curY += 104;
            }
            canvas.restore();
            maxScrollY = Math.max(0, curY - visibleH + 12);
        }
    }

    /**
     * Closes an open sheet first, then leaves the detail screen, restoring the list scroll and
     * clearing the activity's selection and pending work. It returns false only when neither
     * applies, leaving the back press to the caller.
     */
    public final boolean handleBack() {
        if (sheetMode != 1) {
            sheetMode = 1;
            invalidate();
            return true;
        }
        if (screen == 2) {
            screen = 1;
            selectedId = null;
            scrollY = savedScrollY;
            invalidate();
            FilmRollActivity activity = (FilmRollActivity) host.host;
            activity.selectedId = null;
            activity.cancelPending();
            return true;
        }
        return false;
    }

    /**
     * Linear search that returns the first roll whose id matches. A null id returns null without
     * scanning.
     */
    public final ListHolder findItem(String id) {
        if (id == null) return null;
        for (ListHolder d : items) if (id.equals(d.source.getId())) return d;
        return null;
    }

    /**
     * True when any roll has state code 1, the same state that draws as green and offers PAUSE.
     */
    public final boolean hasInProgress() {
        for (ListHolder d : items) if (d.source.getStateCode() == 1) return true;
        return false;
    }

    /**
     * r is used as both corner radii. The style is reset to FILL because stroke helpers share the
     * same paint.
     */
    public final void fillRoundRect(float r, int color, Canvas canvas, RectF r2) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(r2, r, r, paint);
    }

    /**
     * Every text attribute is set on each call because the paint is shared. A null text draws as
     * an empty string.
     */
    public final void drawText(float size, float x, float y, int color, Canvas canvas, Paint.Align align, String text, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        paint.setTypeface(bold ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(text == null ? "" : text, x, y, paint);
    }

    /**
     * Recycled bitmaps can no longer be drawn on Android, so these holders must not reach onDraw
     * again afterwards. Null lists, null entries and bitmaps that are already recycled are
     * skipped.
     */
    public static void recycleBitmaps(List<ListHolder> items) {
        for (ListHolder d : items) {
            if (d.items == null) continue;
            for (Bitmap b : d.items) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
        }
    }

    public final String statusLabel(int stateCode) {
        // Labels are chosen by MessageBuilder.ordinal, not by the raw code. Codes outside cases 0 to 5
        // fall back to StateCodes.ListUtil.stateName.
        switch (MessageBuilder.ordinal(stateCode)) {
            case 0: return getContext().getString(R.string.status_in_progress);
            case 1: return getContext().getString(R.string.status_paused);
            case 2: return getContext().getString(R.string.status_ready_to_develop);
            case 3: return getContext().getString(R.string.status_developing);
            case 4: return getContext().getString(R.string.status_saved);
            case 5: return getContext().getString(R.string.status_failed);
            default: return StateCodes.ListUtil.stateName(stateCode);
        }
    }

    /**
     * Unlike statusLabel, this tests the raw code: 1 is green, 6 is red, 3 is yellow, and every
     * other code is gray.
     */
    public static int statusColor(int stateCode) {
        if (stateCode == 1) return Color.rgb(52, 199, 89);
        if (stateCode == 6) return Color.rgb(255, 69, 58);
        if (stateCode == 3) return Color.rgb(255, 214, 10);
        return Color.rgb(174, 174, 178);
    }

    /**
     * Draws a static wheel: a circle plus six spokes 60° apart, each running from 0.34 of the
     * radius to the rim. The outer end is turned 0.62 radians ahead of the inner end, so the
     * spokes sweep sideways.
     */
    public final void drawSpinner(float centerX, float centerY, float radius, int color, Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, paint);
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            float x1 = centerX + (float) Math.cos(angle) * radius * 0.34f;
            float y1 = centerY + (float) Math.sin(angle) * radius * 0.34f;
            float x2 = centerX + (float)Math.cos(angle + 0.62) * radius;
            float y2 = centerY + (float)Math.sin(angle + 0.62) * radius;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Uses the same scale and padding as onDraw so the touch point lands in the design units
        // the targets were stored in.
        float scale = (float) (getWidth() - paddingLeft - paddingRight) / DESIGN_WIDTH;
        // Returns false for a view with no usable width, which matches onDraw drawing nothing in
        // that case.
        if (scale <= 0) return false;
        float x = (event.getX() - paddingLeft) / scale;
        float y = (event.getY() - paddingTop) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts as a tap. isDragging is set only after the finger moves past
                // the slop.
                downX = x; downY = y; lastTouchY = y; isDragging = false; return true;
            case MotionEvent.ACTION_MOVE:
                if (sheetMode == 1) {
                    // Moving more than 5 design units on either axis turns the gesture into a
                    // drag, and the tap at ACTION_UP is then suppressed. While a sheet is open,
                    // moves never scroll.
                    if (Math.abs(y - downY) > 5 || Math.abs(x - downX) > 5) isDragging = true;
                    if (isDragging) {
                        float dy = y - lastTouchY;
                        // Content moves with the finger, and the result is clamped to [0,
                        // maxScrollY] from the last draw. Dragging up by 10 units at scrollY 0
                        // gives scrollY 10.
                        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - dy));
                        lastTouchY = y; invalidate(); return true;
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            case MotionEvent.ACTION_UP:
                if (isDragging) return true;
                // Targets are checked from last drawn to first, so a control drawn later wins
                // where rectangles overlap.
                for (int i = hitTargets.size() - 1; i >= 0; i--) {
                    MeteringRegion t = hitTargets.get(i);
                    // Works on a copy so the scroll offset doesn't change the stored bounds.
                    RectF r = new RectF(t.bounds);
                    // Targets at or below the 56-unit header line were drawn in scrolled content,
                    // so they are shifted by scrollY to match. Header targets have top 0 and stay
                    // put.
                    if (sheetMode == 1 && r.top >= 56) r.offset(0, -scrollY);
                    if (r.contains(x, y)) {
                        // Targets without a label fall back to the roll in selectedId, which is
                        // how the confirm sheets resolve their roll.
                        ListHolder d = findItem(t.label == null ? selectedId : t.label);
                        ListHolder holder = d;
                        FilmRollProject filmRoll = holder == null ? null : holder.source;
                        switch (t.anchor) {
                            case BACK: handleBack(); return true;
                            case CLOSE: ((FilmRollActivity) host.host).finish(); return true;
                            case NEW:
                                // While a roll is in state 1, NEW does nothing. Otherwise the
                                // create sheet opens with length 12 and mystery off.
                                if (!hasInProgress()) {
                                    selectedLength = 12;
                                    mysteryOn = false;
                                    sheetMode = 2;
                                    invalidate();
                                }
                                return true;
                            case CANCEL_SHEET: sheetMode = 1; invalidate(); return true;
                            case LENGTH_12: selectedLength = 12; invalidate(); return true;
                            case LENGTH_24:
                                if (!isPro) {
                                    Context activity = (FilmRollActivity) host.host;
                                    activity.startActivity(new Intent(activity, ProActivity.class));
                                } else { selectedLength = 24; invalidate(); }
                                return true;
                            case LENGTH_36:
                                if (!isPro) {
                                    Context activity = (FilmRollActivity) host.host;
                                    activity.startActivity(new Intent(activity, ProActivity.class));
                                } else { selectedLength = 36; invalidate(); }
                                return true;
                            case MYSTERY: mysteryOn = !mysteryOn; invalidate(); return true;
                            // The sheet closes before the create call, so it stays closed even
                            // when creation fails. The seed is the low 32 bits of System.nanoTime,
                            // and any exception goes to showError.
                            case CREATE: {
                                sheetMode = 1;
                                FilmRollActivity activity = (FilmRollActivity) host.host;
                                try {
                                    activity.library.createProject(activity.cameraId, activity.presetId, activity.aspect, selectedLength, mysteryOn,
                                            isPro, 0xffffffffL & System.nanoTime(), activity.frozenRenderRequest);
                                    activity.refreshView();
                                } catch (Exception e) {
                                    activity.showError();
                                }
                                invalidate();
                                return true;
                            }
                            // The list scroll is saved for handleBack to restore, and the detail
                            // screen starts at the top. The activity render is scheduled only if
                            // the roll was found.
                            case OPEN_DETAIL:
                                selectedId = t.label;
                                screen = 2;
                                savedScrollY = scrollY;
                                scrollY = 0;
                                invalidate();
                                if (filmRoll != null) {
                                    FilmRollActivity activity = (FilmRollActivity) host.host;
                                    activity.selectedId = filmRoll.getId();
                                    activity.scheduleRender(filmRoll);
                                }
                                return true;
                            // Remembers the roll so the confirm sheet's target, which uses
                            // selectedId, acts on it.
                            case FINISH: sheetMode = 3; if (filmRoll != null) selectedId = filmRoll.getId(); invalidate(); return true;
                            case DELETE: sheetMode = 4; if (filmRoll != null) selectedId = filmRoll.getId(); invalidate(); return true;
                            // FilmRollActionTask is given code 0 for CONFIRM_FINISH, 1 for
                            // CONFIRM_DELETE and 2 for PAUSE. Each task runs through
                            // runAndRefresh.
                            case CONFIRM_FINISH: sheetMode = 1; if (filmRoll != null) FilmRollActivity.runAndRefresh((FilmRollActivity) host.host, new FilmRollActionTask(host, filmRoll, 0)); invalidate(); return true;
                            case CONFIRM_DELETE: sheetMode = 1; if (filmRoll != null) FilmRollActivity.runAndRefresh((FilmRollActivity) host.host, new FilmRollActionTask(host, filmRoll, 1)); invalidate(); return true;
                            // Skips only the first failed frame found, and another failed frame
                            // keeps the button shown on the next draw.
                            case SKIP_FAILED: if (filmRoll != null) { RenderedItem failed = findFailedFrame(filmRoll); if (failed != null) FilmRollActivity.runAndRefresh((FilmRollActivity) host.host, new DeliveryPublisher(host, filmRoll, failed, 4)); } return true;
                            case EXPORT: if (filmRoll != null) { ((FilmRollActivity) host.host).requestRender(filmRoll); } return true;
                            case PAUSE: if (filmRoll != null) { FilmRollActivity.runAndRefresh((FilmRollActivity) host.host, new FilmRollActionTask(host, filmRoll, 2)); } return true;
                            // After the roll is activated, the activity returns -1, which equals
                            // Activity.RESULT_OK, with the roll's camera id and a preset id, then
                            // finishes. If no matching option is found, the stored preset
                            // identifier is sent unchanged.
                            case ACTIVATE:
                                if (filmRoll != null) {
                                    FilmRollActivity activity = (FilmRollActivity) host.host;
                                    try {
                                        activity.library.activateProject(filmRoll.getId());
                                        Intent intent = new Intent()
                                                .putExtra("com.mm.camera.film_roll.camera_id", filmRoll.getCameraIdentifier());
                                        String cameraId = filmRoll.getCameraIdentifier();
                                        String presetId = FilmRollProject.requireString(filmRoll.project, "presetIdentifier");
                                        CameraOption preset = MediaPublisher.findRecipeOption(cameraId, presetId);
                                        activity.setResult(-1,
                                                intent.putExtra("com.mm.camera.film_roll.preset_id", preset != null ? preset.id : presetId));
                                        activity.finish();
                                    } catch (Exception e) {
                                        activity.showError();
                                    }
                                }
                                return true;
                            case DEVELOP: if (filmRoll != null) { ((FilmRollActivity) host.host).requestRender(filmRoll); } return true;
                            // Any other action is consumed without effect.
                            default: return true;
                        }
                    }
                }
                // A tap that hits no target is still consumed.
                return true;
        }
        // Only action types not handled above reach the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first frame in frame order whose state is exactly "failed", or null when there
     * is none.
     */
    public static RenderedItem findFailedFrame(FilmRollProject d) {
        for (RenderedItem u : d.getFrames()) if ("failed".equals(u.getState())) return u;
        return null;
    }
}
