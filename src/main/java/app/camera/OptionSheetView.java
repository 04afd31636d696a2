/*
 * Draws a bottom sheet with a title, a done button and a scrollable grid of option cards, two or
 * three columns wide. onLayout chooses the column count, places each item view and computes the
 * scroll range. Touch handling turns vertical drags into a scroll offset, which
 * updateItemVisibility applies as a negative translation. OverScroller keeps a fling going through
 * computeScroll. onDraw paints every visible card itself, using the option at the same index as
 * its view. Icons are decoded on a two-thread executor through loadBitmap, which tracks pending
 * keys. onDetachedFromWindow stops all of this.
 */
package app.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.input.TouchDispatcher;
import app.camera.task.CameraTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class OptionSheetView extends ActionSceneView {
  public final String title;
  /**
   * Holds the DecodeResult entries. The constructor adds one view per option in the same order, so
   * options and itemViews are indexed together.
   */
  public final List options;
  public final ArrayList itemViews = new ArrayList();
  public final MediaExporter listener;
  /**
   * Decodes icons off the UI thread. Once detach has shut it down, execute throws
   * RejectedExecutionException, which loadBitmap catches.
   */
  public final ExecutorService executor = Executors.newFixedThreadPool(2);
  /**
   * Keys whose decode is queued. Because add returns false for a key already present, each key is
   * submitted at most once while it stays in the set.
   */
  public final Set pendingUrls = Collections.synchronizedSet(new HashSet());
  /**
   * loadBitmap does not schedule keys found here. It returns whatever is cached for them.
   */
  public final Set failedUrls = Collections.synchronizedSet(new HashSet());
  /**
   * Bitmaps by icon path, filled by loadBitmap and cleared on detach.
   */
  public final ConcurrentHashMap bitmapCache = new ConcurrentHashMap();
  /** Decodes an icon asset that is not cached yet (on the executor). */
  public final ResourceBitmapLoader loader = new ResourceBitmapLoader(getContext());

  /**
   * These insets, in pixels, frame both the layout and the drawing. topOffset moves the header and
   * the grid down.
   */
  public int leftOffset;
  public int topOffset;
  public int rightOffset;
  public int bottomOffset;
  /**
   * Recomputed as 2 or 3 in every onLayout. onDraw reads it to pick the card arrangement.
   */
  public int columnCount = 2;
  public final PressableView doneButton;
  /**
   * Scroll position in pixels. Every writer clamps it to the range 0..maxScrollOffset.
   */
  public float scrollOffset;
  public float maxScrollOffset;
  /**
   * lastTouchY is the anchor used for the touch-slop test. previousTouchY is the last y already
   * applied to the scroll offset.
   */
  public float lastTouchY;
  public float previousTouchY;
  public boolean dragging;
  public int activePointerId = MotionEvent.INVALID_POINTER_ID;
  /**
   * Set on detach. From then on loadBitmap no longer schedules decodes.
   */
  public boolean destroyed;
  public final int touchSlop;
  public final int minFlingVelocity;
  public final int maxFlingVelocity;
  public final OverScroller scroller;
  public VelocityTracker velocityTracker;

  public OptionSheetView(
      Activity activity,
      String title,
      List options,
      MediaExporter listener) {
    super(activity);
    this.title = title;
    this.options = options;
    this.listener = listener;
    ViewConfiguration viewConfiguration = ViewConfiguration.get(activity);
    this.touchSlop = viewConfiguration.getScaledTouchSlop();
    this.minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
    this.maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
    this.scroller = new OverScroller(activity);
    setBackground(null);
    setTag("camera.picker.optionSheet");
    doneButton =
        addActionButton(
            "camera.picker.optionSheet.done",
            activity.getString(2131690526),
            new app.sheet.DispatchRunnable(16, this));
    // Creates one action button per option. Its click task receives the option, and its touch
    // listener is wired to this sheet.
    Iterator iterator = options.iterator();
    while (iterator.hasNext()) {
      DecodeResult decodeResult =
          (DecodeResult) iterator.next();
      String viewId = "camera.picker.option.".concat(decodeResult.id);
      CameraTask clickListener =
          new CameraTask(20, this, decodeResult);
      View actionButton = addActionButton(viewId, decodeResult.label, clickListener);
      // The background is cleared because onDraw paints the card, outline and badges for each
      // item.
      actionButton.setBackground(null);
      actionButton.setEnabled(true);
      actionButton.setOnTouchListener(new TouchDispatcher(3, this));
      itemViews.add(actionButton);
    }
    // A second pass starts icon decodes early, so bitmaps may already be cached by the first draw.
    iterator = this.options.iterator();
    while (iterator.hasNext()) {
      DecodeResult decodeResult =
          (DecodeResult) iterator.next();
      String iconUrl = decodeResult.iconUrl;
      // Background-pattern URIs are drawn as patterns in onDraw and are never loaded as bitmaps.
      if (iconUrl != null && !CameraPhotoUtils.isCameraBackgroundUri(iconUrl)) {
        loadBitmap(decodeResult.iconUrl);
      }
    }
  }

  @Override
  public final void computeScroll() {
    // OverScroller returns false once the fling has ended, and then no further frame is requested.
    if (!scroller.computeScrollOffset()) {
      return;
    }
    float currentScrollOffset = scroller.getCurrY();
    // The fling position is clamped to 0..max. For example, with max 300 and currY 320 the offset
    // becomes 300.
    float constrainedMax = Math.max(0f, maxScrollOffset);
    float constrainedOffset = Math.min(constrainedMax, currentScrollOffset);
    float effectiveOffset = Math.max(0f, constrainedOffset);
    if (effectiveOffset != scrollOffset) {
      scrollOffset = effectiveOffset;
      updateItemVisibility();
      postInvalidateOnAnimation();
    }
    // Posting again even when the offset did not change keeps frames coming while the scroller is
    // still running, for example while it is pinned at an edge.
    postInvalidateOnAnimation();
  }

  /**
   * Applies the scroll as translationY = -scrollOffset to every item. It hides items that fall
   * outside the band below the 72dp header and above the bottom inset.
   */
  public final void updateItemVisibility() {
    float visibleTop = topOffset;
    float visibleBottom = getHeight() - bottomOffset;
    Iterator iterator = itemViews.iterator();
    while (iterator.hasNext()) {
      View itemView = (View) iterator.next();
      // The setter is skipped when the translation is already within 0.01 px of -scrollOffset.
      if (Math.abs(itemView.getTranslationY() + scrollOffset) > 0.01f) {
        itemView.setTranslationY(-scrollOffset);
      }
      // getTop is the laid-out position, so subtracting the offset gives the on-screen top.
      float itemTop = itemView.getTop() - scrollOffset;
      float itemBottom = itemTop + itemView.getHeight();
      // Items hidden under the header or below the sheet become invisible.
      int visibilityFlag =
          itemBottom > (visibleTop + dpToPx(72f)) && itemTop < visibleBottom ? 0 : 4;
      if (itemView.getVisibility() != visibilityFlag) {
        itemView.setVisibility(visibilityFlag);
      }
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    // The flag is set first so that no loadBitmap call made during teardown schedules new work.
    destroyed = true;
    if (!scroller.isFinished()) {
      scroller.abortAnimation();
    }
    resetTouchState();
    // shutdownNow interrupts any decodes that are running. Later submits are rejected and handled
    // in loadBitmap.
    executor.shutdownNow();
    pendingUrls.clear();
    bitmapCache.clear();
    super.onDetachedFromWindow();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float contentLeft = leftOffset;
    float contentRight = getWidth() - rightOffset;
    float centerX = (contentLeft + contentRight) / 2f;
    float topOffset = this.topOffset;
    // The backdrop runs 20dp below the view, so only its top corners appear rounded.
    drawRoundedPanel(
        16f,
        Color.rgb(17, 17, 17),
        canvas,
        new RectF(0f, 0f, getWidth(), getHeight() + dpToPx(20f)));
    // A 38dp by 5dp grab handle, centred 8dp below the top inset.
    drawRoundedPanel(
        3f,
        Color.rgb(92, 92, 92),
        canvas,
        new RectF(
            centerX - dpToPx(19f),
            topOffset + dpToPx(8f),
            centerX + dpToPx(19f),
            topOffset + dpToPx(13f)));
    drawText(
        centerX,
        topOffset + dpToPx(51f),
        17f,
        -1,
        canvas,
        Paint.Align.CENTER,
        title,
        true);
    // Draws the done label at the right of the header, using the same string resource as the done
    // button.
    drawText(
        contentRight - dpToPx(20f),
        topOffset + dpToPx(51f),
        15f,
        -1,
        canvas,
        Paint.Align.RIGHT,
        getContext().getString(2131690526),
        true);
    // Clips to the grid area below the 72dp header so that scrolled cards never paint over the
    // title.
    canvas.save();
    canvas.clipRect(
        contentLeft,
        topOffset + dpToPx(72f),
        contentRight,
        getHeight() - bottomOffset);
    int index = 0;
    while (index < options.size()) {
      View itemView = (View) itemViews.get(index);
      // Skips items that updateItemVisibility has made invisible.
      if (itemView.getVisibility() != 0) {
        ++index;
        continue;
      }
      DecodeResult decodeResult =
          (DecodeResult) options.get(index);
      boolean selected = decodeResult.selected;
      View actionButton = (View) itemViews.get(index);
      float translationY = actionButton.getTranslationY();
      // Adds the item's translationY, so the card is drawn at its scrolled position.
      RectF itemRect =
          new RectF(
              actionButton.getLeft(),
              actionButton.getTop() + translationY,
              actionButton.getRight(),
              actionButton.getBottom() + translationY);
      canvas.save();
      drawRoundedPanel(
          8f,
          selected ? Color.rgb(56, 56, 56) : Color.rgb(29, 29, 29),
          canvas,
          itemRect);
      // The outline is 2dp white when selected and 1dp translucent white otherwise. The shared
      // paint is then set back to FILL for the drawing that follows.
      fillPaint.setStyle(Paint.Style.STROKE);
      fillPaint.setStrokeWidth(dpToPx(selected ? 2f : 1f));
      fillPaint.setColor(selected ? Color.WHITE : Color.argb(31, 255, 255, 255));
      canvas.drawRoundRect(itemRect, dpToPx(8f), dpToPx(8f), fillPaint);
      fillPaint.setStyle(Paint.Style.FILL);
      float textStartX = itemRect.left + dpToPx(16f);
      String iconUrl = decodeResult.iconUrl;
      if (iconUrl != null) {
        // Three columns put the icon above the label, two columns beside it.
        RectF chipBoundsRect;
        // In three columns a 52dp by 43dp icon sits centred at the top of the card. In two columns
        // a 42dp square sits at the left, centred vertically.
        if (columnCount >= 3) {
          chipBoundsRect =
              new RectF(
                  itemRect.centerX() - dpToPx(26f),
                  itemRect.top + dpToPx(10f),
                  itemRect.centerX() + dpToPx(26f),
                  itemRect.top + dpToPx(53f));
        } else {
          float iconSize = dpToPx(42f);
          float halfIconSize = iconSize / 2f;
          chipBoundsRect =
              new RectF(
                  textStartX,
                  itemRect.centerY() - halfIconSize,
                  textStartX + iconSize,
                  itemRect.centerY() + halfIconSize);
        }
        // Pattern URIs are parsed to an index and drawn as a circle. For other icons loadBitmap
        // returns null while decoding, and nothing is drawn for that icon on this frame.
        if (CameraPhotoUtils.isCameraBackgroundUri(iconUrl)) {
          int bgIndex = CameraPhotoUtils.parseBackgroundIndex(iconUrl);
          CameraPhotoUtils.drawPatternCircle(
              canvas, fillPaint, chipBoundsRect, bgIndex, getResources().getDisplayMetrics().density);
        } else {
          Bitmap bitmap = loadBitmap(iconUrl);
          if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, chipBoundsRect, fillPaint);
          }
        }
        if (columnCount < 3) {
          // Moves the label 52dp past its start (42dp icon plus 10dp gap) so it clears the side
          // icon.
          textStartX += dpToPx(52f);
        }
      }
      // A centred label under the icon is used only in three columns with an icon. Otherwise the
      // label is left-aligned at textStartX.
      boolean showLabel = columnCount >= 3 && iconUrl != null;
      // A non-PRO badge adds a second line at +21dp, so the label is lifted 2dp above the centre.
      // Otherwise the label sits 6dp below the centre.
      float labelOffset =
          decodeResult.badge != null && !"PRO".equals(decodeResult.badge) ? -dpToPx(2f) : dpToPx(6f);
      float labelY =
          showLabel
              ? itemRect.top + dpToPx(78f)
              : itemRect.centerY() + labelOffset;
      float labelCenterX = showLabel ? itemRect.centerX() : textStartX;
      Paint.Align labelAlign = showLabel ? Paint.Align.CENTER : Paint.Align.LEFT;
      drawText(
          labelCenterX,
          labelY,
          15f,
          -1,
          canvas,
          labelAlign,
          decodeResult.label,
          true);
      String badge = decodeResult.badge;
      if (badge != null && !"PRO".equals(badge)) {
        drawText(
            textStartX,
            itemRect.centerY() + dpToPx(21f),
            12f,
            ActionSceneView.MUTED_TEXT_COLOR,
            canvas,
            Paint.Align.LEFT,
            decodeResult.badge,
            false);
      }
      badge = decodeResult.badge;
      // The white PRO pill in the top-right corner appears only on unselected cards. Selected
      // cards show the check mark in that corner instead.
      if (!selected && "PRO".equals(badge)) {
        RectF badgeRect =
            new RectF(
                itemRect.right - dpToPx(39f),
                itemRect.top + dpToPx(9f),
                itemRect.right - dpToPx(9f),
                itemRect.top + dpToPx(29f));
        drawRoundedPanel(10f, -1, canvas, badgeRect);
        drawText(
            badgeRect.centerX(),
            badgeRect.centerY() + dpToPx(3f),
            9f,
            -16777216,
            canvas,
            Paint.Align.CENTER,
            "PRO",
            true);
      }
      if (selected) {
        drawText(
            itemRect.right - dpToPx(17f),
            itemRect.top + dpToPx(23f),
            14f,
            -1,
            canvas,
            Paint.Align.CENTER,
            "\u2713",
            true);
      }
      // This restore pairs with the per-item save. The restore after the loop undoes the grid
      // clip.
      canvas.restore();
      ++index;
    }
    canvas.restore();
  }

  @Override
  public final boolean onInterceptTouchEvent(MotionEvent ev) {
    int actionMasked = ev.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
      if (!scroller.isFinished()) {
        scroller.abortAnimation();
      }
      if (maxScrollOffset <= 0f) {
        return false;
      }
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(ev);
      // Tracks the first pointer. Its y becomes both the slop anchor and the scroll reference.
      activePointerId = ev.getPointerId(0);
      float touchY = ev.getY(0);
      lastTouchY = touchY;
      previousTouchY = touchY;
      dragging = false;
      return false;
    }
    if (actionMasked == MotionEvent.ACTION_MOVE) {
      if (maxScrollOffset <= 0f || activePointerId == MotionEvent.INVALID_POINTER_ID) {
        return false;
      }
      int pointerIndex = ev.findPointerIndex(activePointerId);
      if (pointerIndex < 0) {
        resetTouchState();
        return false;
      }
      float moveY = ev.getY(pointerIndex);
      // Returning true here sends the rest of the gesture to onTouchEvent. For example, with slop
      // 24 and a down at y 500, a move to y 526 starts the drag.
      if (Math.abs(moveY - lastTouchY) > Math.max(0f, touchSlop)) {
        dragging = true;
        previousTouchY = lastTouchY;
        // Unpresses every item, so no card stays highlighted once the gesture has become a scroll.
        clearPressedState();
        return true;
      }
      if (velocityTracker != null) {
        velocityTracker.addMovement(ev);
      }
      return false;
    }
    // UP and CANCEL reach resetTouchState. POINTER_UP hands tracking to another finger, and all
    // other actions are ignored.
    if (actionMasked != MotionEvent.ACTION_UP) {
      if (actionMasked != MotionEvent.ACTION_CANCEL) {
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
          if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
          }
          handlePointerUp(ev);
        }
        return false;
      }
    }
    resetTouchState();
    return false;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent ev) {
    int actionMasked = ev.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
      if (!scroller.isFinished()) {
        scroller.abortAnimation();
      }
      if (maxScrollOffset <= 0f) {
        return super.onTouchEvent(ev);
      }
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(ev);
      activePointerId = ev.getPointerId(0);
      float touchY = ev.getY(0);
      lastTouchY = touchY;
      previousTouchY = touchY;
      dragging = false;
      // Returning true on down claims the rest of the gesture for this view.
      return true;
    }
    if (actionMasked == MotionEvent.ACTION_MOVE) {
      if (velocityTracker != null) {
        velocityTracker.addMovement(ev);
      }
      int pointerIndex = ev.findPointerIndex(activePointerId);
      if (pointerIndex < 0) {
        resetTouchState();
        return true;
      }
      float moveY = ev.getY(pointerIndex);
      // A drag that began here, without interception, still has to pass the same slop test before
      // any scrolling happens.
      if (!dragging) {
        if (Math.abs(moveY - lastTouchY) > Math.max(0f, touchSlop)) {
          dragging = true;
          previousTouchY = lastTouchY;
          clearPressedState();
        } else {
          return true;
        }
      }
      // Finger motion is applied incrementally, and an upward swipe increases the offset. For
      // example, with offset 100, previous y 400 and new y 380, the offset becomes 120 before
      // clamping.
      float newScrollOffset = scrollOffset + previousTouchY - moveY;
      float constrainedMax = Math.max(0f, maxScrollOffset);
      float constrainedOffset = Math.min(constrainedMax, newScrollOffset);
      float effectiveOffset = Math.max(0f, constrainedOffset);
      previousTouchY = moveY;
      constrainedMax = Math.max(0f, maxScrollOffset);
      constrainedOffset = Math.min(constrainedMax, effectiveOffset);
      effectiveOffset = Math.max(0f, constrainedOffset);
      if (effectiveOffset != scrollOffset) {
        scrollOffset = effectiveOffset;
        updateItemVisibility();
        postInvalidateOnAnimation();
      }
      return true;
    }
    if (actionMasked != MotionEvent.ACTION_UP) {
      if (actionMasked == MotionEvent.ACTION_CANCEL) {
        resetTouchState();
        return true;
      }
      if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
        if (velocityTracker != null) {
          velocityTracker.addMovement(ev);
        }
        handlePointerUp(ev);
        return true;
      }
      return true;
    }
    // On ACTION_UP a fast enough drag becomes a fling. All paths then reset the touch state.
    if (velocityTracker != null) {
      velocityTracker.addMovement(ev);
    }
    if (velocityTracker != null && activePointerId != MotionEvent.INVALID_POINTER_ID) {
      // Units of 1000 give pixels per second, capped at the system's maximum fling velocity.
      velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
      float velocityY = velocityTracker.getYVelocity(activePointerId);
      if (dragging && Math.abs(velocityY) >= Math.max(0f, minFlingVelocity)) {
        int maxFlingOffset = Math.max(0, Math.round(maxScrollOffset));
        float maxFlingVelocity = Math.max(0f, this.maxFlingVelocity);
        // The velocity is negated because an upward fling (negative y velocity) must scroll
        // content forward. It is clamped to ±maxFlingVelocity.
        float clampedVelocity = Math.max(-maxFlingVelocity, Math.min(maxFlingVelocity, -velocityY));
        int flingVelocity = Math.round(clampedVelocity);
        if (maxFlingOffset != 0 && flingVelocity != 0) {
          // The fling is limited to 0..maxFlingOffset vertically. computeScroll then reads the
          // scroller on each frame and moves scrollOffset.
          scroller.fling(
              0,
              Math.round(scrollOffset),
              0,
              flingVelocity,
              0,
              0,
              0,
              maxFlingOffset);
          postInvalidateOnAnimation();
        }
      }
    }
    resetTouchState();
    return true;
  }

  /**
   * Ends the gesture. It is called on up, cancel, detach, a lost pointer and a discarded down.
   */
  public final void resetTouchState() {
    dragging = false;
    activePointerId = MotionEvent.INVALID_POINTER_ID;
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
    clearPressedState();
  }

  public final void clearPressedState() {
    boolean changed = false;
    Iterator iterator = itemViews.iterator();
    while (iterator.hasNext()) {
      View actionButton = (View) iterator.next();
      if (actionButton.isPressed()) {
        changed = true;
        actionButton.setPressed(false);
      }
    }
    if (changed) {
      invalidate();
    }
  }

  /**
   * When the tracked finger lifts, tracking moves to pointer 1 if index 0 lifted, and to pointer 0
   * otherwise. The anchors are reset to that finger's y so the scroll does not jump.
   */
  public final void handlePointerUp(MotionEvent ev) {
    int actionIndex = ev.getActionIndex();
    if (ev.getPointerId(actionIndex) != activePointerId) {
      return;
    }
    int newPointerIndex = actionIndex == 0 ? 1 : 0;
    // If no other pointer is present, tracking stops. Later moves in onInterceptTouchEvent then
    // return early.
    if (newPointerIndex >= ev.getPointerCount()) {
      activePointerId = MotionEvent.INVALID_POINTER_ID;
      return;
    }
    activePointerId = ev.getPointerId(newPointerIndex);
    float touchY = ev.getY(newPointerIndex);
    lastTouchY = touchY;
    previousTouchY = touchY;
    if (velocityTracker != null) {
      // Clearing the tracker keeps the lifted finger's motion out of a later fling.
      velocityTracker.clear();
    }
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    float contentLeft = leftOffset;
    float contentRight = right - left - rightOffset;
    float topOffset = this.topOffset;
    setActionBounds(
        doneButton,
        new RectF(
            contentRight - dpToPx(78f),
            topOffset + dpToPx(22f),
            contentRight - dpToPx(12f),
            topOffset + dpToPx(66f)));
    float columnGap = dpToPx(10f);
    float horizontalPadding = dpToPx(20f);
    float availableWidth = contentRight - contentLeft;
    // Wide sheets switch from two to three columns.
    float screenWidth = Math.max(0f, availableWidth / getResources().getDisplayMetrics().density - 40f);
    columnCount = screenWidth >= 332f ? 3 : 2;
    // Width is shared evenly after padding and gaps. For example, 1080px width, 60px padding each
    // side and 30px gaps in 3 columns give (1080 - 120 - 60) / 3 = 300px.
    float columnWidth =
        (availableWidth - horizontalPadding * 2f - (columnCount - 1) * columnGap)
            / columnCount;
    float rowHeight = dpToPx(94f);
    int optionCount = itemViews.size();
    int effectiveColumns = Math.max(1, columnCount);
    // A ceiling division that is never below 1. For example, 7 options in 3 columns make 3 rows.
    int totalRows = Math.max(1, (Math.max(0, optionCount) + effectiveColumns - 1) / effectiveColumns);
    float contentHeight = totalRows * rowHeight + (dpToPx(78f) + topOffset);
    float scrollableHeight =
        contentHeight + Math.max(0, totalRows - 1) * columnGap;
    // The range is the header (topOffset + 78dp), plus the rows and their gaps, plus a 20dp bottom
    // margin, minus the visible height. When the content fits, the range is 0 and touch handling
    // is disabled.
    float maxOffset = dpToPx(20f) + scrollableHeight - (getHeight() - bottomOffset);
    maxScrollOffset = Math.max(0f, maxOffset);
    // Re-clamps the current offset, so a layout that shrinks the range cannot leave the sheet
    // scrolled past its end.
    scrollOffset = Math.max(0f, Math.min(maxScrollOffset, scrollOffset));
    int index = 0;
    while (index < itemViews.size()) {
      // Places items row by row. Index i goes to column i % columnCount and row i / columnCount.
      int actualColumn = index % columnCount;
      int actualRow = index / columnCount;
      float itemLeft = contentLeft + horizontalPadding + actualColumn * (columnWidth + columnGap);
      float itemTop = topOffset + dpToPx(78f) + actualRow * (rowHeight + columnGap);
      setActionBounds(
          (View) itemViews.get(index),
          new RectF(itemLeft, itemTop, itemLeft + columnWidth, itemTop + rowHeight));
      ++index;
    }
    super.onLayout(changed, left, top, right, bottom);
    // Runs after the bounds change, so translation and visibility match the new positions.
    updateItemVisibility();
  }

  /**
   * Returns a bitmap for the path, or null while one is not yet available. It checks the local map
   * first, then the loader's shared cache, and otherwise queues a background decode.
   */
  public final Bitmap loadBitmap(String filePath) {
    if (filePath == null || filePath.isEmpty()) {
      return null;
    }
    Bitmap cachedBitmap = (Bitmap) bitmapCache.get(filePath);
    // After detach, or for a key marked failed, it returns the cached value (possibly null)
    // without scheduling anything.
    if (cachedBitmap != null || destroyed || failedUrls.contains(filePath)) {
      return cachedBitmap;
    }
    cachedBitmap = ResourceBitmapLoader.getCached(filePath);
    if (cachedBitmap != null) {
      cachedBitmap.prepareToDraw();
      // putIfAbsent keeps the first bitmap stored if two threads race, and the caller gets that
      // same instance.
      Bitmap existingBitmap = (Bitmap) bitmapCache.putIfAbsent(filePath, cachedBitmap);
      return existingBitmap == null ? cachedBitmap : existingBitmap;
    }
    // Not cached yet: decode in the background once per key.
    if (pendingUrls.add(filePath)) {
      try {
        executor.execute(new CameraTask(19, this, filePath));
      } catch (RejectedExecutionException rejectedExecutionException) {
        // Removing the key from the pending set lets a later call try to schedule it again.
        pendingUrls.remove(filePath);
      }
    }
    return null;
  }
}
