/*
 * Draws and lays out a screen that combines two picked media items into one. The constructor
 * registers five action buttons (back, side-by-side, stacked, choose, generate), each tied to a
 * StudioActionTask index from 0 to 4, and then applies the initial state. updateState takes a
 * BitmapRecord and staged items, recomputes which buttons are enabled or selected, and requests a
 * redraw. onLayout computes every rectangle in dp from the scene width and assigns the buttons'
 * hit bounds. onDraw paints the header, a clipped preview of at most two items, the layout toggle,
 * the buttons and a status line from those rectangles and the current state. While the record is
 * busy, onDraw schedules the next frame to animate a spinner.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;

import app.input.BitmapRecord;

import com.mm.camera.TwoInOneStudioActivity;

import java.util.Collections;
import java.util.List;

public final class TwoInOneScene extends ActionSceneView {
  public static final int DARK_GRAY = Color.rgb(43, 43, 45);
  public static final int MID_GRAY = Color.rgb(101, 101, 104);
  public static final int BUTTON_GRAY = Color.rgb(96, 96, 99);

  public TwoInOneStudioActivity activity;
  public final PressableView backButton;
  public final PressableView sideBySideButton;
  public final PressableView stackedButton;
  public final PressableView chooseButton;
  public final PressableView generateButton;

  public final RectF previewRect = new RectF();
  public final RectF layoutRect = new RectF();
  public final RectF chooseRect = new RectF();
  public final RectF generateRect = new RectF();
  public final Path arrowPath = new Path();
  public float statusTextY;
  /**
   * Starts from the same fallback record that updateState uses on null, so onDraw always has a
   * record to read.
   */
  public BitmapRecord state = new BitmapRecord(1, 1, null, Collections.emptyList());
  public List items = Collections.emptyList();

  public TwoInOneScene(TwoInOneStudioActivity host) {
    super(host);
    setTag("twoInOne.scene");
    backButton = addActionButton("twoInOne.back", host.getString(2131690890), new StudioActionTask(this, 0));
    sideBySideButton = addActionButton("twoInOne.layout.sideBySide", host.getString(2131690899), new StudioActionTask(this, 1));
    stackedButton = addActionButton("twoInOne.layout.stacked", host.getString(2131690900), new StudioActionTask(this, 2));
    chooseButton = addActionButton("twoInOne.choose", host.getString(2131690891), new StudioActionTask(this, 3));
    generateButton = addActionButton("twoInOne.generate", host.getString(2131690896), new StudioActionTask(this, 4));
    // Applies the initial state so that button enabled and selected flags are set before the first
    // draw.
    updateState(state, items);
  }

  public final void drawButton(Canvas canvas, RectF rect, PressableView button, int labelRes, int color) {
    drawRoundedPanel(8.0F, color, canvas, rect);
    if (button.isPressed()) {
      drawRoundedPanel(8.0F, Color.argb(24, 255, 255, 255), canvas, rect);
    }
    // The label is muted only when the button is disabled and the record is not busy, so buttons
    // disabled during work keep white text.
    drawText(rect.centerX(), rect.centerY() + dpToPx(6.0F), 17.0F, !button.isEnabled() && !state.isBusy() ? ActionSceneView.MUTED_TEXT_COLOR : Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(labelRes), true);
  }

  public void updateState(BitmapRecord state, List items) {
    // A null record or item list falls back to empty defaults, so drawing never dereferences null.
    this.state = state == null ? new BitmapRecord(1, 1, null, Collections.emptyList()) : state;
    this.items = items == null ? Collections.<StagedItem>emptyList() : ExportUtils.ListUtil.copyOf(items);
    sideBySideButton.setEnabled(!this.state.isBusy());
    stackedButton.setEnabled(!this.state.isBusy());
    // Choose is blocked while busy and also at stage 9; generate needs a complete record.
    chooseButton.setEnabled(!this.state.isBusy() && this.state.stage != 9);
    generateButton.setEnabled(this.state.isComplete());
    sideBySideButton.setSelected(this.state.mode == 1);
    stackedButton.setSelected(this.state.mode == 2);
    // The accessible description switches at stage 6 to the same alternate label onDraw paints on
    // the button.
    generateButton.setContentDescription(getContext().getString(this.state.stage == 6 ? 2131690897 : 2131690896));
    invalidate();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawText(getWidth() / 2.0F, dpToPx(35.0F), 17.0F, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(2131690868), true);

    // The back chevron is an open stroked path centred at (22dp, 28dp), 4dp wide and 16dp tall.
    float cx = dpToPx(22.0F), cy = dpToPx(28.0F);
    arrowPath.reset();
    arrowPath.moveTo(cx + dpToPx(4.0F), cy - dpToPx(8.0F));
    arrowPath.lineTo(cx - dpToPx(4.0F), cy);
    arrowPath.lineTo(cx + dpToPx(4.0F), cy + dpToPx(8.0F));
    fillPaint.setStyle(Paint.Style.STROKE);
    fillPaint.setStrokeWidth(dpToPx(2.2F));
    fillPaint.setStrokeCap(Paint.Cap.ROUND);
    fillPaint.setStrokeJoin(Paint.Join.ROUND);
    fillPaint.setColor(Color.WHITE);
    canvas.drawPath(arrowPath, fillPaint);
    // fillPaint is shared, so it is put back to fill style for the panels drawn afterwards.
    fillPaint.setStyle(Paint.Style.FILL);

    drawRoundedPanel(8.0F, Color.rgb(20, 20, 20), canvas, previewRect);
    // The preview contents are clipped to the panel's rounded corners until the restore after the
    // empty-state outline.
    int clipSave = canvas.save();
    Path clip = new Path();
    clip.addRoundRect(previewRect, dpToPx(8.0F), dpToPx(8.0F), Path.Direction.CW);
    canvas.clipPath(clip);

    // Only the first two items are drawn, even if more are supplied.
    for (int i = 0; i < items.size() && i < 2; ++i) {
      // layoutSlot returns left, top, right and bottom offsets relative to the preview's origin.
      int[] region = TwoInOneLayout.layoutSlot(i, state.mode, Math.round(previewRect.width()), Math.round(previewRect.height()));
      RectF slot = new RectF(previewRect.left + region[0], previewRect.top + region[1], previewRect.left + region[2], previewRect.top + region[3]);
      Bitmap bitmap = ((StagedItem) items.get(i)).bitmap;
      // A null or recycled bitmap leaves its slot blank, but a video badge is still drawn.
      if (bitmap != null && !bitmap.isRecycled()) {
        // Center-crop: the larger ratio makes the image cover the slot, so a 400x400 bitmap in a
        // 200x250 slot scales by 0.625 to 250x250 and loses 25 on each side.
        float scale = Math.max(slot.width() / bitmap.getWidth(), slot.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF scaled = new RectF(slot.centerX() - width / 2.0F, slot.centerY() - height / 2.0F, slot.centerX() + width / 2.0F, slot.centerY() + height / 2.0F);
        int saveCount = canvas.save();
        canvas.clipRect(slot);
        canvas.drawBitmap(bitmap, null, scaled, fillPaint);
        canvas.restoreToCount(saveCount);
      }
      if (((StagedItem) items.get(i)).metadata == MediaType.VIDEO) {
        float badgeX = slot.right - dpToPx(22.0F);
        float badgeY = slot.top + dpToPx(22.0F);
        fillPaint.setColor(Color.argb(166, 0, 0, 0));
        canvas.drawCircle(badgeX, badgeY, dpToPx(14.0F), fillPaint);
        fillPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(badgeX - dpToPx(7.0F), badgeY - dpToPx(5.0F), badgeX + dpToPx(3.0F), badgeY + dpToPx(5.0F)), dpToPx(2.0F), dpToPx(2.0F), fillPaint);
        // arrowPath is reused for the badge's trapezoid; the back chevron was already drawn from
        // it.
        arrowPath.reset();
        arrowPath.moveTo(badgeX + dpToPx(3.0F), badgeY - dpToPx(4.0F));
        arrowPath.lineTo(badgeX + dpToPx(9.0F), badgeY - dpToPx(7.0F));
        arrowPath.lineTo(badgeX + dpToPx(9.0F), badgeY + dpToPx(7.0F));
        arrowPath.lineTo(badgeX + dpToPx(3.0F), badgeY + dpToPx(4.0F));
        arrowPath.close();
        canvas.drawPath(arrowPath, fillPaint);
      }
    }

    // A one-pixel divider runs vertically in mode 1 and horizontally in every other mode.
    fillPaint.setColor(Color.argb(89, 255, 255, 255));
    if (state.mode == 1) {
      canvas.drawRect(previewRect.centerX() - 0.5F, previewRect.top, previewRect.centerX() + 0.5F, previewRect.bottom, fillPaint);
    } else {
      canvas.drawRect(previewRect.left, previewRect.centerY() - 0.5F, previewRect.right, previewRect.centerY() + 0.5F, fillPaint);
    }
    // With no items, a rounded outline split by a vertical line marks the empty preview.
    if (items.isEmpty()) {
      fillPaint.setStyle(Paint.Style.STROKE);
      fillPaint.setStrokeWidth(dpToPx(1.5F));
      fillPaint.setColor(Color.argb(122, 255, 255, 255));
      RectF addRect = new RectF(previewRect.centerX() - dpToPx(29.0F), previewRect.centerY() - dpToPx(23.0F), previewRect.centerX() + dpToPx(29.0F), previewRect.centerY() + dpToPx(23.0F));
      canvas.drawRoundRect(addRect, dpToPx(5.0F), dpToPx(5.0F), fillPaint);
      canvas.drawLine(addRect.centerX(), addRect.top, addRect.centerX(), addRect.bottom, fillPaint);
      fillPaint.setStyle(Paint.Style.FILL);
    }
    canvas.restoreToCount(clipSave);

    drawRoundedPanel(8.0F, DARK_GRAY, canvas, layoutRect);
    // The highlight covers the left half of the toggle and shifts right only in mode 2, so any
    // other mode shows side-by-side as selected.
    RectF selectedWrap = new RectF(layoutRect);
    selectedWrap.right = layoutRect.centerX();
    if (state.mode == 2) {
      selectedWrap.offset(layoutRect.width() / 2.0F, 0.0F);
    }
    drawRoundedPanel(7.0F, MID_GRAY, canvas, selectedWrap);
    drawText(layoutRect.left + layoutRect.width() / 4.0F, layoutRect.centerY() + dpToPx(5.0F), 13.0F, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(2131690899), false);
    drawText(ExportUtils.ListUtil.positionAlong(0.75F, layoutRect.left, layoutRect), layoutRect.centerY() + dpToPx(5.0F), 13.0F, Color.WHITE, canvas, Paint.Align.CENTER, getContext().getString(2131690900), false);

    drawButton(canvas, chooseRect, chooseButton, 2131690891, ActionSceneView.PANEL_COLOR);
    // Generate turns to the alert colour when the record is complete or at stage 6; otherwise it
    // stays gray.
    drawButton(canvas, generateRect, generateButton, state.stage == 6 ? 2131690897 : 2131690896, state.isComplete() || state.stage == 6 ? ActionSceneView.ALERT_COLOR : BUTTON_GRAY);

    int status = 0;
    // The line names the stage (BitmapRecord): a picked video, a failed or unsupported pick,
    // composing, ready. The other stages draw no status line.
    switch (state.stage) {
      case 4:
        status = 2131690903;
        break;
      case 8:
        status = 2131690894;
        break;
      case 6:
        status = 2131690902;
        break;
      case 3:
        status = 2131690901;
        break;
      default:
        break;
    }
    // A zero status means no status line is drawn for this stage.
    if (status != 0) {
      drawText(getWidth() / 2.0F, statusTextY, 13.0F, ActionSceneView.MUTED_TEXT_COLOR, canvas, Paint.Align.CENTER, getContext().getString(status), false);
    }
    if (state.isBusy()) {
      // With animations off, no extra frames are requested and the arc is drawn fixed at -90
      // degrees.
      if (CameraMediaUtils.areAnimationsEnabled()) {
        postInvalidateDelayed(16L);
      }
      float centerX = generateRect.centerX() - dpToPx(48.0F), centerY = generateRect.centerY();
      fillPaint.setStyle(Paint.Style.STROKE);
      fillPaint.setStrokeWidth(dpToPx(2.0F));
      fillPaint.setStrokeCap(Paint.Cap.ROUND);
      fillPaint.setColor(Color.WHITE);
      // The spinner makes one turn every 900ms: an uptime remainder of 450 gives a start angle of
      // 180 degrees, and the arc sweeps 245 degrees.
      float start = CameraMediaUtils.areAnimationsEnabled() ? SystemClock.uptimeMillis() % 900L / 900.0F * 360.0F : -90.0F;
      canvas.drawArc(new RectF(centerX - dpToPx(8.0F), centerY - dpToPx(8.0F), centerX + dpToPx(8.0F), centerY + dpToPx(8.0F)), start, 245.0F, false, fillPaint);
      fillPaint.setStyle(Paint.Style.FILL);
    }
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Layout is computed in dp; for a 360dp scene, contentWidth is 324 and startX is 18.
    float sceneWidth = getWidth() / getResources().getDisplayMetrics().density;
    float contentWidth = Math.min(440.0F, Math.max(1.0F, sceneWidth - 36.0F));
    float startX = (sceneWidth - contentWidth) / 2.0F;
    // The preview is 4:5 (height is 1.25 times the width); at 324dp wide it runs from y 68 to 473.
    previewRect.set(dpToPx(startX), dpToPx(68.0F), dpToPx(startX + contentWidth), dpToPx(68.0F + contentWidth * 1.25F));
    // Continuing that example, the toggle sits at 491 to 523, choose at 541 to 589, generate at
    // 601 to 651 and the status baseline at 677.
    float y = contentWidth * 1.25F + 18.0F + 68.0F;
    // The controls span the full width minus 18dp margins, not contentWidth, so on scenes wider
    // than 476dp they are wider than the preview.
    layoutRect.set(dpToPx(18.0F), dpToPx(y), getWidth() - dpToPx(18.0F), dpToPx(y + 32.0F));
    y += 50.0F;
    chooseRect.set(dpToPx(18.0F), dpToPx(y), getWidth() - dpToPx(18.0F), dpToPx(y + 48.0F));
    y += 60.0F;
    generateRect.set(dpToPx(18.0F), dpToPx(y), getWidth() - dpToPx(18.0F), dpToPx(y + 50.0F));
    statusTextY = dpToPx(y + 76.0F);
    setActionBounds(backButton, new RectF(dpToPx(0.0F), dpToPx(0.0F), dpToPx(56.0F), dpToPx(56.0F)));
    float halfWidth = layoutRect.width() / 2.0F;
    // Each half of the toggle panel is a separate hit area, matching the halves that onDraw
    // highlights.
    setActionBounds(sideBySideButton, new RectF(layoutRect.left, layoutRect.top, layoutRect.left + halfWidth, layoutRect.bottom));
    setActionBounds(stackedButton, new RectF(layoutRect.left + halfWidth, layoutRect.top, layoutRect.right, layoutRect.bottom));
    setActionBounds(chooseButton, chooseRect);
    setActionBounds(generateButton, generateRect);
    super.onLayout(changed, left, top, right, bottom);
  }
}
