/*
 * Shows the media library as a scrolling grid of thumbnails painted on one canvas, with a filter
 * panel, multi-select with save and delete, a delete dialog and a busy overlay, all fed by a
 * MediaPickerState. Tappable areas are child views that onLayout places over shapes which onDraw
 * paints from the same flags. onLayout sets gridBounds, updateGridMetrics derives cellSize for
 * PagedScroller, then layoutItems fills reusable item slots and requestThumbnails queues
 * background loads tagged with the current generation. The touch handlers split gestures among
 * panel scrolling, grid scrolling and flings, pinch column changes saved to preferences, taps,
 * long press and drag selection.
 */
package app.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.mm.camera.GalleryActivity;

import comparators.ReverseOrderComparator;
import selection.SelectionDragger;
import util.ListUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class LibraryView
         extends ActionSceneView {
  /**
   * While true, onTouchEvent consumes every touch without acting on it, layoutItems hides all item
   * slots, most buttons are disabled and onDraw paints the dimmed status overlay on top.
   */
  public boolean busy;
  /**
   * While true the delete dialog is drawn and its buttons are shown; onInterceptTouchEvent never
   * intercepts, so those child buttons get taps, and onTouchEvent ignores the grid.
   */
  public boolean confirmingDelete;
  /**
   * While true the filter panel is drawn over the grid, its row buttons become visible through
   * layoutSlot, item slots are hidden and touches go to the panel drag handling instead of the
   * grid.
   */
  public boolean filterOpen;
  /**
   * appName of the chosen camera entry; when non-null visibleItems keeps only items with that
   * appName and the kind rows show as unselected, when null no appName narrowing is applied.
   */
  public String selectedFilter;
  /**
   * Vertical scroll of the filter panel content in pixels, kept between 0 and maxScrollOffset() by
   * every writer; rowBounds subtracts it from each row's top.
   */
  public float scrollOffset;
  /**
   * Pointer Y at the ACTION_DOWN inside the panel; movement measured from it against touchSlop
   * decides when a panel drag starts.
   */
  public float downY;
  /**
   * Last pointer Y of the panel drag; each move scrolls the panel by the difference from it.
   */
  public float lastDragY;
  /**
   * Set when a touch went down inside the open panel and may still turn into a drag; cleared on up
   * or cancel.
   */
  public boolean dragPending;
  /**
   * True once the panel touch moved past touchSlop; onInterceptTouchEvent then returns true so the
   * row buttons stop receiving the gesture.
   */
  public boolean dragging;
  /**
   * Velocity tracker for the panel drag, obtained on ACTION_DOWN in the panel and recycled and set
   * to null on up or cancel, so a recycled tracker is never reached through this field.
   */
  public VelocityTracker dragVelocity;
  /**
   * Set by restoreScroll when the grid has no size yet; onLayout performs the deferred jump once
   * gridBounds and cellSize exist, then clears it.
   */
  public boolean needsScrollRestore;
  public boolean longPressFired;
  /**
   * Message shown in the busy overlay; with statusValue below zero it is the only content,
   * otherwise it heads the progress box.
   */
  public String statusText;
  /**
   * Denominator of the progress bar, at least 1 after showProgress and 0 after showBusy; onDraw
   * needs it above zero to draw the bar.
   */
  public int statusMax;
  /**
   * Receives openImageDetail when an item is tapped outside selection mode; while null such taps
   * do nothing.
   */
  public MediaExporter listener;
  /**
   * Runs thumbnail DispatchTasks; while null requestThumbnails only lays out slots and queues
   * nothing.
   */
  public ExecutorService executor;
  /**
   * Velocity tracker for grid scrolling, obtained on ACTION_DOWN inside the grid, dropped when a
   * pinch starts and recycled on up or cancel.
   */
  public VelocityTracker tracker;
  /**
   * Grid stride in pixels: one column's tile width plus the 1dp gap, set by updateGridMetrics. It
   * stays 0 until the first layout, and indexAt, layoutItems, requestThumbnails, scrollToKey and
   * topVisibleKey all give up while it is not positive.
   */
  public float cellSize;
  /**
   * ACTION_DOWN position of a grid touch; the touchSlop check and the horizontal or vertical
   * decision are measured from downX and downYAbs.
   */
  public float downX;
  public float downYAbs;
  /**
   * Pointer Y at the previous move, used to scroll the grid by the per-event difference.
   */
  public float lastY;
  /**
   * Distance between the first two pointers when the pinch began; the column step compares the
   * current distance with it and is skipped while either is zero.
   */
  public float pinchStartSpan;
  /**
   * Bumped whenever the column count changes. requestThumbnails tags each queued load and its
   * pending marker with the value at request time, so a marker from an older round does not block
   * a new request. Declared volatile, so reads from other threads see the latest write.
   */
  public volatile int generation;
  /** Set when the gallery is destroyed; thumbnail loads finishing later drop their bitmaps. */
  public volatile boolean destroyed;
  /**
   * Set once a grid touch moves past touchSlop or a second pointer lands; a moved gesture is never
   * treated as a tap on release.
   */
  public boolean moved;
  /**
   * Cleared on each ACTION_DOWN in the grid; when true a release is not treated as a tap, and it
   * also feeds dragger.selecting when a drag selection starts.
   */
  public boolean preSelected;
  /**
   * True from a second pointer's ACTION_POINTER_DOWN until a pointer lifts with at most two down;
   * moves then change the column count instead of scrolling.
   */
  public boolean pinching;
  /**
   * Set with pinching but cleared only by the next ACTION_DOWN or resetTouchState, so the finger
   * left after a pinch neither scrolls nor selects.
   */
  public boolean multiTouch;
  /**
   * True once a selection-mode drag was judged mostly horizontal; later moves then extend the drag
   * selection rather than scroll.
   */
  public boolean horizontalDrag;
  /**
   * Latest pointer position during a drag selection, updated on every move of that gesture.
   */
  public float dragStartX;
  public float dragStartY;
  /**
   * displayName of the item under a resting finger; onDraw darkens that tile. Cleared when the
   * finger moves, a pinch starts or touch state resets.
   */
  public String highlightedKey;
  public final MediaPickerState library = new MediaPickerState();
  /**
   * Grid scroll position plus the item count, column count, stride and viewport height that
   * updateGridMetrics pushes in; supplies the visible index ranges and the maximum scroll.
   */
  public final PagedScroller scrollState;
  /**
   * Pending-load markers: displayName mapped to the generation of the load requested for it. The
   * bitmaps themselves live in bitmapCache; an entry here only stops the same item being queued
   * twice in one generation.
   */
  public final HashMap thumbnailCache;
  /**
   * Immutable set of displayNames in the current thumbnail window, replaced as a whole on each
   * requestThumbnails; volatile so other threads reading it see the newest set.
   */
  public volatile Set visibleKeys;
  /**
   * Area the grid occupies, set in onLayout to the full width between 84dp from the top and 112dp
   * above the bottom. Its left edge is 0, which indexAt and layoutItems rely on when they use x
   * directly as a column position.
   */
  public final RectF gridBounds;
  /**
   * Row buttons for camera entries, parallel by index with filterEntries; the list only grows, so
   * views beyond the current entries are kept hidden with an empty description.
   */
  public final ArrayList filterViews;
  public final ArrayList filterEntries;
  /**
   * 48 reusable tap and accessibility targets for grid tiles; layoutItems assigns them in order to
   * tiles overlapping the grid, so at most 48 tiles at a time get a slot view.
   */
  public final View[] itemViews;
  /**
   * displayName of the item currently laid into each slot, or null for an unused slot.
   */
  public final String[] itemKeys;
  /**
   * Item index under ACTION_DOWN, or -1 outside any item; drag selection starts from it.
   */
  public int pressedIndex;
  /**
   * Columns shown; preferences and pinching only yield values taken from the first five
   * CameraMediaUtils.codes entries, with 3 as the fallback.
   */
  public int columnCount;
  /**
   * Column count when the current pinch started; each move computes the step from it, so the
   * change follows the total pinch distance instead of compounding per event.
   */
  public int pinchBaseColumns;
  /**
   * 1 while a selection-mode drag direction is undecided, 2 for horizontal drag selection and 3
   * for vertical scrolling; set back to 1 on every ACTION_DOWN and reset.
   */
  public int gestureMode;
  /**
   * Holds the base selection, touched ids and anchor of a horizontal drag selection and turns
   * pointer positions into lists of SelectionChange.
   */
  public final SelectionDragger selectionDragger;
  /**
   * Posted on the next animation frame while a drag-selecting pointer gets a nonzero overscroll
   * offset; removed on each new drag move, on ACTION_DOWN and in resetTouchState.
   */
  public final DelayedUiTask snapRunnable;
  public int statusValue;
  /**
   * Posted 420 ms after ACTION_DOWN in the grid and removed when the touch moves, a pinch starts,
   * or the finger lifts or is cancelled, so it runs only for a still finger held that long.
   */
  public final GalleryActionTask longPressAction;
  /**
   * Wraps the SharedPreferences holding "grid_column_count".
   */
  public final PrefsStore settings;
  public final UiContract navigator;
  /**
   * Drives grid flings; computeScroll copies its position into scrollState.
   */
  public final OverScroller flingScroller;
  /**
   * Drives filter panel flings; computeScroll copies its position into scrollOffset.
   */
  public final OverScroller panelFlingScroller;
  /**
   * Pixel distance a finger must move before a touch counts as a drag, taken from the system
   * ViewConfiguration.
   */
  public final int touchSlop;
  /**
   * Decoded thumbnails keyed by displayName; evicted entirely when the column count changes.
   */
  public final BitmapLruCache bitmapCache;
  public final PressableView closeButton;
  public final PressableView selectButton;
  public final PressableView settingsButton;
  public final PressableView imageStudioButton;
  public final PressableView darkroomButton;
  public final PressableView filterMenuButton;
  public final PressableView allFilterButton;
  public final PressableView favoritesButton;
  public final PressableView photosButton;
  public final PressableView videosButton;
  public final PressableView negativesButton;
  public final PressableView favoriteButton;
  public final PressableView saveButton;
  public final PressableView deleteButton;
  public final PressableView cancelButton;
  public final PressableView deleteNegativeButton;
  public final PressableView deleteConfirmButton;

  /**
   * Creates every button and item slot once; later code only moves, shows, hides and enables them.
   * The column count comes from preferences when valid, and refreshUi runs last because it touches
   * each button.
   */
  public LibraryView(GalleryActivity activity) {
    super(activity);
    // Placeholder scroller values, replaced by updateGridMetrics after the first layout.
    PagedScroller scroller = new PagedScroller();
    int columns = 3;
    scroller.columns = 3;
    scroller.cellSize = 1.0f;
    scrollState = scroller;
    thumbnailCache = new HashMap();
    visibleKeys = Collections.emptySet();
    gridBounds = new RectF();
    filterViews = new ArrayList();
    filterEntries = new ArrayList();
    itemViews = new View[48];
    itemKeys = new String[48];
    pressedIndex = -1;
    columnCount = 3;
    pinchBaseColumns = 3;
    gestureMode = 1;
    selectionDragger = new SelectionDragger();
    snapRunnable = new DelayedUiTask(this, 1);
    statusValue = -1;
    longPressAction = new GalleryActionTask(this, 9);
    setTag("library.scene");
    settings = new PrefsStore(activity);
    // A stored count is used only if it equals one of the first five CameraMediaUtils.codes
    // entries; any other value keeps 3.
    try {
      int stored = settings.prefs.getInt("grid_column_count", 3);
      int[] options = CameraMediaUtils.codes;
      for (int i = 0; i < 5; i++) {
        if (options[i] == stored) {
          columns = stored;
          break;
        }
      }
    } catch (ClassCastException e) {
      // a value of another type keeps the default column count
    }
    columnCount = columns;
    pinchBaseColumns = columns;
    navigator = new UiContract(activity, 8);
    setClickable(true);
    setContentDescription(
      this.text(2131690173)
    );
    flingScroller = new OverScroller(activity);
    panelFlingScroller = new OverScroller(activity);
    ViewConfiguration viewConfig = ViewConfiguration.get(activity);
    touchSlop = viewConfig.getScaledTouchSlop();
    // Budget is an eighth of the maximum heap in 1024-byte units, clamped to 8192..32768. A 256
    // MiB heap gives 268435456 / 8 / 1024 = 32768, a 128 MiB heap 16384, and a 32 MiB heap 4096,
    // which is raised to 8192.
    int defaultSize = (int) Math.max(
      8192L,
      Math.min(
        32768L,
        Runtime.getRuntime().maxMemory() / 8L / 1024L
      )
    );
    bitmapCache = new BitmapLruCache(defaultSize, 1);
    // Each button gets a GalleryActionTask with its own code from 0 to 17; code 9 belongs to
    // longPressAction instead of a button.
    closeButton = this.addActionButton(
      "library.close",
      this.text(2131690182),
      new GalleryActionTask(this, 0)
    );
    selectButton = this.addActionButton(
      "library.select",
      this.text(2131690215),
      new GalleryActionTask(this, 1)
    );
    settingsButton = this.addActionButton(
      "library.settings",
      this.text(2131690219),
      new GalleryActionTask(this, 2)
    );
    imageStudioButton = this.addActionButton(
      "library.imageStudio",
      this.text(2131689756),
      new GalleryActionTask(this, 3)
    );
    darkroomButton = this.addActionButton(
      "library.source.darkroom",
      this.text(2131690184),
      new GalleryActionTask(this, 4)
    );
    filterMenuButton = this.addActionButton(
      "library.filterMenu",
      this.text(2131690176),
      new GalleryActionTask(this, 5)
    );
    allFilterButton = this.addActionButton(
      "library.filter.all",
      this.text(2131690176),
      new GalleryActionTask(this, 6)
    );
    favoritesButton = this.addActionButton(
      "library.filter.favorites",
      this.text(2131690200),
      new GalleryActionTask(this, 7)
    );
    photosButton = this.addActionButton(
      "library.filter.photos",
      this.text(2131690208),
      new GalleryActionTask(this, 8)
    );
    videosButton = this.addActionButton(
      "library.filter.videos",
      this.text(2131690224),
      new GalleryActionTask(this, 10)
    );
    negativesButton = this.addActionButton(
      "library.filter.negatives",
      this.text(2131690206),
      new GalleryActionTask(this, 11)
    );
    favoriteButton = this.addActionButton(
      "library.selection.favorite",
      this.text(2131690178),
      new GalleryActionTask(this, 12)
    );
    saveButton = this.addActionButton(
      "library.selection.save",
      this.text(2131690179),
      new GalleryActionTask(this, 13)
    );
    deleteButton = this.addActionButton(
      "library.selection.delete",
      this.text(2131690177),
      new GalleryActionTask(this, 14)
    );
    cancelButton = this.addActionButton(
      "library.selection.delete.cancel",
      this.text(2131690180),
      new GalleryActionTask(this, 15)
    );
    deleteNegativeButton = this.addActionButton(
      "library.selection.delete.negative",
      this.text(2131690188),
      new GalleryActionTask(this, 16)
    );
    deleteConfirmButton = this.addActionButton(
      "library.selection.delete.confirm",
      this.text(2131690183),
      new GalleryActionTask(this, 17)
    );
    // Item slots start invisible with a generic description; layoutItems gives each a position,
    // tag and description when an item lands in it. SelectionRunnable receives the slot index, not
    // an item index.
    for (int i = 0; i < itemViews.length; ++i) {
      itemViews[i] = this.addActionButton(
        "library.item.slot." + i,
        this.text(2131690202),
        new SelectionRunnable(this, i, 0)
      );
      itemViews[i].setVisibility(View.INVISIBLE);
    }
    this.refreshUi();
  }

  /**
   * Rectangle of a child view in this view's coordinates, as last set by layout.
   */
  public static RectF boundsOf(View view) {
    return new RectF(
      (float) view.getLeft(),
      (float) view.getTop(),
      (float) view.getRight(),
      (float) view.getBottom()
    );
  }

  /**
   * Distance between the first two pointers, or 0 with fewer than two; pointers at (0, 0) and (30,
   * 40) give 50.
   */
  public static float pointerSpan(MotionEvent event) {
    if (event.getPointerCount() < 2) {
      return 0f;
    } else {
      float dx = event.getX(1) - event.getX(0);
      float dy = event.getY(1) - event.getY(0);
      return (float) Math.hypot(dx, dy);
    }
  }

  public static void recycleIfPresent(Bitmap bitmap) {
    if (bitmap != null) {
      if (!bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
  }

  /**
   * Shrinks a bitmap so its longer side equals maxSide, keeping the aspect ratio; a maxSide of
   * zero or less, or a bitmap already small enough, returns the input unchanged, and a recycled
   * input gives null. When a new bitmap is made the input is recycled, so callers must not use it
   * afterwards. For 2000 x 1000 with maxSide 500 the scale is 500 / 2000 = 0.25, and
   * ListUtil.scaleSide turns each side into its target size.
   */
  public static Bitmap scaleToMax(int maxSide, Bitmap decoded) {
    if (decoded.isRecycled()) {
      return null;
    } else {
      int side = Math.max(
        decoded.getWidth(),
        decoded.getHeight()
      );
      if (
        maxSide > 0 &&
        side > maxSide
      ) {
        float scale = (float) maxSide / side;
        Bitmap scaled = Bitmap.createScaledBitmap(
          decoded,
          ListUtil.scaleSide(
            decoded.getWidth(),
            scale,
            1
          ),
          ListUtil.scaleSide(
            decoded.getHeight(),
            scale,
            1
          ),
          true
        );
        // createScaledBitmap may hand back the source itself when no resize happens; recycling it
        // then would destroy the returned bitmap.
        if (scaled != decoded) {
          decoded.recycle();
        }
        return scaled;
      } else {
        return decoded;
      }
    }
  }

  /**
   * Decodes an image file to a bitmap whose longer side is at most 480 pixels, or null when the
   * path is null, the header gives no positive size, the sample size is below 1, decoding fails or
   * memory runs out. The first pass reads only dimensions; the second decodes with the sample size
   * from CameraMediaUtils.computeSampleSize, and any remaining excess is removed by an exact
   * scale.
   */
  public static Bitmap decodeThumbnail(String path) {
    if (path != null) {
      // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixel memory is
      // allocated.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, bounds);
      if (
        bounds.outWidth > 0 &&
        bounds.outHeight > 0
      ) {
        int sampleSize = CameraMediaUtils.computeSampleSize(
          bounds.outWidth,
          bounds.outHeight,
          480
        );
        if (sampleSize >= 1) {
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = sampleSize;
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;
          Bitmap decoded = null;
          try {
            decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null) {
              return decoded;
            } else {
              // Sampling reduces by whole factors, so the result can still exceed 480: a 960 x 720
              // result gives a scale of 0.5 and a 480 x 360 bitmap, and Math.max keeps each side
              // at least 1 pixel for very thin images.
              int maxSide = Math.max(
                decoded.getWidth(),
                decoded.getHeight()
              );
              if (maxSide <= 480) {
                return decoded;
              } else {
                float scale = 480f / maxSide;
                Bitmap scaled = Bitmap.createScaledBitmap(
                  decoded,
                  Math.max(
                    1,
                    Math.round(
                      decoded.getWidth() * scale
                    )
                  ),
                  Math.max(
                    1,
                    Math.round(
                      decoded.getHeight() * scale
                    )
                  ),
                  true
                );
                if (scaled != decoded) {
                  decoded.recycle();
                }
                return scaled;
              }
            }
          } catch (OutOfMemoryError error) {
            // On failure any bitmap already decoded is recycled and the caller just sees null.
            recycleIfPresent(decoded);
            return null;
          } catch (RuntimeException error) {
            recycleIfPresent(decoded);
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * Panel width is min(340dp, view width - 92dp), centred, with its top at 82dp. Height is one
   * 66dp row for each entry plus the three fixed kind rows plus 28dp, capped at max(280dp, view
   * height - 170dp). With two entries the content is 5 x 66 + 28 = 358dp; on a 600dp view the cap
   * is 430dp, so the panel is 358dp and needs no scrolling.
   */
  public final RectF filterPanelBounds() {
    float width = Math.min(
      this.dpToPx(340.0f),
      (float) this.getWidth() - this.dpToPx(92.0f)
    );
    float left = ((float) this.getWidth() - width) / 2f;
    float top = this.dpToPx(82.0f);
    float height = Math.min(
      this.dpToPx(66.0f) * (float) (filterEntries.size() + 3) + this.dpToPx(
        28.0f
      ),
      Math.max(
        this.dpToPx(280.0f),
        (float) this.getHeight() - this.dpToPx(170.0f)
      )
    );
    return new RectF(left, top, left + width, top + height);
  }

  /**
   * Same content height as filterPanelBounds minus the real panel height, never negative. With ten
   * entries the content is 13 x 66 + 28 = 886dp; a 430dp panel allows 456dp of scrolling.
   */
  public final float maxScrollOffset() {
    float content = this.dpToPx(28.0f) + this.dpToPx(
      66.0f
    ) * (float) (filterEntries.size() + 3);
    return Math.max(
      0f,
      content - this.filterPanelBounds().height()
    );
  }

  /**
   * Rectangle of a panel row (0 to 2 are the fixed kind rows, 3 onward the camera entries), 66dp
   * tall, starting 14dp below the panel top and shifted up by scrollOffset. The result may lie
   * past the panel; layoutSlot clips it and onDraw clips the canvas.
   */
  public final RectF rowBounds(int row) {
    RectF panel = this.filterPanelBounds();
    float top = panel.top + this.dpToPx(14.0f) + (float) row * this.dpToPx(
      66.0f
    ) - scrollOffset;
    return new RectF(
      panel.left,
      top,
      panel.right,
      top + this.dpToPx(66.0f)
    );
  }

  /**
   * Items the grid shows: the library's visible list, narrowed to items whose appName equals
   * selectedFilter when one is set. A filtered call builds a new list each time, so indexes from
   * one call stay valid only while the library and filter are unchanged.
   */
  public final List visibleItems() {
    List items = library.getVisibleItems();
    String whatFilter = selectedFilter;
    if (whatFilter == null) {
      return items;
    } else {
      ArrayList filtered = new ArrayList();
      Iterator iterator = items.iterator();

      while (iterator.hasNext()) {
        SessionMetadata item = (SessionMetadata) iterator.next();
        if (whatFilter.equals(item.appName)) {
          filtered.add(item);
        }
      }

      return filtered;
    }
  }

  /**
   * Ends a grid gesture: clears the highlight, pinch, multi-touch and direction state, empties the
   * drag selector and cancels a pending snapRunnable. The velocity tracker and long-press task are
   * left to the callers.
   */
  public final void resetTouchState() {
    if (highlightedKey != null) {
      highlightedKey = null;
      invalidate();
    }
    pinching = false;
    multiTouch = false;
    horizontalDrag = false;
    gestureMode = 1;
    selectionDragger.reset();
    removeCallbacks(snapRunnable);
    pinchStartSpan = 0f;
  }

  /**
   * Removes the pending marker for key only if it still carries requestGeneration. If a call
   * passes generation 2 while the marker holds 3, the marker stays, so the newer request is not
   * queued a second time.
   */
  public final void clearPendingLoad(int requestGeneration, String key) {
    HashMap pending = thumbnailCache;
    Integer loaded = (Integer) pending.get(key);
    if (loaded != null && loaded.intValue() == requestGeneration) {
      pending.remove(key);
    }
  }

  /**
   * Converts a touch point to an index into visibleItems, or -1 outside the grid, before a stride
   * exists, or past the last item; the column is clamped so the last sliver maps to the last
   * column. With stride 120, 3 columns, grid top 200, scroll 500 and a touch at (250, 260): column
   * 2, row (260 - 200 + 500) / 120 = 4, index 4 x 3 + 2 = 14.
   */
  public final int indexAt(float x, float y) {
    if (!gridBounds.contains(x, y)) {
      return -1;
    } else if (cellSize <= 0f) {
      return -1;
    } else {
      int column = Math.min(columnCount - 1, Math.max(0, (int) (x / cellSize)));
      int offsetY = (int) (
        (y - gridBounds.top + scrollState.offset) / cellSize
      );
      int row = Math.max(0, offsetY);
      int index = row * columnCount + column;
      return index < this.visibleItems()
        .size()
        ? index
        : -1;
    }
  }

  /**
   * Places a filter row button over its row, clipped to the panel; RectF.intersect leaves the
   * rectangle unchanged when there is no overlap, so it is reset to empty explicitly. The view is
   * visible (0) only while the panel is open and the row overlaps it, enabled only when also
   * neither busy nor confirming; indexes past the kind rows plus entries get an empty rectangle.
   */
  public final void layoutSlot(View view, int index) {
    boolean real = filterOpen;
    int filterCount = filterEntries.size();
    int divider = 3;
    boolean visibleSlot = index < divider + filterCount;
    RectF rect = visibleSlot
      ? this.rowBounds(index)
      : new RectF();
    RectF panel = this.filterPanelBounds();
    RectF visibleIntersect = new RectF(rect);
    boolean visible = visibleSlot
      && visibleIntersect.intersect(panel);
    if (!visible) {
      visibleIntersect = new RectF();
    }
    this.setActionBounds(view, visibleIntersect);
    int visibility = real && visible
      ? 0
      : 4;
    view.setVisibility(visibility);
    divider = real && visible && !busy && !confirmingDelete
      ? 1
      : 0;
    view.setEnabled(divider != 0);
  }

  /**
   * Badge rectangle 30 x 26dp placed 6dp below the cell top and 6dp from its left, or 40dp when
   * shifted so it sits beside the depth badge drawn from 5 to 35dp. The min keeps it at least 6dp
   * inside the right edge on small cells.
   */
  public final RectF badgeBounds(RectF cell, boolean shifted) {
    float width = this.dpToPx(30.0f);
    float height = this.dpToPx(26.0f);
    float margin = this.dpToPx(6.0f);
    float left = Math.min(
      cell.left + this.dpToPx(shifted ? 40.0f : 6.0f),
      cell.right - width - margin
    );
    float top = cell.top + margin;
    return new RectF(left, top, left + width, top + height);
  }

  /**
   * Rebuilds the camera filter entries from the full item list: items are counted per appName in
   * first-seen order, each key gets a label, an icon path and an order value from the built-in
   * model tables, and the list is sorted with ReverseOrderComparator(2). Views are added for new
   * entries but never removed; a selected key that vanished is cleared with the kind filter reset
   * to 1, and the panel scroll is re-clamped.
   */
  public final void rebuildFilters() {
    filterEntries.clear();
    MediaPickerState state = library;
    List items = state.getItems();
    LinkedHashMap counts = new LinkedHashMap();
    Iterator itemIterator = items.iterator();

    while (itemIterator.hasNext()) {
      SessionMetadata item = (SessionMetadata) itemIterator.next();
      String key = item.appName;
      // A null appName is counted under a null key, which LinkedHashMap allows; it then gets the
      // default label below.
      int current = counts.containsKey(key)
        ? 1 + (Integer) counts.get(key)
        : 1;
      counts.put(key, current);
    }

    ArrayList built = new ArrayList();
    Iterator entryIterator = counts.entrySet()
      .iterator();

    while (entryIterator.hasNext()) {
      Map.Entry pair = (Map.Entry) entryIterator.next();
      Integer count = (Integer) pair.getValue();

      if (count > 0) {
        String cam = (String) pair.getKey();
        CameraModel[] videoModels = CameraMediaUtils.videoModels;
        CameraModel[] cameraModels = CameraMediaUtils.cameraModels;
        CameraModel camModel = null;
        // Looks the key up in the 38 camera models first and then in the 13 video models, stopping
        // at the first match.
        if (cam != null) {
          for (int i = 0; i < 38 && camModel == null; i++) {
            if (cam.equals(cameraModels[i].id)) {
              camModel = cameraModels[i];
            }
          }
          for (int i = 0; i < 13 && camModel == null; i++) {
            if (cam.equals(videoModels[i].id)) {
              camModel = videoModels[i];
            }
          }
        }
        String name;
        if (camModel == null) {
          // Unknown keys become a label by stripping the two prefixes, turning underscores into
          // spaces and upper-casing with the root locale, so "abc_def" becomes "ABC DEF"; a null
          // or blank key gets a fixed default label.
          if (cam != null && !cam.trim().isEmpty()) {
            name = cam.replace("mm_camera_", "")
              .replace("mm_video_", "")
              .replace('_', ' ')
              .toUpperCase(Locale.ROOT);
          } else {
            name = "MM Cam";
          }
        } else {
          name = camModel.name;
        }
        // Only keys matched to a built-in model get an icon path; others fall back to the drawn
        // camera icon in drawFilterThumb.
        String iconPath = camModel == null
          ? null
          : CameraMediaUtils.getCameraIconPath(cam);
        // position among the built-in camera and video models; unknown keys go last
        int order = 0;
        boolean found = false;
        // A key matching cameraModels[5] gets order 5 and one matching videoModels[2] gets 38 + 2
        // = 40, because the video search only starts after all 38 camera entries were counted.
        for (int i = 0; cam != null && i < 38 && !found; i++) {
          if (cam.equals(cameraModels[i].id)) {
            found = true;
          } else {
            order++;
          }
        }
        for (int i = 0; cam != null && i < 13 && !found; i++) {
          if (cam.equals(videoModels[i].id)) {
            found = true;
          } else {
            order++;
          }
        }
        if (!found) {
          order = Integer.MAX_VALUE;
        }
        built.add(
          new FilterEntry(
            cam,
            name,
            iconPath,
            (Integer) pair.getValue(),
            order
          )
        );
      }
    }

    // Entries reach filterEntries only after sorting, so each entry's index matches its row (index
    // + 3) and its view in filterViews.
    Collections.sort(
      built,
      new ReverseOrderComparator(2)
    );
    filterEntries.addAll(built);

    // Creates row views only for indexes that have none yet; each SelectionRunnable gets the row
    // index with 1 as its last argument, where item slots pass 0, so a view serves whatever entry
    // later occupies its index.
    for (
      int entrySize = filterEntries.size(), idx = filterViews.size();
      idx < entrySize;
      ++idx
    ) {
      filterViews.add(
        this.addActionButton(
          "library.filter.camera." + idx,
          this.text(2131690202),
          new SelectionRunnable(this, idx, 1)
        )
      );
    }

    // currentFilterEntry is null when no rebuilt entry has the selected key; the view then falls
    // back to kind 1, clears the selection and recomputes the status.
    String selected = selectedFilter;
    if (selected != null) {
      if (this.currentFilterEntry() == null) {
        selectedFilter = null;
        state.kindFilter = 1;
        state.clearSelection();
        state.refreshStatus();
      }
    }
    // The content may have shrunk, so the panel scroll is clamped to the new maximum.
    float previousScroll = scrollOffset;
    scrollOffset = Math.max(
      0f,
      Math.min(this.maxScrollOffset(), previousScroll)
    );
  }

  /**
   * Recomputes every button's description, visibility, enabled and selected state from the
   * selection, busy, confirmingDelete and library status, then lays out the item slots and
   * requests layout. Visibility values are the View constants 0 (VISIBLE) and 4 (INVISIBLE). Call
   * it after changing any of those inputs; refreshAll adds a redraw.
   */
  public final void refreshUi() {
    MediaPickerState state = library;
    boolean selection = state.hasSelection();
    boolean items = !this.visibleItems()
      .isEmpty();
    int status = state.status;
    // Selecting is allowed only with visible items and a status other than 1 or 4, the two
    // statuses for which onDraw shows a message instead of the grid.
    boolean ready = items && status != 1 && status != 4;
    int closeLabel = selection
      ? 2131690181
      : 2131690182;
    String selectDescription = this.text(closeLabel);
    closeButton.setContentDescription(selectDescription);
    closeButton.setVisibility(
      selection ? 4 : 0
    );
    closeButton.setEnabled(
      !busy && !confirmingDelete
    );
    AbstractCollection selectedIds = state.selectedIds;
    String filterDescription;
    int filterIndex;
    // In selection mode the select button's description switches to a second string only when
    // every visible item's displayName is selected; an empty list or any unselected item keeps the
    // first.
    if (selection) {
      List visibleItems = this.visibleItems();
      filterIndex = 2131690216;
      if (!visibleItems.isEmpty()) {
        filterIndex = 2131690193;
        Iterator item = visibleItems.iterator();
        while (item.hasNext()) {
          SessionMetadata metadata = (SessionMetadata) item.next();
          if (!selectedIds.contains(metadata.displayName)) {
            filterIndex = 2131690216;
            break;
          }
        }
      }
      filterDescription = this.text(filterIndex);
    } else {
      filterDescription = this.text(2131690215);
    }
    selectButton.setContentDescription(filterDescription);
    selectButton.setEnabled(
      ready && !busy && !confirmingDelete
    );
    filterIndex = selection ? 4 : 0;
    settingsButton.setVisibility(filterIndex);
    settingsButton.setEnabled(
      !selection && !busy && !confirmingDelete
    );
    filterIndex = selection ? 4 : 0;
    imageStudioButton.setVisibility(filterIndex);
    imageStudioButton.setEnabled(
      !selection && !busy && !confirmingDelete
    );
    filterIndex = selection ? 4 : 0;
    filterMenuButton.setVisibility(filterIndex);
    filterMenuButton.setEnabled(
      !selection && !busy && !confirmingDelete
    );
    // All panel rows are hidden here; requestLayout then leads to onLayout, where layoutSlot sets
    // each row's final visibility from the open panel.
    darkroomButton.setVisibility(View.INVISIBLE);
    photosButton.setVisibility(View.INVISIBLE);
    videosButton.setVisibility(View.INVISIBLE);
    allFilterButton.setVisibility(View.INVISIBLE);
    favoritesButton.setVisibility(View.INVISIBLE);
    negativesButton.setVisibility(View.INVISIBLE);
    filterIndex = 0;
    int filterCount = filterViews.size();
    while (filterIndex < filterCount) {
      ((View) filterViews.get(filterIndex))
        .setVisibility(View.INVISIBLE);
      ++filterIndex;
    }
    allFilterButton.setContentDescription(
      this.filterLabel(1) +
      ", " +
      state.getItems()
        .size()
    );
    // Kind rows show as selected only while no camera entry is selected and library.kindFilter
    // equals their kind 1, 2 or 5.
    boolean allFilterSelected = selectedFilter == null &&
      state.kindFilter == 1;
    allFilterButton.setSelected(allFilterSelected);
    favoritesButton.setContentDescription(
      this.filterLabel(2) +
      ", " +
      this.countFavorites()
    );
    allFilterSelected = selectedFilter == null &&
      state.kindFilter == 2;
    favoritesButton.setSelected(allFilterSelected);
    negativesButton.setContentDescription(
      this.filterLabel(5) +
      ", " +
      this.countNegatives()
    );
    allFilterSelected = selectedFilter == null &&
      state.kindFilter == 5;
    negativesButton.setSelected(allFilterSelected);
    // The menu button's description is the selected camera's label, or the kind label when none is
    // selected.
    FilterEntry existingEntry = this.currentFilterEntry();
    String filterEntryDescription = existingEntry == null
      ? this.filterLabel(state.kindFilter)
      : existingEntry.label;
    filterMenuButton.setContentDescription(
      filterEntryDescription
    );
    // Row views without a current entry get an empty description and no selection; the rest are
    // tagged with their entry key and described as label plus count.
    for (int index = 0; index < filterViews.size(); ++index) {
      View existingView = (View) filterViews.get(index);
      if (index >= filterEntries.size()) {
        existingView.setContentDescription("");
        existingView.setSelected(false);
      } else {
        FilterEntry entry = (FilterEntry) filterEntries.get(index);
        existingView.setTag(
          "library.filter.camera." + entry.key
        );
        existingView.setContentDescription(
          entry.label +
          ", " +
          entry.count
        );
        existingView.setSelected(
          entry.key.equals(selectedFilter)
        );
      }
    }

    // favoriteButton is kept hidden and disabled in every state.
    favoriteButton.setVisibility(View.INVISIBLE);
    filterIndex = selection ? 0 : 4;
    saveButton.setVisibility(filterIndex);
    filterIndex = selection ? 0 : 4;
    deleteButton.setVisibility(filterIndex);
    favoriteButton.setEnabled(false);
    // Save and delete need at least one selected id and neither overlay active.
    boolean selectionCheck = selection &&
      selectedIds.size() > 0 &&
      !busy &&
      !confirmingDelete;
    saveButton.setEnabled(selectionCheck);
    selectionCheck = selection &&
      selectedIds.size() > 0 &&
      !busy &&
      !confirmingDelete;
    deleteButton.setEnabled(selectionCheck);
    filterIndex = confirmingDelete ? 0 : 4;
    cancelButton.setVisibility(filterIndex);
    // The extra delete option appears only while confirming and only if a selected item has
    // hasDepth set; onDraw checks the same condition to size the dialog.
    boolean hasNegative = false;
    if (confirmingDelete) {
      Iterator selectedItems = state.getSelectedItems().iterator();
      while (selectedItems.hasNext()) {
        if (((SessionMetadata) selectedItems.next()).hasDepth) {
          hasNegative = true;
          break;
        }
      }
    }

    filterIndex = hasNegative ? 0 : 4;
    deleteNegativeButton.setVisibility(filterIndex);
    filterIndex = confirmingDelete ? 0 : 4;
    deleteConfirmButton.setVisibility(filterIndex);
    cancelButton.setEnabled(
      confirmingDelete && !busy
    );
    deleteNegativeButton.setEnabled(
      hasNegative && !busy
    );
    deleteConfirmButton.setEnabled(
      confirmingDelete && !busy
    );
    // layoutItems runs here because slot contents depend on busy, confirmingDelete and filterOpen.
    this.layoutItems();
    this.requestLayout();
    // The view's own description reports the selected count in selection mode and the visible item
    // count otherwise.
    this.setContentDescription(
      selection
        ? this.text(2131690174, Integer.valueOf(selectedIds.size()))
        : this.text(2131690175, Integer.valueOf(this.visibleItems().size()))
    );
  }

  public final void refreshAll() {
    this.refreshUi();
    this.requestLayout();
    invalidate();
  }

  /**
   * Queues background loads for items in the scroller's window that have no cached bitmap. The
   * target size is 1.25 times the stride, clamped to 96..480: a 120-pixel stride asks for 150, 60
   * for 96, 400 for 480. Each queued item first gets a marker with the current generation, so
   * repeated calls during scrolling do not queue it again; a rejected submission removes the
   * marker so a later call retries. Nothing is queued without an executor, a stride or visible
   * items.
   */
  public final void requestThumbnails() {
    this.layoutItems();
    if (executor != null && !(cellSize <= 0f) && !this.visibleItems().isEmpty()) {
      List items = this.visibleItems();
      // Uses the same getStartIndex(1) and getEndIndex(1) window that onDraw paints.
      int start = scrollState.getStartIndex(1);
      int end = scrollState.getEndIndex(1);
      int requestGeneration = generation;
      float size = cellSize;
      int targetSize = 480;
      if (Float.isFinite(size) && !(size <= 0f)) {
        targetSize = Math.max(96, Math.min(480, (int) Math.ceil(size * 1.25f)));
      }
      HashSet keys = new HashSet();
      for (int i = start; i < end; i++) {
        keys.add(((SessionMetadata) items.get(i)).displayName);
      }
      // The key set is published before the loop below submits any task.
      visibleKeys = Collections.unmodifiableSet(keys);
      for (; start < end; start++) {
        SessionMetadata item = (SessionMetadata) items.get(start);
        if (bitmapCache.get(item.displayName) == null) {
          String key = item.displayName;
          HashMap pending = thumbnailCache;
          Integer loaded = (Integer) pending.get(key);
          // A marker from an older generation counts as absent, so after a column change every
          // item is requested again even if an old load is still running.
          if (loaded == null || loaded.intValue() != requestGeneration) {
            pending.put(key, requestGeneration);
            try {
              executor.execute(new DispatchTask(this, requestGeneration, item, targetSize));
            } catch (RejectedExecutionException e) {
              this.clearPendingLoad(requestGeneration, item.displayName);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the shared fillPaint to FILL with butt caps and miter joins after stroke drawing;
   * colour and stroke width are left as they are, so each drawing step sets its own colour.
   */
  public final void resetPaint() {
    Paint paint = fillPaint;
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStrokeJoin(Paint.Join.MITER);
  }

  /**
   * Scrolls so the row holding key is centred in the grid, then relays out, requests thumbnails
   * and redraws. Returns false for a null key, before the first layout, or when no visible item
   * has that displayName. Index 10 with 3 columns is row 3; with stride 120 and a 600-pixel grid
   * the offset is 3 x 120 + 60 - 300 = 120.
   */
  public final boolean scrollToKey(String key) {
    if (key == null) {
      return false;
    } else if (!(cellSize <= 0f)) {
      if (!gridBounds.isEmpty()) {
        List items = this.visibleItems();
        int i = 0;

        while (i < items.size()) {
          if (!key.equals(((SessionMetadata) items.get(i)).displayName)) {
            ++i;
          } else {
            float offsetY = (float) (i / columnCount) *
              cellSize +
              cellSize / 2f -
              gridBounds.height() / 2f;
            scrollState.setScroll(offsetY);
            this.layoutItems();
            this.requestThumbnails();
            invalidate();
            return true;
          }
        }
      }

      return false;
    } else {
      return false;
    }
  }

  /**
   * Jumps to offset 0 when the library is descending, otherwise to the maximum scroll. If the grid
   * has no size yet the jump waits for onLayout through needsScrollRestore.
   */
  public final void restoreScroll() {
    needsScrollRestore = true;
    if (!gridBounds.isEmpty()) {
      if (cellSize > 0f) {
        scrollState.setScroll(
          library.descending ? 0f : scrollState.getMaxScroll()
        );
        needsScrollRestore = false;
      }
    }

  }

  /**
   * Switches to a kind filter (0 is treated as 1), dropping any camera filter and the selection
   * and closing the panel. updateGridMetrics runs before restoreScroll so the maximum scroll
   * reflects the new item count.
   */
  public final void selectKindFilter(int kind) {
    filterOpen = false;
    selectedFilter = null;
    scrollOffset = 0f;
    MediaPickerState state = library;
    state.kindFilter = kind == 0 ? 1 : kind;
    state.clearSelection();
    state.refreshStatus();
    scrollState.offset = 0f;
    this.updateGridMetrics();
    this.restoreScroll();
    this.refreshAll();
    this.requestThumbnails();
  }

  /**
   * Finds the entry whose key equals selectedFilter, or null when none is selected or no entry
   * matches.
   */
  public final FilterEntry currentFilterEntry() {
    String key = selectedFilter;
    if (key != null) {
      Iterator entries = filterEntries.iterator();

      while (entries.hasNext()) {
        FilterEntry entry = (FilterEntry) entries.next();
        if (key.equals(entry.key)) {
          return entry;
        }
      }
    }

    return null;
  }

  /**
   * Sets or clears the busy overlay with a plain message; statusValue -1 makes onDraw show only
   * centred text, no progress bar.
   */
  public final void showBusy(String message, boolean isBusy) {
    busy = isBusy;
    statusText = message;
    statusValue = -1;
    statusMax = 0;
    this.refreshUi();
    invalidate();
  }

  /**
   * Changes the sort direction and returns true, or returns false without work when it is already
   * set. After sorting, the selection is pruned and restoreScroll jumps to the end that matches
   * the new direction.
   */
  public final boolean setDescending(boolean descending) {
    if (library.descending == descending) {
      return false;
    } else {
      library.descending = descending;
      library.sortItems();
      library.pruneSelection();
      library.refreshStatus();
      this.updateGridMetrics();
      this.restoreScroll();
      this.refreshUi();
      this.requestThumbnails();
      invalidate();
      return true;
    }
  }

  /**
   * Shows the busy overlay with a progress bar; total is raised to at least 1 and current clamped
   * to 0..total, so current 7 with total 0 shows 1 / 1 and current -3 with total 10 shows 0 / 10.
   */
  public final void showProgress(int current, int total, String message) {
    busy = true;
    statusText = message;
    statusMax = Math.max(1, total);
    statusValue = Math.max(
      0,
      Math.min(current, statusMax)
    );
    this.refreshUi();
    invalidate();
  }

  /**
   * Formats a string resource with the given arguments through the context.
   */
  public final String text(int variadicValue, Object... stringFormat) {
    return this.getContext().getString(variadicValue, stringFormat);
  }

  /**
   * Hides and clears all item slots, then, unless an overlay is up or the grid has no size, gives
   * each item in the scroller's window whose tile overlaps the grid vertically the next free slot.
   * Each slot gets the tile rectangle, a tag with the item's displayName and a description from
   * its appName, media type and flags. The child's layout is called directly so its bounds are
   * current without waiting for a layout pass.
   */
  public final void layoutItems() {
    int index = 0;
    int slots = itemViews.length;

    while (true) {
      View item;
      while (index < slots) {
        itemKeys[index] = null;
        item = itemViews[index];
        item.setVisibility(View.INVISIBLE);
        ++index;
      }

      if (
        cellSize <= 0f ||
        busy ||
        confirmingDelete ||
        filterOpen ||
        gridBounds.isEmpty()
      ) {
        return;
      }

      List chunk = this.visibleItems();
      int begin = scrollState.getStartIndex(0);
      // The window is capped at 48 entries, the number of slots; tiles outside the grid use no
      // slot.
      int end = Math.min(
        scrollState.getEndIndex(0),
        begin + itemViews.length
      );
      float tileGap = this.dpToPx(1.0f);
      // Tiles are 1dp smaller than the stride, leaving the gap visible between tiles.
      float tileSize = cellSize - tileGap;
      index = 0;

      while (begin < end && index < itemViews.length) {
        int cellRow = begin / columnCount;
        int cellColumn = begin % columnCount;
        // Tile top is its row times the stride below the grid top, moved up by the scroll offset.
        float itemVertical = (float) cellRow *
          cellSize +
          gridBounds.top -
          scrollState.offset;
        float cellLeft = (float) cellColumn * cellSize;
        RectF cell = new RectF(
          cellLeft,
          itemVertical,
          cellLeft + tileSize,
          itemVertical + tileSize
        );
        // A tile counts when its bottom is below the grid top and its top is above the grid
        // bottom.
        if (
          (cell.bottom <= gridBounds.top
            ? 0
            : (cell.top >= gridBounds.bottom ? 0 : 1)) != 0
        ) {
          SessionMetadata previous = (SessionMetadata) chunk.get(begin);
          item = itemViews[index];
          itemKeys[index] = previous.displayName;
          item.setTag(
            "library.item." + previous.displayName
          );
          StringBuilder detail = new StringBuilder().append(
            previous.appName
          )
            .append(", ");
          // "video" and "livePhoto" each get their own type string; every other media type uses a
          // third.
          String mediaType = previous.mediaType;
          int summary = "video".equals(mediaType)
            ? 2131690223
            : (
              "livePhoto"
                .equals(
                  mediaType
                ) ? 2131690203 : 2131690207
            );
          detail.append(this.text(summary))
            .append(
              previous.hasDepth ? ", " + this.text(2131690206) : ""
            )
            .append(
              previous.hasAudio ? ", " + this.text(2131690199) : ""
            )
            .append(
              library.selectedIds.contains(previous.displayName)
                ? ", " + this.text(2131690217)
                : ""
            );
          item.setContentDescription(detail.toString());
          item.setEnabled(true);
          item.setVisibility(View.VISIBLE);
          this.setActionBounds(item, cell);
          item.layout(
            Math.round(cell.left),
            Math.round(cell.top),
            Math.round(cell.right),
            Math.round(cell.bottom)
          );
          ++index;
        }

        ++begin;
      }
      return;
    }
  }

  /**
   * Returns the displayName of the item in the middle column of the row nearest the grid's
   * vertical centre, clamped to the last item, or null without items or layout. With a 600-pixel
   * grid, scroll 240 and stride 120, (300 + 240) / 120 - 0.5 = 4 gives row 4; with 3 columns that
   * is index 1 + 12 = 13. The pinch handler uses it to re-centre after a column change.
   */
  public final String topVisibleKey() {
    List items = this.visibleItems();
    if (!items.isEmpty() && !(cellSize <= 0f)) {
      if (!gridBounds.isEmpty()) {
        float scroll = scrollState.offset;
        int firstVisibleRow = Math.max(
          0,
          Math.round(
            (gridBounds.height() / 2f + scroll) /
            cellSize -
            0.5f
          )
        );
        int lastIndex = items.size() - 1;
        int safeIndex = Math.min(
          lastIndex,
          columnCount / 2 +
          firstVisibleRow *
          columnCount
        );
        return ((SessionMetadata) items.get(safeIndex)).displayName;
      }
    }

    return null;
  }

  /**
   * Advances both flings each frame. The panel position is clamped to its range; the grid position
   * goes through setScroll, and thumbnails are requested only when that reports a change.
   * postInvalidateOnAnimation keeps frames coming while either fling runs.
   */
  @Override
  public final void computeScroll() {
    OverScroller panelScroller = panelFlingScroller;
    if (panelScroller.computeScrollOffset()) {
      float nextOffset = (float) panelScroller.getCurrY();
      float maxScroll = this.maxScrollOffset();
      scrollOffset = Math.max(
        0f,
        Math.min(maxScroll, nextOffset)
      );
      this.requestLayout();
      invalidate();
      this.postInvalidateOnAnimation();
    }

    OverScroller mainScroller = flingScroller;
    if (mainScroller.computeScrollOffset()) {
      float nextScroll = (float) mainScroller.getCurrY();
      if (scrollState.setScroll(nextScroll)) {
        this.requestThumbnails();
        invalidate();
      }

      this.postInvalidateOnAnimation();
    }

  }

  /**
   * Applies drag selection changes: ids not in the library are skipped, any valid change turns on
   * selection mode, and a change counts only when the add or remove altered the set, so re-adding
   * a selected id does nothing. Haptic feedback and a full refresh follow only if something
   * changed.
   */
  public final void applySelectionChanges(ArrayList changes) {
    int size = changes.size();
    boolean changed = false;
    int i = 0;
    while (i < size) {
      SelectionChange change = (SelectionChange) changes.get(i);
      i++;
      String id = change.id;
      MediaPickerState state = library;
      boolean applied;
      if (id != null && state.containsItem(id)) {
        state.selectionMode = true;
        AbstractCollection selected = state.selectedIds;
        applied = change.selected ? selected.add(id) : selected.remove(id);
      } else {
        applied = false;
      }
      changed |= applied;
    }
    if (changed) {
      performHapticFeedback(4);
      this.refreshAll();
    }
  }

  /**
   * Configures fillPaint for round-capped, round-joined strokes of the given width and colour;
   * callers return to fill mode with resetPaint.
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
   * Derives the stride and pushes the grid's size into scrollState. Tile width is (view width -
   * gaps) / columns, at least 1, and the stride adds one gap back: at width 1080, with 1dp being 3
   * pixels and 3 columns, (1080 - 6) / 3 = 358 and the stride is 361. Needs gridBounds from
   * onLayout for the viewport height; the offset is clamped to the new maximum so a shorter list
   * does not stay scrolled past its end.
   */
  public final void updateGridMetrics() {
    float spacing = this.dpToPx(1.0f);
    float width = (float) this.getWidth();
    float cellWidth = Math.max(
      1.0f,
      (width - spacing * (float) (columnCount - 1)) / (float) columnCount
    );
    cellSize = cellWidth + spacing;
    PagedScroller scrollerState = scrollState;
    int count = this.visibleItems()
      .size();
    int span = columnCount;
    float itemSize = cellSize;
    float height = gridBounds.height();
    scrollerState.itemCount = Math.max(0, count);
    scrollerState.columns = Math.max(1, span);
    scrollerState.cellSize = Math.max(1.0f, itemSize);
    scrollerState.viewportHeight = Math.max(0f, height);
    float currentScroll = scrollerState.offset;
    scrollerState.offset = Math.max(
      0f,
      Math.min(scrollerState.getMaxScroll(), currentScroll)
    );
  }

  /**
   * Counts the items from library.getItems(), not the filtered grid list, whose hasAudio flag is
   * set.
   */
  public final int countFavorites() {
    int count = 0;
    Iterator items = library.getItems().iterator();
    while (items.hasNext()) {
      if (((SessionMetadata) items.next()).hasAudio) {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts the items from library.getItems(), not the filtered grid list, whose hasDepth flag is
   * set.
   */
  public final int countNegatives() {
    int count = 0;
    Iterator items = library.getItems().iterator();
    while (items.hasNext()) {
      if (((SessionMetadata) items.next()).hasDepth) {
        count++;
      }
    }
    return count;
  }

  /**
   * Paints the scene in layers: top buttons and filter menu pill, the grid or a message, then the
   * close button or selection footer, then the filter panel, the delete dialog and the busy
   * overlay, each later layer covering earlier ones. All sections share fillPaint, so each sets
   * the style and colour it needs and most stroke sections call resetPaint afterwards.
   */
  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.getWidth();
    MediaPickerState state = library;
    boolean selectionMode = state.hasSelection();
    this.drawButtonIcon(
      canvas,
      settingsButton
    );
    this.drawButtonIcon(
      canvas,
      imageStudioButton
    );
    View menu = filterMenuButton;
    Paint paint = fillPaint;
    int panelColor = ActionSceneView.PANEL_COLOR;
    if (menu.getVisibility() == 0) {
      RectF bounds = boundsOf(menu);
      float radius = bounds.height() / this.dpToPx(2.0f);
      this.drawRoundedPanel(
        radius,
        ActionSceneView.withPressedAlpha(menu, panelColor),
        canvas,
        bounds
      );
      FilterEntry currentEntry = this.currentFilterEntry();
      // A selected camera entry shows its larger icon; otherwise the smaller kind icon is drawn.
      float iconSize = this.dpToPx(currentEntry == null ? 21.0f : 37.8f);
      float iconOffset = iconSize / 2.0f + (this.dpToPx(20.0f) + bounds.left);
      if (currentEntry == null) {
        int kind = state.kindFilter;
        this.drawFilterIcon(
          iconOffset,
          bounds.centerY(),
          this.dpToPx(21.0f),
          kind,
          ActionSceneView.withPressedAlpha(menu, -1),
          canvas
        );
      } else {
        this.drawFilterThumb(
          canvas,
          currentEntry,
          iconOffset,
          bounds.centerY(),
          this.dpToPx(37.8f),
          ActionSceneView.withPressedAlpha(menu, -1)
        );
      }

      String key = currentEntry == null
        ? this.filterLabel(state.kindFilter)
        : currentEntry.label;
      // The label starts after the 20dp inset, the icon and a 13dp gap; onLayout sizes the pill
      // from the label width and icon as well.
      float textStart = this.dpToPx(20.0f) +
      bounds.left +
      iconSize +
      this.dpToPx(13.0f);
      float baseline = bounds.centerY() +
      this.dpToPx(7.0f);
      this.drawText(
        textStart,
        baseline,
        20.0f,
        ActionSceneView.withPressedAlpha(menu, -1),
        canvas,
        Paint.Align.LEFT,
        key,
        true
      );
      float chevronX = bounds.right -
      this.dpToPx(26.5f);
      float chevronY = bounds.centerY();
      float chevronSize = this.dpToPx(6.5f);
      boolean chevronDirection = filterOpen;
      this.setStrokePaint(
        ActionSceneView.withPressedAlpha(menu, -1),
        this.dpToPx(2.0f)
      );
      // With direction 1 (closed) lift is positive, so the ends sit at chevronY - lift and the tip
      // lower at chevronY + lift; when open the sign flips and the tip points up.
      float chevronDirectionValue = chevronDirection
        ? -1.0f
        : 1.0f;
      Path chevronPath = new Path();
      float lift = chevronDirectionValue * chevronSize * 0.45f;
      float edgeY = chevronY - lift;
      chevronPath.moveTo(
        chevronX -
        chevronSize,
        edgeY
      );
      chevronPath.lineTo(
        chevronX,
        chevronY +
        lift
      );
      chevronPath.lineTo(
        chevronX +
        chevronSize,
        edgeY
      );
      canvas.drawPath(
        chevronPath,
        paint
      );
      this.resetPaint();
    }

    this.drawButtonIcon(
      canvas,
      selectButton
    );
    // Status 1 shows one message with no detail, status 4 a message with the library's error text,
    // an empty filtered list one of two messages chosen by scope; only otherwise are tiles drawn.
    int status = state.status;
    AbstractCollection selectedIds = state.selectedIds;
    if (status == 1) {
      this.drawEmptyState(canvas, this.text(2131690205), "");
    } else if (status == 4) {
      this.drawEmptyState(
        canvas,
        this.text(2131690204),
        state.errorMessage
      );
    } else if (this.visibleItems()
      .isEmpty()) {
      int textKey = state.scope == 2
        ? 2131690196
        : 2131690195;
      this.drawEmptyState(canvas, this.text(textKey), this.text(2131690194));
    } else {
      List items = this.visibleItems();
      float spacing = this.dpToPx(1.0f);
      float tile = cellSize - spacing;
      PagedScroller scroller = scrollState;
      int slotIndex = scroller.getStartIndex(1);
      int end = scroller.getEndIndex(1);
      // Placeholder for items whose thumbnail is not cached yet; if it cannot be loaded either,
      // those tiles show only the dark base.
      Bitmap fallback = layoutHelper.load(
        "UIAssets/Gallery/assets_placeholder_picture.png"
      );
      canvas.save();
      // Clipping to the grid keeps partly scrolled rows from painting over the toolbar and footer.
      canvas.clipRect(gridBounds);

      for (
        ; slotIndex < end;
        ++slotIndex
      ) {
        int row = slotIndex / columnCount;
        int column = slotIndex % columnCount;
        float cellTop = (float) row * cellSize +
        gridBounds.top -
        scroller.offset;
        float cellLeft = (float) column * cellSize;
        RectF cell = new RectF(
          cellLeft,
          cellTop,
          cellLeft +
          tile,
          cellTop +
          tile
        );
        paint.setColor(Color.rgb(28, 28, 28));
        canvas.drawRect(cell, paint);
        SessionMetadata item = (SessionMetadata) items.get(slotIndex);
        Bitmap bitmap = (Bitmap) bitmapCache.get(item.displayName);
        if (bitmap == null) {
          bitmap = fallback;
        }

        if (bitmap != null) {
          // Centre-crop: the larger scale makes the bitmap cover the tile and the tile clip cuts
          // the overflow. A 480 x 360 bitmap in a 358-pixel tile gets max(0.746, 0.994) = 0.994,
          // drawn about 477 x 358 centred, so about 119 pixels are cut across both sides.
          float scale = Math.max(
            cell.width() /
            (float) bitmap.getWidth(),
            cell.height() /
            (float) bitmap.getHeight()
          );
          float drawWidth = (float) bitmap.getWidth() * scale;
          float drawHeight = (float) bitmap.getHeight() * scale;
          RectF destination = new RectF(
            cell.centerX() - drawWidth / 2.0f,
            cell.centerY() - drawHeight / 2.0f,
            cell.centerX() + drawWidth / 2.0f,
            cell.centerY() + drawHeight / 2.0f
          );
          canvas.save();
          canvas.clipRect(cell);
          canvas.drawBitmap(bitmap, null, destination, paint);
          canvas.restore();
        }

        boolean negative = item.hasDepth;
        // Items with hasDepth get a dark 30dp square badge at the top-left holding a white rounded
        // rectangle, a black inner rectangle and four small black corner squares.
        if (negative) {
          RectF badge = new RectF(
            cell.left + this.dpToPx(5.0f),
            cell.top + this.dpToPx(5.0f),
            cell.left + this.dpToPx(35.0f),
            cell.top + this.dpToPx(35.0f)
          );
          this.drawRoundedPanel(
            6.0f,
            Color.argb(209, 0, 0, 0),
            canvas,
            badge
          );
          RectF roundedRect = new RectF(
            badge.left + this.dpToPx(7.0f),
            badge.top + this.dpToPx(9.0f),
            badge.right - this.dpToPx(7.0f),
            badge.bottom - this.dpToPx(9.0f)
          );
          this.drawRoundedPanel(
            2.0f,
            -1,
            canvas,
            roundedRect
          );
          RectF borderBounds = new RectF(
            roundedRect.left + this.dpToPx(4.0f),
            roundedRect.top + this.dpToPx(2.0f),
            roundedRect.right - this.dpToPx(4.0f),
            roundedRect.bottom - this.dpToPx(2.0f)
          );
          this.drawRoundedPanel(
            1.0f,
            -16777216,
            canvas,
            borderBounds
          );
          paint.setColor(-16777216);
          float tickLength = this.dpToPx(2.0f);
          canvas.drawRect(
            roundedRect.left + this.dpToPx(1.0f),
            roundedRect.top + this.dpToPx(1.0f),
            roundedRect.left + this.dpToPx(1.0f) + tickLength,
            roundedRect.top + this.dpToPx(1.0f) + tickLength,
            paint
          );
          canvas.drawRect(
            roundedRect.right - this.dpToPx(1.0f) - tickLength,
            roundedRect.top + this.dpToPx(1.0f),
            roundedRect.right - this.dpToPx(1.0f),
            roundedRect.top + this.dpToPx(1.0f) + tickLength,
            paint
          );
          canvas.drawRect(
            roundedRect.left + this.dpToPx(1.0f),
            roundedRect.bottom - this.dpToPx(1.0f) - tickLength,
            roundedRect.left + this.dpToPx(1.0f) + tickLength,
            roundedRect.bottom - this.dpToPx(1.0f),
            paint
          );
          canvas.drawRect(
            roundedRect.right - this.dpToPx(1.0f) - tickLength,
            roundedRect.bottom - this.dpToPx(1.0f) - tickLength,
            roundedRect.right - this.dpToPx(1.0f),
            roundedRect.bottom - this.dpToPx(1.0f),
            paint
          );
        }

        String mediaType = item.mediaType;
        // "video" items get a play triangle and "livePhoto" items a ring with three dots, each on
        // a dark badge shifted right when the depth badge is present.
        if ("video".equals(mediaType)) {
          RectF badge = this.badgeBounds(
            cell,
            negative
          );
          this.drawRoundedPanel(
            13.0f,
            Color.argb(209, 0, 0, 0),
            canvas,
            badge
          );
          float left = badge.centerX() +
          this.dpToPx(0.8f);
          float top = badge.centerY();
          float halfHeight = this.dpToPx(5.5f);
          Path play = new Path();
          play.moveTo(
            left -
            this.dpToPx(3.8f),
            top -
            halfHeight
          );
          play.lineTo(
            left -
            this.dpToPx(3.8f),
            top +
            halfHeight
          );
          play.lineTo(
            left +
            this.dpToPx(5.3f),
            top
          );
          play.close();
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(-1);
          canvas.drawPath(play, paint);
        } else if (
          "livePhoto"
            .equals(
              mediaType
            )
        ) {
          RectF badge = this.badgeBounds(
            cell,
            negative
          );
          this.drawRoundedPanel(
            13.0f,
            Color.argb(209, 0, 0, 0),
            canvas,
            badge
          );
          float left = badge.centerX();
          float top = badge.centerY();
          this.setStrokePaint(-1, this.dpToPx(1.35f));
          canvas.drawCircle(
            left,
            top,
            this.dpToPx(5.4f),
            paint
          );
          canvas.drawCircle(
            left,
            top,
            this.dpToPx(2.1f),
            paint
          );
          this.resetPaint();
          paint.setColor(-1);
          canvas.drawCircle(
            left,
            top -
            this.dpToPx(7.2f),
            this.dpToPx(1.25f),
            paint
          );
          canvas.drawCircle(
            left +
            this.dpToPx(6.2f),
            top +
            this.dpToPx(3.7f),
            this.dpToPx(1.25f),
            paint
          );
          canvas.drawCircle(
            left -
            this.dpToPx(6.2f),
            top +
            this.dpToPx(3.7f),
            this.dpToPx(1.25f),
            paint
          );
        }

        // Items with hasAudio get a white heart at the bottom-right over a slightly larger dark
        // heart offset by 1dp as a shadow.
        if (item.hasAudio) {
          float heartX = cell.right - this.dpToPx(16.0f);
          float heartY = cell.bottom - this.dpToPx(16.0f);
          this.drawHeart(
            heartX +
            this.dpToPx(1.0f),
            heartY +
            this.dpToPx(1.0f),
            this.dpToPx(18.0f),
            Color.argb(190, 0, 0, 0),
            canvas
          );
          this.drawHeart(
            heartX,
            heartY,
            this.dpToPx(16.0f),
            -1,
            canvas
          );
        }

        String key = item.displayName;
        // Selected tiles get a translucent white wash, a 3dp white border inset 2dp, and a white
        // disc with a black tick at the top-right.
        if (selectedIds.contains(key)) {
          paint.setColor(Color.argb(72, 255, 255, 255));
          canvas.drawRect(cell, paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(this.dpToPx(3.0f));
          paint.setColor(-1);
          canvas.drawRect(
            cell.left + this.dpToPx(2.0f),
            cell.top + this.dpToPx(2.0f),
            cell.right - this.dpToPx(2.0f),
            cell.bottom - this.dpToPx(2.0f),
            paint
          );
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(-1);
          canvas.drawCircle(
            cell.right - this.dpToPx(18.0f),
            cell.top + this.dpToPx(18.0f),
            this.dpToPx(12.0f),
            paint
          );
          this.drawTick(
            cell.right -
            this.dpToPx(18.0f),
            cell.top +
            this.dpToPx(18.0f),
            this.dpToPx(12.0f),
            -16777216,
            canvas
          );
        }

        // The tile under a resting finger is darkened last so the tint covers the selection marks
        // too.
        if (key.equals(highlightedKey)) {
          paint.setColor(Color.argb(71, 0, 0, 0));
          canvas.drawRect(cell, paint);
        }
      }

      canvas.restore();
    }

    // Outside selection mode the close button is a light circle with the gallery asset icon, or a
    // drawn camera icon when the asset cannot be loaded; fillPaint's alpha is saved and restored
    // around the bitmap because the paint is shared.
    if (!selectionMode) {
      View close = closeButton;
      RectF closeBounds = boundsOf(
        close
      );
      int closeColor = ActionSceneView.withPressedAlpha(
        close,
        Color.rgb(224, 224, 224)
      );
      this.drawRoundedPanel(
        35.0f,
        closeColor,
        canvas,
        closeBounds
      );
      Bitmap galleryIcon = layoutHelper.load(
        "UIAssets/Gallery/btn_shot_gallery.png"
      );
      if (galleryIcon != null) {
        RectF iconBounds = new RectF(
          closeBounds.centerX() -
          this.dpToPx(17.0f),
          closeBounds.centerY() -
          this.dpToPx(17.0f),
          closeBounds.centerX() +
          this.dpToPx(17.0f),
          closeBounds.centerY() +
          this.dpToPx(17.0f)
        );
        int oldAlpha = paint.getAlpha();
        paint.setAlpha(
          Fingerprints.pressedAlpha(
            255,
            close.isPressed()
          )
        );
        canvas.drawBitmap(
          galleryIcon,
          null,
          iconBounds,
          paint
        );
        paint.setAlpha(oldAlpha);
      } else {
        int iconColor = ActionSceneView.withPressedAlpha(
          close,
          -16777216
        );
        this.drawCameraIcon(
          closeBounds.centerX(),
          closeBounds.centerY(),
          this.dpToPx(29.0f),
          iconColor,
          canvas
        );
      }
    }

    // Selection mode replaces the close button with a footer showing the selected count and draws
    // the save and delete icons as strokes, dimmed when their buttons are disabled.
    if (selectionMode) {
      String footerLabel = selectedIds.size() == 0
        ? this.text(2131690215)
        : this.text(2131690218, Integer.valueOf(selectedIds.size()));
      float footerWidth = this.dpToPx(150.0f);
      float centerX = (float) this.getWidth() / 2.0f;
      float top = (float) this.getHeight() -
      this.dpToPx(87.0f);
      float right = (float) this.getWidth() / 2.0f +
      footerWidth / 2.0f;
      float bottom = (float) this.getHeight() -
      this.dpToPx(39.0f);
      RectF footer = new RectF(
        centerX - footerWidth / 2.0f,
        top,
        right,
        bottom
      );
      this.drawRoundedPanel(
        24.0f,
        panelColor,
        canvas,
        footer
      );
      this.drawText(
        footer.centerX(),
        footer.centerY() + this.dpToPx(5.0f),
        16.0f,
        -1,
        canvas,
        Paint.Align.CENTER,
        footerLabel,
        true
      );
      View save = saveButton;
      RectF saveBounds = boundsOf(
        save
      );
      this.drawRoundedPanel(
        29.0f,
        ActionSceneView.withPressedAlpha(save, panelColor),
        canvas,
        saveBounds
      );
      float shareCenterX = saveBounds.centerX();
      float shareCenterY = saveBounds.centerY();
      float shareIconSize = this.dpToPx(24.0f);
      int shareColor = save.isEnabled()
        ? ActionSceneView.withPressedAlpha(save, -1)
        : Color.argb(75, 255, 255, 255);
      paint.setColor(shareColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(this.dpToPx(2.1f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      float shareHalfIcon = shareIconSize / 2.0f;
      float stemBottom = 0.25f * shareHalfIcon + shareCenterY;
      canvas.drawLine(
        shareCenterX,
        shareCenterY -
        0.75f * shareHalfIcon,
        shareCenterX,
        stemBottom,
        paint
      );
      float shareSideSpan = shareHalfIcon * 0.36f;
      float shareMidY = shareCenterY - 0.12f * shareHalfIcon;
      canvas.drawLine(
        shareCenterX,
        stemBottom,
        shareCenterX -
        shareSideSpan,
        shareMidY,
        paint
      );
      canvas.drawLine(
        shareCenterX,
        stemBottom,
        shareCenterX +
        shareSideSpan,
        shareMidY,
        paint
      );
      float shareTrayHalf = 0.72f * shareHalfIcon;
      RectF shareBox = new RectF(
        shareCenterX -
        shareTrayHalf,
        0.38f * shareHalfIcon +
        shareCenterY,
        shareTrayHalf +
        shareCenterX,
        shareHalfIcon * 0.78f +
        shareCenterY
      );
      canvas.drawRoundRect(
        shareBox,
        this.dpToPx(2.0f),
        this.dpToPx(2.0f),
        paint
      );
      // The share strokes set the paint by hand, so it is returned to fill mode here before the
      // delete icon.
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeCap(Paint.Cap.BUTT);
      paint.setStrokeJoin(Paint.Join.MITER);
      View delete = deleteButton;
      RectF deleteBounds = boundsOf(
        delete
      );
      this.drawRoundedPanel(
        29.0f,
        ActionSceneView.withPressedAlpha(delete, panelColor),
        canvas,
        deleteBounds
      );
      float deleteCenterX = deleteBounds.centerX();
      float deleteCenterY = deleteBounds.centerY();
      float deleteIconSize = this.dpToPx(24.0f);
      int deleteColor = delete.isEnabled()
        ? ActionSceneView.withPressedAlpha(delete, -1)
        : Color.argb(75, 255, 255, 255);
      this.setStrokePaint(
        deleteColor,
        this.dpToPx(2.0f)
      );
      float deleteHalfIcon = deleteIconSize / 2.0f;
      float deleteBodyHalf = 0.62f * deleteHalfIcon;
      float deleteCenterOffset = deleteHalfIcon * 0.28f;
      float deleteLipY = 0.82f * deleteHalfIcon;
      canvas.drawRoundRect(
        new RectF(
          deleteCenterX -
          deleteBodyHalf,
          deleteCenterY -
          deleteCenterOffset,
          deleteBodyHalf +
          deleteCenterX,
          deleteCenterY +
          deleteLipY
        ),
        this.dpToPx(2.0f),
        this.dpToPx(2.0f),
        paint
      );
      float deleteLidY = deleteCenterY - 0.55f * deleteHalfIcon;
      canvas.drawLine(
        deleteCenterX -
        deleteLipY,
        deleteLidY,
        deleteCenterX +
        deleteLipY,
        deleteLidY,
        paint
      );
      float deleteHandleY = deleteCenterY - 0.78f * deleteHalfIcon;
      canvas.drawLine(
        deleteCenterX -
        deleteCenterOffset,
        deleteHandleY,
        deleteCenterX +
        deleteCenterOffset,
        deleteHandleY,
        paint
      );
      float deleteLineLeft = deleteHalfIcon * 0.22f;
      float deleteSlotBottom = deleteHalfIcon * 0.52f + deleteCenterY;
      canvas.drawLine(
        deleteCenterX -
        deleteLineLeft,
        deleteCenterY,
        deleteCenterX -
        deleteLineLeft,
        deleteSlotBottom,
        paint
      );
      canvas.drawLine(
        deleteCenterX +
        deleteLineLeft,
        deleteCenterY,
        deleteCenterX +
        deleteLineLeft,
        deleteSlotBottom,
        paint
      );
      this.resetPaint();
    }

    // The open panel dims everything below the top 72dp, then draws the three kind rows (kinds 1,
    // 2 and 5 at rows 0 to 2) and one row per camera entry from row 3, all clipped to the panel so
    // scrolled rows are cut at its edges.
    if (filterOpen) {
      paint.setColor(Color.argb(74, 0, 0, 0));
      canvas.drawRect(
        0f,
        this.dpToPx(72.0f),
        (float) this.getWidth(),
        (float) this.getHeight(),
        paint
      );
      RectF panel = this.filterPanelBounds();
      this.drawRoundedPanel(
        28.0f,
        Color.rgb(29, 29, 29),
        canvas,
        panel
      );
      canvas.save();
      canvas.clipRect(panel);
      this.drawFilterRow(
        canvas,
        allFilterButton,
        1,
        0,
        state.getItems().size()
      );
      this.drawFilterRow(
        canvas,
        favoritesButton,
        2,
        1,
        this.countFavorites()
      );
      this.drawFilterRow(
        canvas,
        negativesButton,
        5,
        2,
        this.countNegatives()
      );

      for (
        int i = 0;
        i < filterEntries.size();
        ++i
      ) {
        View view = (View) filterViews.get(i);
        FilterEntry entry = (FilterEntry) filterEntries.get(
          i
        );
        RectF bounds = this.rowBounds(i + 3);
        // A camera row is highlighted when it is the selected filter or its view is pressed.
        if (entry.key.equals(selectedFilter) || view.isPressed()) {
          this.drawRoundedPanel(
            0f,
            ActionSceneView.withPressedAlpha(view, Color.rgb(46, 46, 46)),
            canvas,
            bounds
          );
        }

        this.drawFilterThumb(
          canvas,
          entry,
          bounds.left + this.dpToPx(46.0f),
          bounds.centerY(),
          this.dpToPx(48.0f),
          ActionSceneView.withPressedAlpha(view, -1)
        );
        this.drawText(
          bounds.left + this.dpToPx(88.0f),
          bounds.centerY() + this.dpToPx(7.0f),
          20.0f,
          ActionSceneView.withPressedAlpha(view, -1),
          canvas,
          Paint.Align.LEFT,
          entry.label,
          false
        );
        String countString = Integer.toString(
          entry.count
        );
        this.drawText(
          bounds.right - this.dpToPx(22.0f),
          bounds.centerY() + this.dpToPx(7.0f),
          19.0f,
          ActionSceneView.withPressedAlpha(view, ActionSceneView.MUTED_TEXT_COLOR),
          canvas,
          Paint.Align.RIGHT,
          countString,
          false
        );
      }

      canvas.restore();
    }

    // The dialog grows upward by 52dp when a selected item has hasDepth, making room for the extra
    // delete option; its bottom at half height plus 86dp matches the base onLayout uses for the
    // dialog buttons.
    if (confirmingDelete) {
      paint.setColor(Color.argb(175, 0, 0, 0));
      canvas.drawRect(
        0f,
        0f,
        (float) this.getWidth(),
        (float) this.getHeight(),
        paint
      );
      boolean hasNegative = false;
      Iterator selectedItems = state
        .getSelectedItems()
        .iterator();

      while (selectedItems.hasNext()) {
        if (((SessionMetadata) selectedItems.next()).hasDepth) {
          hasNegative = true;
          break;
        }
      }

      float left = this.dpToPx(28.0f);
      float top = (float) this.getHeight() / 2.0f -
      this.dpToPx(
        hasNegative ? 138.0f : 86.0f
      );
      float right = (float) this.getWidth() -
      this.dpToPx(28.0f);
      float bottom = (float) this.getHeight() / 2.0f +
      this.dpToPx(86.0f);
      RectF dialog = new RectF(
        left,
        top,
        right,
        bottom
      );
      this.drawRoundedPanel(
        8.0f,
        Color.rgb(27, 27, 27),
        canvas,
        dialog
      );
      String title = this.text(2131690190);
      this.drawText(
        dialog.centerX(),
        dialog.top + this.dpToPx(
          42.0f
        ),
        17.0f,
        -1,
        canvas,
        Paint.Align.CENTER,
        title,
        true
      );
      String count = this.text(2131690187, selectedIds.size());
      this.drawText(
        dialog.centerX(),
        dialog.top + this.dpToPx(72.0f),
        12.0f,
        ActionSceneView.MUTED_TEXT_COLOR,
        canvas,
        Paint.Align.CENTER,
        count,
        false
      );
      String dialogText;
      if (hasNegative) {
        dialogText = this.text(2131690188);
        this.drawPillButton(
          canvas,
          deleteNegativeButton,
          dialogText,
          true
        );
      }

      dialogText = this.text(2131689551);
      this.drawPillButton(
        canvas,
        cancelButton,
        dialogText,
        false
      );
      dialogText = this.text(2131690185);
      this.drawPillButton(
        canvas,
        deleteConfirmButton,
        dialogText,
        true
      );
    }

    // A box with message, "value / max" text and a bar is drawn when statusValue is at least 0 and
    // statusMax positive; otherwise statusText is centred alone, with drawFittedText given sizes
    // 15 and 12 and a maximum width.
    if (busy) {
      paint.setColor(Color.argb(166, 0, 0, 0));
      canvas.drawRect(
        0f,
        0f,
        (float) this.getWidth(),
        (float) this.getHeight(),
        paint
      );
      if (statusValue >= 0 && statusMax > 0) {
        float centerX = (float) this.getWidth() / 2.0f;
        // The box half width is the view's half width less 24dp, kept between 112dp and 150dp.
        float boxHalfWidth = Math.min(
          this.dpToPx(150.0f),
          Math.max(this.dpToPx(112.0f), centerX - this.dpToPx(24.0f))
        );
        float topOffset = (float) this.getHeight() /
        2.0f -
        this.dpToPx(72.0f);
        float bottom = (float) this.getHeight() /
        2.0f +
        this.dpToPx(72.0f);
        RectF dialog = new RectF(
          centerX - boxHalfWidth,
          topOffset,
          centerX + boxHalfWidth,
          bottom
        );
        this.drawRoundedPanel(
          14.0f,
          Color.rgb(31, 31, 31),
          canvas,
          dialog
        );
        String statusMessage = statusText;
        float messageCenterX = dialog.centerX();
        float messageTop = dialog.top + this.dpToPx(
          40.0f
        );
        float messageMaxWidth = dialog.width() -
        this.dpToPx(
          40.0f
        );
        this.drawFittedText(
          canvas,
          statusMessage,
          messageCenterX,
          messageTop,
          16.0f,
          12.0f,
          messageMaxWidth,
          -1,
          Paint.Align.CENTER,
          true
        );
        String progressText = statusValue +
        " / " +
        statusMax;
        this.drawText(
          dialog.centerX(),
          dialog.top + this.dpToPx(72.0f),
          14.0f,
          ActionSceneView.MUTED_TEXT_COLOR,
          canvas,
          Paint.Align.CENTER,
          progressText,
          false
        );
        RectF progressBounds = new RectF(
          dialog.left + this.dpToPx(24.0f),
          dialog.top + this.dpToPx(98.0f),
          dialog.right - this.dpToPx(24.0f),
          dialog.top + this.dpToPx(104.0f)
        );
        this.drawRoundedPanel(
          3.0f,
          Color.rgb(68, 68, 68),
          canvas,
          progressBounds
        );
        // Fraction of the bar to fill; 3 of 12 gives 0.25, and ListUtil.lerpAcrossWidth turns it
        // into the fill's right edge. A zero fraction draws only the track.
        float progressRatio = (float) statusValue / (float) statusMax;
        if (progressRatio > 0f) {
          float fillLeft = progressBounds.left;
          float fillTop = progressBounds.top;
          float fillRight = ListUtil.lerpAcrossWidth(
            progressRatio,
            fillLeft,
            progressBounds
          );
          float fillBottom = progressBounds.bottom;
          RectF progressFillBounds = new RectF(
            fillLeft,
            fillTop,
            fillRight,
            fillBottom
          );
          this.drawRoundedPanel(
            3.0f,
            -1,
            canvas,
            progressFillBounds
          );
          return;
        }
      } else {
        String centeredText = statusText;
        float centeredCenterX = (float) this.getWidth() / 2.0f;
        float centeredBaseline = (float) this.getHeight() /
        2.0f +
        this.dpToPx(5.0f);
        float centeredMaxWidth = Math.max(
          this.dpToPx(120.0f),
          (float) this.getWidth() - this.dpToPx(64.0f)
        );
        this.drawFittedText(
          canvas,
          centeredText,
          centeredCenterX,
          centeredBaseline,
          15.0f,
          12.0f,
          centeredMaxWidth,
          -1,
          Paint.Align.CENTER,
          true
        );
      }
    }

  }

  /**
   * Decides which touches this view takes from its children. During delete confirmation it never
   * intercepts, so the dialog buttons get taps. With the panel open, ACTION_DOWN inside it starts
   * tracking without intercepting so a row can still be tapped, and a move past touchSlop then
   * intercepts to scroll. Otherwise every ACTION_DOWN inside the grid is intercepted, so item
   * slots never receive touches and onTouchEvent handles the gesture.
   */
  @Override
  public final boolean onInterceptTouchEvent(MotionEvent event) {
    if (confirmingDelete) {
      return false;
    } else if (filterOpen) {
      int action = event.getActionMasked();
      VelocityTracker vt;
      // Action codes are MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel.
      if (action != 0) {
        vt = dragVelocity;
        if (vt != null) {
          vt.addMovement(event);
        }

        if (
          action == 2 &&
          dragPending &&
          Math.abs(event.getY() - downY) > touchSlop
        ) {
          // lastDragY is reset to the current position so the first scroll step in onTouchEvent
          // does not include the slop distance.
          dragging = true;
          lastDragY = event.getY();
          return true;
        }

        if (action == 1 || action == 3) {
          dragPending = false;
          dragging = false;
          vt = dragVelocity;
          if (vt != null) {
            vt.recycle();
          }

          dragVelocity = null;
        }

        // Once a drag has started, the rest of the gesture keeps being intercepted.
        return dragging;
      } else if (
        !this.filterPanelBounds()
          .contains(
            event.getX(),
            event.getY()
          )
      ) {
        return false;
      } else {
        // A new touch stops any running panel fling and replaces the previous tracker.
        panelFlingScroller.abortAnimation();
        dragPending = true;
        dragging = false;
        downY = event.getY();
        lastDragY = downY;
        vt = dragVelocity;
        if (vt != null) {
          vt.recycle();
        }

        dragVelocity = null;
        dragVelocity = VelocityTracker.obtain();
        dragVelocity.addMovement(event);
        return false;
      }
    } else if (
      event.getActionMasked() != 0 ||
      !gridBounds.contains(
        event.getX(),
        event.getY()
      )
    ) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Positions every button and the grid for the new size, then derives grid metrics, applies a
   * pending scroll restore, fills item slots and requests thumbnails. The order matters:
   * updateGridMetrics reads gridBounds, and layoutItems and requestThumbnails need the stride it
   * computes.
   */
  @Override
  public final void onLayout(
    boolean changed,
    int left,
    int top,
    int right,
    int bottom
  ) {
    float width = (float) (right - left);
    float height = (float) (bottom - top);
    float maxScroll = this.maxScrollOffset();
    scrollOffset = Math.max(
      0f,
      Math.min(maxScroll, scrollOffset)
    );
    RectF settingsBounds = new RectF(
      this.dpToPx(18.0f),
      this.dpToPx(12.0f),
      this.dpToPx(66.0f),
      this.dpToPx(60.0f)
    );
    this.setActionBounds(
      settingsButton,
      settingsBounds
    );
    RectF selectBounds = new RectF(
      width - this.dpToPx(66.0f),
      this.dpToPx(12.0f),
      width - this.dpToPx(18.0f),
      this.dpToPx(60.0f)
    );
    this.setActionBounds(
      selectButton,
      selectBounds
    );
    FilterEntry currentEntry = this.currentFilterEntry();
    String menuLabel = currentEntry == null
      ? this.filterLabel(library.kindFilter)
      : currentEntry.label;
    // The menu pill is its icon plus 80dp of fixed space plus the label measured in 20dp bold
    // text, kept between 132dp and the view width minus 152dp. A 21dp icon and a 90dp label make
    // 191dp; on a 360dp view the cap is 208dp, so the pill is 191dp, centred.
    textPaint.setTextSize(this.dpToPx(20.0f));
    textPaint.setTypeface(
      Typeface.create("sans-serif", 1)
    );
    float thumbSize = this.dpToPx(currentEntry == null ? 21.0f : 37.8f);
    // maxScroll is reused here as the widest the pill may be.
    maxScroll = width - this.dpToPx(152.0f);
    float labelWidth = thumbSize +
    this.dpToPx(80.0f) +
    textPaint.measureText(menuLabel);
    float menuWidth = Math.max(
      this.dpToPx(132.0f),
      Math.min(labelWidth, maxScroll)
    );
    float menuLeft = (width -
    menuWidth) / 2.0f;
    RectF menuBounds = new RectF(
      menuLeft,
      this.dpToPx(7.0f),
      menuLeft +
      menuWidth,
      this.dpToPx(65.0f)
    );
    this.setActionBounds(
      filterMenuButton,
      menuBounds
    );
    RectF studioBounds = new RectF(
      width -
      this.dpToPx(88.0f),
      height -
      this.dpToPx(92.0f),
      width -
      this.dpToPx(30.0f),
      height -
      this.dpToPx(34.0f)
    );
    this.setActionBounds(
      imageStudioButton,
      studioBounds
    );
    RectF closeBounds = new RectF(
      width / 2.0f -
      this.dpToPx(35.0f),
      height -
      this.dpToPx(98.0f),
      width / 2.0f +
      this.dpToPx(35.0f),
      height -
      this.dpToPx(28.0f)
    );
    this.setActionBounds(
      closeButton,
      closeBounds
    );
    // Buttons that are never shown get empty bounds.
    RectF hiddenDarkroomBounds = new RectF(
      0f,
      0f,
      0f,
      0f
    );
    this.setActionBounds(
      darkroomButton,
      hiddenDarkroomBounds
    );
    RectF hiddenPhotoBounds = new RectF(
      0f,
      0f,
      0f,
      0f
    );
    this.setActionBounds(
      photosButton,
      hiddenPhotoBounds
    );
    RectF hiddenVideoBounds = new RectF(
      0f,
      0f,
      0f,
      0f
    );
    this.setActionBounds(
      videosButton,
      hiddenVideoBounds
    );
    // Rows 0 to 2 are the kind buttons and rows 3 onward the camera entry views, matching the rows
    // onDraw paints.
    this.layoutSlot(allFilterButton, 0);
    this.layoutSlot(favoritesButton, 1);
    this.layoutSlot(negativesButton, 2);

    for (
      int row = 0;
      row < filterViews.size();
      ++row
    ) {
      this.layoutSlot(
        (View) filterViews.get(
          row
        ),
        3 +
        row
      );
    }

    // The grid spans the full width from 84dp below the top to 112dp above the bottom, leaving
    // room for the top buttons and bottom controls.
    gridBounds.set(
      0f,
      this.dpToPx(84.0f),
      width,
      height -
      this.dpToPx(112.0f)
    );
    RectF hiddenFavoriteBounds = new RectF(
      0f,
      0f,
      0f,
      0f
    );
    this.setActionBounds(
      favoriteButton,
      hiddenFavoriteBounds
    );
    RectF saveBounds = new RectF(
      this.dpToPx(30.0f),
      height -
      this.dpToPx(92.0f),
      this.dpToPx(88.0f),
      height -
      this.dpToPx(34.0f)
    );
    this.setActionBounds(saveButton, saveBounds);
    RectF deleteBounds = new RectF(
      width -
      this.dpToPx(88.0f),
      height -
      this.dpToPx(92.0f),
      width -
      this.dpToPx(30.0f),
      height -
      this.dpToPx(34.0f)
    );
    this.setActionBounds(
      deleteButton,
      deleteBounds
    );
    // maxScroll now holds the delete dialog's bottom edge (half height plus 86dp), from which the
    // dialog buttons are stacked upward.
    maxScroll = height / 2.0f +
    this.dpToPx(86.0f);
    RectF negativeBounds = new RectF(
      this.dpToPx(42.0f),
      maxScroll -
      this.dpToPx(110.0f),
      width -
      this.dpToPx(42.0f),
      maxScroll -
      this.dpToPx(66.0f)
    );
    this.setActionBounds(
      deleteNegativeButton,
      negativeBounds
    );
    RectF cancelBounds = new RectF(
      this.dpToPx(42.0f),
      maxScroll -
      this.dpToPx(58.0f),
      width / 2.0f -
      this.dpToPx(6.0f),
      maxScroll -
      this.dpToPx(12.0f)
    );
    this.setActionBounds(
      cancelButton,
      cancelBounds
    );
    RectF confirmBounds = new RectF(
      width / 2.0f +
      this.dpToPx(6.0f),
      maxScroll -
      this.dpToPx(58.0f),
      width -
      this.dpToPx(42.0f),
      maxScroll -
      this.dpToPx(12.0f)
    );
    this.setActionBounds(
      deleteConfirmButton,
      confirmBounds
    );
    // updateGridMetrics follows the gridBounds update so the scroller sees the new viewport
    // height.
    this.updateGridMetrics();
    if (needsScrollRestore) {
      PagedScroller scrollerState = scrollState;
      float newScroll = library.descending
        ? 0f
        : scrollerState.getMaxScroll();
      scrollerState.setScroll(newScroll);
      needsScrollRestore = false;
    }

    this.layoutItems();
    // layoutItems has already placed the used slots before the superclass layout runs.
    super.onLayout(
      changed,
      left,
      top,
      right,
      bottom
    );
    this.requestThumbnails();
  }

  /**
   * Handles touches not taken by children. While busy or confirming a delete every touch is
   * consumed and ignored. With the panel open it closes the panel on a down outside it and the
   * menu button, or scrolls and flings the panel during a drag. Otherwise it runs the grid
   * gesture: tap to open or toggle an item, vertical scroll with fling, pinch to change columns,
   * and in selection mode a horizontal drag that selects a range. Always returns true.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (!busy) {
      if (!confirmingDelete) {
        int action;
        if (filterOpen) {
          VelocityTracker vt;
          // Without an active panel drag only a down outside both the panel and the menu button
          // matters; it closes the panel and is consumed so it does not reach the grid.
          if (!dragPending && !dragging) {
            if (
              event.getActionMasked() == 0 &&
              !this.filterPanelBounds()
                .contains(
                  event.getX(),
                  event.getY()
                ) &&
              !boundsOf(
                filterMenuButton
              )
                .contains(
                  event.getX(),
                  event.getY()
                )
            ) {
              filterOpen = false;
              this.refreshUi();
              invalidate();
              return true;
            }
          } else {
            action = event.getActionMasked();
            vt = dragVelocity;
            if (vt != null) {
              vt.addMovement(event);
            }

            if (action == 2) {
              float y = event.getY();
              // Moving the finger up scrolls the content up: last 500 and now 460 adds 40 to the
              // offset, clamped to the panel range.
              float nextOffset = scrollOffset + lastDragY - y;
              scrollOffset = Math.max(
                0f,
                Math.min(this.maxScrollOffset(), nextOffset)
              );
              lastDragY = y;
              dragging = true;
              requestLayout();
              invalidate();
              return true;
            }

            if (action == 1) {
              vt = dragVelocity;
              if (vt != null) {
                vt.computeCurrentVelocity(1000);
                // Velocity is negated because the offset grows as the finger moves up; the fling
                // is bounded by 0..maxScrollOffset and computeScroll applies it.
                panelFlingScroller.fling(
                  0,
                  Math.round(scrollOffset),
                  0,
                  Math.round(-dragVelocity.getYVelocity()),
                  0,
                  0,
                  0,
                  Math.round(this.maxScrollOffset())
                );
                this.postInvalidateOnAnimation();
              }

              dragPending = false;
              dragging = false;
              vt = dragVelocity;
              if (vt != null) {
                vt.recycle();
              }

              dragVelocity = null;
              return true;
            }

            if (action == 3) {
              dragPending = false;
              dragging = false;
              vt = dragVelocity;
              if (vt != null) {
                vt.recycle();
              }

              dragVelocity = null;
              return true;
            }
          }
        } else {
          action = event.getActionMasked();
          VelocityTracker vt;
          // A down on the grid stops any fling, starts velocity tracking, records the start point,
          // highlights the touched item and posts the long-press task for 420 ms later.
          if (action == 0) {
            if (
              gridBounds.contains(
                event.getX(),
                event.getY()
              )
            ) {
              flingScroller.abortAnimation();
              tracker = VelocityTracker.obtain();
              tracker.addMovement(event);
              downX = event.getX();
              float y = event.getY();
              downYAbs = y;
              lastY = y;
              int index = this.indexAt(
                downX,
                y
              );
              pressedIndex = index;
              List items = this.visibleItems();
              String key = null;
              if (
                index >= 0 &&
                index < items.size()
              ) {
                key = ((SessionMetadata) items.get(index)).displayName;
              }

              highlightedKey = key;
              if (key != null) {
                invalidate();
              }

              moved = false;
              preSelected = false;
              pinching = false;
              multiTouch = false;
              horizontalDrag = false;
              gestureMode = 1;
              selectionDragger.reset();
              removeCallbacks(snapRunnable);
              postDelayed(longPressAction, 420L);
              return true;
            }
          } else {
            // A second finger turns the gesture into a pinch: the long press and highlight are
            // cancelled, the tracker is dropped so lifting does not fling, and the starting
            // columns and finger distance are recorded.
            if (
              action == 5 &&
              event.getPointerCount() >= 2
            ) {
              removeCallbacks(longPressAction);
              pinching = true;
              multiTouch = true;
              moved = true;
              if (highlightedKey != null) {
                highlightedKey = null;
                invalidate();
              }

              pinchBaseColumns = columnCount;
              pinchStartSpan = pointerSpan(
                event
              );
              vt = tracker;
              if (vt != null) {
                vt.recycle();
              }

              tracker = null;
              return true;
            }

            vt = tracker;
            if (vt != null) {
              vt.addMovement(event);
            }

            if (action == 2) {
              if (
                pinching &&
                event.getPointerCount() >= 2
              ) {
                float span = pointerSpan(
                  event
                );
                float startSpan = pinchStartSpan;
                if (
                  !(startSpan <= 0f) &&
                  !(span <= 0f)
                ) {
                  // Finds the starting column count's index among the five codes, using 1 when it
                  // is absent, then shifts it by round(log2(ratio) x 2.2) with the ratio clamped
                  // to 0.25..4. Doubling the finger distance gives 2 and moves the index down by
                  // 2; halving gives -2 and moves it up by 2; a ratio of 4 gives round(4.4) = 4.
                  // The index is then clamped to 0..4.
                  int baseColumns = pinchBaseColumns;
                  double scaled = span / startSpan;
                  int[] options = CameraMediaUtils.codes;
                  int index = 0;

                  while (true) {
                    if (index >= 5) {
                      index = 1;
                      break;
                    }
                    if (options[index] == baseColumns) {
                      break;
                    }

                    ++index;
                  }

                  // each doubling of the pinch distance moves about two column steps
                  int codeshift = (int) Math.round(
                    Math.log(
                      Math.max(
                        0.25,
                        Math.min(4.0, scaled)
                      )
                    ) /
                    Math.log(2.0) *
                    2.2
                  );
                  int newColumns = options[
                    Math.max(
                      0,
                      Math.min(
                        4,
                        index -
                        codeshift
                      )
                    )
                  ];
                  // An unchanged count means no relayout or new loads; the event is still
                  // consumed.
                  if (newColumns == columnCount) {
                    return true;
                  }

                  // The anchor is read before the column count changes, so scrollToKey can
                  // re-centre that item in the new layout.
                  String anchor = this.topVisibleKey();
                  columnCount = newColumns;
                  SharedPreferences.Editor editor = settings.prefs.edit();
                  // Only a value found among the five codes is stored, otherwise 3, matching the
                  // check the constructor makes when reading it.
                  int storedColumns = 3;
                  for (int option = 0; option < 5; option++) {
                    if (options[option] == newColumns) {
                      storedColumns = newColumns;
                      break;
                    }
                  }
                  editor.putInt("grid_column_count", storedColumns).apply();
                  // Bumping generation, clearing markers and evicting all bitmaps makes
                  // requestThumbnails queue every visible item again at the target size of the new
                  // stride.
                  ++generation;
                  thumbnailCache.clear();
                  bitmapCache.evictAll();
                  this.updateGridMetrics();
                  this.scrollToKey(anchor);
                  performHapticFeedback(4);
                  this.layoutItems();
                  this.requestThumbnails();
                  invalidate();
                  return true;
                }
              } else if (!multiTouch) {
                // The first move past touchSlop in either direction marks the gesture as moved and
                // cancels the long press and highlight.
                if (
                  !moved &&
                  (
                    Math.abs(
                      event.getX() - downX
                    ) >
                    touchSlop ||
                    Math.abs(
                      event.getY() -
                      downYAbs
                    ) >
                    touchSlop
                  )
                ) {
                  moved = true;
                  removeCallbacks(longPressAction);
                  if (highlightedKey != null) {
                    highlightedKey = null;
                    invalidate();
                  }
                }

                // In selection mode the direction is decided from the drift since down: vertical
                // when over 12dp and more than 1.2 times the horizontal, horizontal when over 8dp
                // and at least 1.2 times the vertical, otherwise undecided until a later move. At
                // density 3, a drift of (30, 5) is horizontal and (10, 40) vertical.
                if (
                  moved &&
                  library.hasSelection() &&
                  pressedIndex >= 0 &&
                  gestureMode == 1
                ) {
                  float deltaX = event.getX() - downX;
                  float deltaY = event.getY() - downYAbs;
                  float density = this.getResources()
                    .getDisplayMetrics()
                    .density;
                  float absX = Math.abs(deltaX);
                  float absY = Math.abs(deltaY);
                  float unit = Math.max(0.1f, density);
                  // 3: vertical scroll, 2: horizontal selection drag, 1: undecided
                  int direction = 3;
                  if (!(absY > 12.0f * unit) || !(absY > absX * 1.2f)) {
                    direction = absX > unit * 8.0f && absX >= absY * 1.2f ? 2 : 1;
                  }
                  gestureMode = direction;
                  horizontalDrag = direction == 2;
                  if (horizontalDrag) {
                    int startIndex = pressedIndex;
                    List items = this.visibleItems();
                    if (
                      startIndex >= 0 &&
                      startIndex < items.size()
                    ) {
                      MediaPickerState state = library;
                      // The current selection is copied as the drag's base, dragger.selecting is
                      // set when preSelected is set or the starting item is not in that base, and
                      // updatePointer at the starting index yields the first changes.
                      Set preSelection = Collections.unmodifiableSet(new LinkedHashSet(state.selectedIds));
                      boolean wasPreSelected = preSelected;
                      SelectionDragger dragger = selectionDragger;
                      dragger.reset();
                      ArrayList deltaItems;
                      if (startIndex >= 0 &&
                        startIndex < items.size()) {
                        HashSet baseSelection = dragger.baseSelection;
                        baseSelection.addAll(preSelection);
                        dragger.touchedIds.addAll(preSelection);
                        dragger.anchorIndex = startIndex;
                        dragger.selecting = wasPreSelected ||
                          !baseSelection.contains(((SessionMetadata) items.get(startIndex)).displayName);
                        deltaItems = dragger.updatePointer(
                          items,
                          startIndex
                        );
                      } else {
                        deltaItems = new ArrayList();
                      }

                      this.applySelectionChanges(deltaItems);
                    }
                  }
                }

                // Until the direction is decided in selection mode, moves only track lastY so the
                // grid does not jump; outside selection mode, or once vertical, each move scrolls
                // by the difference from the previous Y.
                if (!horizontalDrag) {
                  if (
                    moved &&
                    library.hasSelection() &&
                    gestureMode == 1
                  ) {
                    lastY = event.getY();
                    return true;
                  }

                  if (moved) {
                    PagedScroller scroller = scrollState;
                    float delta = lastY - event.getY();
                    if (scroller.setScroll(scroller.offset + delta)) {
                      invalidate();
                      this.requestThumbnails();
                    }
                  }

                  lastY = event.getY();
                  return true;
                }

                // During a horizontal drag the item under the finger is passed to updatePointer
                // and the pointer position is stored. If CameraMediaUtils.computeOverscrollOffset
                // gives a nonzero value for the finger's Y against the grid's top and bottom,
                // snapRunnable is posted for the next frame.
                dragStartX = event.getX();
                dragStartY = event.getY();
                int secondaryIndex = this.indexAt(
                  dragStartX,
                  dragStartY
                );
                List items = this.visibleItems();
                if (
                  secondaryIndex >= 0 &&
                  secondaryIndex < items.size()
                ) {
                  this.applySelectionChanges(
                    selectionDragger.updatePointer(
                      items,
                      secondaryIndex
                    )
                  );
                }

                removeCallbacks(snapRunnable);
                RectF boundsAt = gridBounds;
                if (
                  CameraMediaUtils.computeOverscrollOffset(
                    dragStartY,
                    boundsAt.top,
                    boundsAt.bottom,
                    this.getResources()
                      .getDisplayMetrics()
                      .density
                  ) !=
                  0f
                ) {
                  this.postOnAnimation(snapRunnable);
                  return true;
                }
              }
            } else if (action == 1) {
              // A release counts as a tap only without movement, preSelected or pinch. In
              // selection mode a tap toggles the item (remove, or add if it was absent); otherwise
              // the listener opens it.
              removeCallbacks(longPressAction);
              if (
                !moved &&
                !preSelected &&
                !pinching
              ) {
                int index = this.indexAt(
                  event.getX(),
                  event.getY()
                );
                List items = this.visibleItems();
                if (
                  index >=
                  0 &&
                  index <
                  items.size()
                ) {
                  SessionMetadata item = (SessionMetadata) items.get(
                    index
                  );
                  MediaPickerState state = library;
                  if (
                    state.hasSelection()
                  ) {
                    String id = item.displayName;
                    if (id != null && state.containsItem(id)) {
                      state.selectionMode = true;
                      AbstractCollection selected = state.selectedIds;
                      if (!selected.remove(id)) {
                        selected.add(id);
                      }
                    }
                    this.refreshAll();
                  } else {
                    MediaExporter callback = listener;
                    if (callback != null) {
                      callback.openImageDetail(
                        item
                      );
                    }
                  }
                }
              }

              // A vertical scroll releases into a fling with the negated velocity, bounded by the
              // scroller's maximum; computeScroll drives it.
              if (
                moved &&
                !horizontalDrag &&
                !pinching
              ) {
                vt = tracker;
                if (vt != null) {
                  vt.computeCurrentVelocity(1000);
                  flingScroller.fling(
                    0,
                    Math.round(scrollState.offset),
                    0,
                    Math.round(-tracker.getYVelocity()),
                    0,
                    0,
                    0,
                    Math.round(
                      scrollState.getMaxScroll()
                    )
                  );
                  this.postInvalidateOnAnimation();
                }
              }

              // A release ends the gesture completely: touch state reset, tracker recycled and set
              // to null.
              this.resetTouchState();
              vt = tracker;
              if (vt != null) {
                vt.recycle();
              }

              tracker = null;
              return true;
            } else if (action == 6) {
              // Lifting a finger ends the pinch when at most two were down, a count that still
              // includes the lifting finger. multiTouch stays set, so the remaining finger neither
              // scrolls nor selects.
              if (
                pinching &&
                event.getPointerCount() <= 2
              ) {
                pinching = false;
                return true;
              }
            } else if (
              action == 3
            ) {
              // A cancel ends the gesture like a release but without tap, toggle or fling
              // handling.
              removeCallbacks(longPressAction);
              this.resetTouchState();
              vt = tracker;
              if (vt != null) {
                vt.recycle();
              }

              tracker = null;
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Draws an entry's icon centred at (tint, size) with side length left, using only the alpha of
   * the colour passed as top. Without an icon path, or when it fails to load, a stroked camera
   * icon at 62% of the side is drawn in that colour.
   */
  public final void drawFilterThumb(
    Canvas canvas,
    FilterEntry whichFilter,
    float tint,
    float size,
    float left,
    int top
  ) {
    Bitmap bitmap = null;
    String path = whichFilter.iconPath;

    if (path != null) {
      bitmap = layoutHelper.load(path);
    }

    if (bitmap == null) {
      this.drawCameraIcon(
        tint,
        size,
        left *
        0.62f,
        top,
        canvas
      );
    } else {
      Paint paint = fillPaint;
      int oldAlpha = paint.getAlpha();
      // Only the colour's alpha applies to the bitmap; its RGB part is ignored.
      paint.setAlpha(Color.alpha(top));
      float half = left / 2f;
      RectF destination = new RectF(
        tint -
        half,
        size -
        half,
        tint +
        half,
        size +
        half
      );
      canvas.drawBitmap(bitmap, null, destination, paint);
      paint.setAlpha(oldAlpha);
    }
  }

  /**
   * Stroked camera outline centred at (cx, cy): a rounded body from 0.48 above to 0.68 below the
   * centre in half-size units, a trapezoid on top and a lens circle slightly below centre.
   * Restores fill mode at the end.
   */
  public final void drawCameraIcon(
    float cx,
    float cy,
    float size,
    int color,
    Canvas canvas
  ) {
    float strokeWidth = this.dpToPx(2.4f);
    this.setStrokePaint(color, strokeWidth);
    float half = size / 2f;
    RectF body = new RectF(
      cx - half,
      cy - half * 0.48f,
      cx +
      half,
      cy +
      half * 0.68f
    );
    float rx = this.dpToPx(3.0f);
    float ry = this.dpToPx(3.0f);
    canvas.drawRoundRect(body, rx, ry, fillPaint);
    Path viewfinder = new Path();
    float offset = cx - half * 0.45f;
    viewfinder.moveTo(offset, body.top);
    offset = cy - half * 0.78f;
    viewfinder.lineTo(cx - half * 0.24f, offset);
    viewfinder.lineTo(cx + half * 0.24f, offset);
    viewfinder.lineTo(cx + half * 0.45f, body.top);
    canvas.drawPath(viewfinder, fillPaint);
    offset = cy + half * 0.08f;
    canvas.drawCircle(cx, offset, half * 0.3f, fillPaint);
    this.resetPaint();
  }

  /**
   * Draws a muted glyph, a bold title and a muted detail line stacked around the point
   * ListUtil.lerpAcrossHeight gives for 0.45 of the grid.
   */
  public final void drawEmptyState(Canvas canvas, String title, String detail) {
    RectF grid = gridBounds;
    float center = ListUtil.lerpAcrossHeight(0.45f, grid.top, grid);
    float centerX = (float) this.getWidth() / 2f;
    float iconBaseline = center - this.dpToPx(28.0f);
    int muted = ActionSceneView.MUTED_TEXT_COLOR;
    this.drawText(
      centerX,
      iconBaseline,
      42.0f,
      muted,
      canvas,
      Paint.Align.CENTER,
      "\u25ce",
      false
    );
    this.drawText(
      (float) this.getWidth() / 2f,
      this.dpToPx(9.0f) + center,
      18.0f,
      -1,
      canvas,
      Paint.Align.CENTER,
      title,
      true
    );
    this.drawText(
      (float) this.getWidth() / 2f,
      this.dpToPx(37.0f) + center,
      13.0f,
      muted,
      canvas,
      Paint.Align.CENTER,
      detail,
      false
    );
  }

  /**
   * Stroked check mark around (cx, cy), scaled by size, with fill mode restored afterwards.
   */
  public final void drawTick(
    float cx,
    float cy,
    float size,
    int color,
    Canvas canvas
  ) {
    this.setStrokePaint(color, this.dpToPx(2.5f));
    Path path = new Path();
    path.moveTo(
      cx -
      size *
      0.45f,
      cy
    );
    path.lineTo(
      cx - size * 0.1f,
      cy + size * 0.34f
    );
    path.lineTo(
      cx + size * 0.48f,
      cy - size * 0.42f
    );
    canvas.drawPath(path, fillPaint);
    this.resetPaint();
  }

  /**
   * Draws a kind filter's icon: kind 2 a filled heart, kind 5 a filled frame whose EVEN_ODD fill
   * turns the three slot pairs and the central window into holes, and any other kind the 2 x 2
   * grid.
   */
  public final void drawFilterIcon(
    float cx,
    float cy,
    float size,
    int kind,
    int color,
    Canvas canvas
  ) {
    if (kind == 2) {
      this.drawHeart(
        cx,
        cy,
        size,
        color,
        canvas
      );
    } else if (kind == 5) {
      float half = size / 2f;
      RectF frame = new RectF(
        cx -
        half,
        cy -
        size *
        0.36f,
        cx +
        half,
        cy +
        size *
        0.36f
      );
      float inset = size * 0.08f;
      float slotWidth = size * 0.12f;
      float slotHeight = size * 0.1f;
      float safeLeft = inset + slotWidth + inset;
      Path leftMask = new Path();
      leftMask.setFillType(Path.FillType.EVEN_ODD);
      float corner = size * 0.13f;
      leftMask.addRoundRect(
        frame,
        corner,
        corner,
        Path.Direction.CW
      );

      for (int row = 0;
                   row < 3;
                   ++row) {
        // Slot centres sit in the middle of each third of the frame's height.
        float top =
          ((float) row + 0.5f) *
          frame.height() /
          3f +
          frame.top;
        RectF leftSlot = new RectF(
          frame.left +
          inset,
          top -
          slotHeight /
          2f,
          frame.left +
          inset +
          slotWidth,
          top +
          slotHeight /
          2f
        );
        float slotCorner = slotHeight * 0.22f;
        leftMask.addRoundRect(
          leftSlot,
          slotCorner,
          slotCorner,
          Path.Direction.CW
        );
        RectF rightSlot = new RectF(
          frame.right -
          inset -
          slotWidth,
          top -
          slotHeight /
          2f,
          frame.right -
          inset,
          top +
          slotHeight /
          2f
        );
        leftMask.addRoundRect(
          rightSlot,
          slotCorner,
          slotCorner,
          Path.Direction.CW
        );
      }

      RectF shutter = new RectF(
        frame.left +
        safeLeft,
        cy -
        size *
        0.16f,
        frame.right -
        safeLeft,
        cy +
        size *
        0.16f
      );
      leftMask.addRoundRect(
        shutter,
        size * 0.035f,
        size * 0.035f,
        Path.Direction.CW
      );
      Paint masked = fillPaint;
      masked.setStyle(Paint.Style.FILL);
      masked.setColor(color);
      canvas.drawPath(leftMask, masked);
      this.resetPaint();
    } else {
      this.drawGridIcon(
        cx,
        cy,
        size,
        color,
        canvas
      );
    }
  }

  /**
   * Draws one fixed kind row: highlighted when no camera filter is set and the kind matches, or
   * while pressed, then its icon, label and the count passed in.
   */
  public final void drawFilterRow(
    Canvas canvas,
    PressableView rowView,
    int filterType,
    int index,
    int rawTotalCount
  ) {
    RectF bounds = this.rowBounds(index);
    boolean selected = selectedFilter == null &&
      library.kindFilter == filterType;
    if (selected || rowView.isPressed()) {
      this.drawRoundedPanel(
        0f,
        ActionSceneView.withPressedAlpha(rowView, Color.rgb(46, 46, 46)),
        canvas,
        bounds
      );
    }

    float left = bounds.left + this.dpToPx(46.0f);
    float centerY = bounds.centerY();
    float iconSize = this.dpToPx(24.0f);
    int color = ActionSceneView.withPressedAlpha(rowView, -1);
    this.drawFilterIcon(
      left,
      centerY,
      iconSize,
      filterType,
      color,
      canvas
    );
    String key = this.filterLabel(filterType);
    left = bounds.left + this.dpToPx(88.0f);
    centerY = bounds.centerY() + this.dpToPx(7.0f);
    iconSize = 20.0f;
    color = ActionSceneView.withPressedAlpha(rowView, -1);
    this.drawText(
      left,
      centerY,
      iconSize,
      color,
      canvas,
      Paint.Align.LEFT,
      key,
      false
    );
    String description = Integer.toString(
      rawTotalCount
    );
    left = bounds.right - this.dpToPx(22.0f);
    centerY = bounds.centerY() + this.dpToPx(7.0f);
    iconSize = 19.0f;
    color = ActionSceneView.withPressedAlpha(rowView, ActionSceneView.MUTED_TEXT_COLOR);
    this.drawText(
      left,
      centerY,
      iconSize,
      color,
      canvas,
      Paint.Align.RIGHT,
      description,
      false
    );
  }

  /**
   * Four stroked rounded squares in a 2 x 2 arrangement within size; a 24-pixel size with a
   * 3-pixel gap gives 10.5-pixel squares.
   */
  public final void drawGridIcon(
    float cx,
    float cy,
    float size,
    int color,
    Canvas canvas
  ) {
    this.setStrokePaint(color, this.dpToPx(2.0f));
    float half = size / 2f;
    float gap = this.dpToPx(3.0f);
    float tile = (size - gap) / 2f;

    for (int row = 0;
                   row < 2;
                   ++row) {
      for (
        int col = 0;
        col < 2;
        ++col
      ) {
        float left =
          (float) col * (tile + gap) +
          (cx -
          half);
        float top =
          (float) row * (tile + gap) +
          (cy -
          half);
        RectF cell = new RectF(
          left,
          top,
          left + tile,
          top + tile
        );
        canvas.drawRoundRect(cell, this.dpToPx(1.5f), this.dpToPx(1.5f), fillPaint);
      }
    }

    this.resetPaint();
  }

  /**
   * Draws a round button background and its icon, nothing when the view is not visible. In this
   * file it is called for the settings, image studio and select buttons: a gear with eight spokes,
   * a 2 x 2 grid, and for the select button a cross in selection mode or a tick otherwise.
   * Disabled buttons use a dim white.
   */
  public final void drawButtonIcon(Canvas canvas, PressableView view) {
    if (view.getVisibility() == 0) {
      RectF bounds = boundsOf(view);
      float radius = bounds.width() / this.dpToPx(2.0f);
      this.drawRoundedPanel(
        radius,
        ActionSceneView.withPressedAlpha(view, ActionSceneView.PANEL_COLOR),
        canvas,
        bounds
      );
      int foreground = view.isEnabled()
        ? ActionSceneView.withPressedAlpha(view, -1)
        : Color.argb(75, 255, 255, 255);
      if (view == settingsButton) {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float outerRadius = this.dpToPx(22.0f) / 2f;
        float innerRadius = outerRadius * 0.68f;
        this.setStrokePaint(foreground, this.dpToPx(2.4f));

        for (int tooth = 0; tooth < 8; ++tooth) {
          // Spokes every 45 degrees, from 0.68 of the radius to the full radius.
          double angle = tooth * 3.141592653589793 / 4.0;
          canvas.drawLine(
            (float) Math.cos(angle) * innerRadius + centerX,
            (float) Math.sin(angle) * innerRadius + centerY,
            (float) Math.cos(angle) * outerRadius + centerX,
            (float) Math.sin(angle) * outerRadius + centerY,
            fillPaint
          );
        }

        canvas.drawCircle(
          centerX,
          centerY,
          innerRadius,
          fillPaint
        );
        canvas.drawCircle(
          centerX,
          centerY,
          outerRadius * 0.24f,
          fillPaint
        );
        this.resetPaint();
      } else if (view == imageStudioButton) {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float spacing = this.dpToPx(25.0f);
        this.drawGridIcon(
          centerX,
          centerY,
          spacing,
          foreground,
          canvas
        );
      } else if (library.hasSelection()) {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float offset = this.dpToPx(17.0f);
        this.setStrokePaint(foreground, this.dpToPx(2.5f));
        float half = offset / 2f;
        canvas.drawLine(
          centerX - half,
          centerY - half,
          centerX + half,
          centerY + half,
          fillPaint
        );
        canvas.drawLine(
          centerX + half,
          centerY - half,
          centerX - half,
          centerY + half,
          fillPaint
        );
        this.resetPaint();
      } else {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float spacing = this.dpToPx(20.0f);
        this.drawTick(
          centerX,
          centerY,
          spacing,
          foreground,
          canvas
        );
      }
    }
  }

  /**
   * Fills a heart centred at (cx, cy) from four cubic curves mirrored about cx, running from the
   * bottom point up to the two lobes and the notch 0.42 of half the size above centre.
   */
  public final void drawHeart(
    float cx,
    float cy,
    float size,
    int color,
    Canvas canvas
  ) {
    float half = size / 2f;
    Path path = new Path();
    path.moveTo(
      cx,
      cy + half * 0.92f
    );
    path.cubicTo(
      cx - half * 1.3f,
      cy + half * 0.15f,
      cx - half * 1.3f,
      cy - half * 0.85f,
      cx - half * 0.5f,
      cy - half * 0.86f
    );
    path.cubicTo(
      cx - half * 0.18f,
      cy - half * 0.98f,
      cx,
      cy - half * 0.78f,
      cx,
      cy - half * 0.42f
    );
    path.cubicTo(
      cx,
      cy - half * 0.78f,
      cx + half * 0.18f,
      cy - half * 0.98f,
      cx + half * 0.5f,
      cy - half * 0.86f
    );
    path.cubicTo(
      cx + half * 1.3f,
      cy - half * 0.85f,
      cx + half * 1.3f,
      cy + half * 0.15f,
      cx,
      cy + half * 0.92f
    );
    path.close();
    Paint paint = fillPaint;
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(this.dpToPx(2.0f));
    paint.setStrokeJoin(Paint.Join.ROUND);
    canvas.drawPath(path, paint);
    this.resetPaint();
  }

  /**
   * Rounded dialog button with a centred bold label; primary buttons use a red fill and others
   * dark grey, both passed through withPressedAlpha.
   */
  public final void drawPillButton(
    Canvas canvas,
    PressableView view,
    String content,
    boolean primary
  ) {
    RectF bounds = boundsOf(view);
    int fill = primary
      ? Color.rgb(126, 31, 37)
      : Color.rgb(45, 45, 45);
    this.drawRoundedPanel(
      6.0f,
      ActionSceneView.withPressedAlpha(view, fill),
      canvas,
      bounds
    );
    float centerX = bounds.centerX();
    float centerY = bounds.centerY();
    float baseline = centerY + this.dpToPx(5.0f);
    int textColor = ActionSceneView.withPressedAlpha(view, -1);
    this.drawText(
      centerX,
      baseline,
      14.0f,
      textColor,
      canvas,
      Paint.Align.CENTER,
      content,
      true
    );
  }

  /**
   * Label for a kind filter: kinds 2 and 5 have their own strings, and every other kind shares the
   * string also used for the all-items row.
   */
  public final String filterLabel(int whichFilter) {
    return whichFilter == 2
      ? this.text(2131690200)
      : (
        whichFilter == 5 ? this.text(2131690206) : this
          .text(2131690176)
      );
  }
}
