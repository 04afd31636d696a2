/*
 * Lays out, draws and scrolls a camera picker screen inside one ViewGroup that paints most of its
 * controls itself. Every tappable element is a TouchTargetController: bounds in content
 * coordinates plus an invisible child View that takes clicks and carries accessibility text.
 * rebuildTopItems and rebuildDynamicItems fill items, rebuildIndex derives the lookup maps,
 * relayout computes bounds, and onMeasure and onLayout place the child views. onDraw paints
 * beneath the children and dispatchDraw on top of them. scrollY moves the page except the apply
 * button, each of five rows has its own horizontal scroll, and thumbnails decode asynchronously
 * through imageCache.
 */
package app.camera;

import com.mm.camera.R;
import static app.camera.CameraPhotoUtils.scaleForDensity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.OverScroller;

import app.catalog.CameraCatalog;
import app.sheet.DispatchRunnable;
import cache.CacheEntry;
import app.input.ClickActionListener;
import app.input.TouchDispatcher;
import app.labels.UiState;
import app.camera.core.WorkflowHolder;
import Messages.ShapeFactory;
import app.camera.task.CameraTask;
import app.strings.StringResources;
import ui.ViewUtils;

import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The item list and its indexes must stay in step: code that adds or removes entries in items must
 * call rebuildIndex before relayout or drawing, because findItem, itemsOf and adjustHitRect read
 * only the derived maps. Bounds are in content coordinates. Child views are laid out at those
 * bounds plus the insets and then moved by translation when scrolling.
 */
public final class CameraPickerScene extends ViewGroup {
    /**
     * Shared by every scene in the process. The first constructor to find it null loads it under
     * the class lock, and the volatile read lets later scenes skip the lock.
     */
    public static volatile Typeface sharedRoundedTypeface;
    public static final int MANAGE_BG;
    public static final int ACCENT;
    /**
     * Colors and positions for the pro card's horizontal background gradient. Each array has three
     * entries, so colors and stops stay aligned.
     */
    public static final int[] PRO_GRADIENT;
    public static final float[] PRO_STOPS;
    /**
     * Radial glow drawn over the pro card background, fading to fully transparent at the outer
     * stop.
     */
    public static final int[] PRO_GLOW;
    public static final float[] PRO_GLOW_STOPS;
    /**
     * Diagonal border colors. onDraw passes null positions, so the colors are spread evenly.
     */
    public static final int[] PRO_BORDER;
    /**
     * Vertical offsets in dp of the three lines in the manage icon, measured from the button
     * center.
     */
    public static final float[] MANAGE_DIAL_Y;

    static {
        new PathInterpolator(0.32f, 0.72f, 0f, 1f);
        Color.rgb(28, 28, 28);
        MANAGE_BG = Color.rgb(36, 36, 36);
        Color.rgb(17, 17, 17);
        Color.argb(132, 255, 255, 255);
        Color.argb(28, 255, 255, 255);
        ACCENT = Color.rgb(92, 74, 250);
        PRO_GRADIENT = new int[] {Color.rgb(17, 16, 27), Color.rgb(23, 20, 43), Color.rgb(41, 32, 90)};
        PRO_STOPS = new float[] {0f, .62f, 1f};
        PRO_GLOW = new int[] {Color.argb(112, 160, 92, 255), Color.argb(38, 106, 50, 200), Color.argb(0, 106, 50, 200)};
        PRO_GLOW_STOPS = new float[] {0f, .46f, 1f};
        PRO_BORDER = new int[] {Color.argb(132, 160, 92, 255), Color.argb(30, 106, 50, 200), Color.argb(86, 41, 32, 90)};
        MANAGE_DIAL_Y = new float[] {-4.33f, 0f, 4.33f};
    }

    public final View dismissButton;
    public final EditText searchField;
    public final Set pendingLoads = Collections.synchronizedSet(new HashSet<>());
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle shared by onDraw, drawThumbnail and drawSliderIcon. Each caller overwrites
     * it before use, so its value does not survive a call to another draw helper.
     */
    public final RectF tmpRect = new RectF();
    public final RectF defaultRect = new RectF();
    public final RectF titleRect = new RectF();
    public final RectF headerRect = new RectF();
    /**
     * Holds the result of adjustHitRect, which returns this same instance. A second call
     * overwrites the first result, so callers use it at once.
     */
    public final RectF hitRect = new RectF();
    public final Path iconPath = new Path();
    public final float[] tmpFloats = new float[3];
    public final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
    public final Typeface brandTypeface;
    public final AtomicBoolean started = new AtomicBoolean();
    public final AnchorMenuView anchorMenu;
    public final BackLensSelection anchorState = new BackLensSelection();
    public final CameraCapabilities2 catalog;
    public final RecipeOptions optionResolver;
    public final UiContract thumbnails;
    public final OverScroller scroller;
    /**
     * Master list of touch targets in creation order: fixed toolbar items first, then the
     * favorite, photo and video rows, then lens and setting rows. Within a row this order is also
     * the left-to-right layout order and the hit-test order.
     */
    public final ArrayList<TouchTargetController> items = new ArrayList<>();
    /**
     * Tag to item, filled by rebuildIndex. When two items share a tag, the later one wins.
     */
    public final HashMap<String, TouchTargetController> itemsByTag = new HashMap<>();
    public final IdentityHashMap<View, TouchTargetController> itemsByView = new IdentityHashMap<>();
    public final IdentityHashMap<View, ItemCategory> groupsByView = new IdentityHashMap<>();
    /**
     * Image path to a bitmask. Bits 1 to 5 mark the rows the image appears in, and bit 0 marks the
     * current selection or a fixed icon.
     */
    public final HashMap<String, Integer> itemKeys = new HashMap<>();
    public final EnumMap<ItemCategory, ArrayList<TouchTargetController>> itemsByCategory = new EnumMap<>(ItemCategory.class);
    /**
     * Despite the name, holds each row's maximum horizontal scroll in pixels. layoutCategory
     * writes it and maxScroll reads it first.
     */
    public final EnumMap<ItemCategory, Float> categoryWidths = new EnumMap<>(ItemCategory.class);
    /**
     * Each row's band across the viewport width. relayout empties them all before restacking, and
     * an empty band hides the row's strip and skips its header in onDraw.
     */
    public final EnumMap<ItemCategory, RectF> categoryRects = new EnumMap<>(ItemCategory.class);
    /**
     * The same band widened by the row's maximum scroll, so the strip view spans the whole
     * scrollable content.
     */
    public final EnumMap<ItemCategory, RectF> categoryViewRects = new EnumMap<>(ItemCategory.class);
    public final EnumMap<ItemCategory, View> categoryViews = new EnumMap<>(ItemCategory.class);
    /**
     * Twelve page views per row strip. updateCategory treats child i as the i-th viewport-wide
     * page.
     */
    public final EnumMap<ItemCategory, ArrayList<View>> categoryChildLists = new EnumMap<>(ItemCategory.class);
    /**
     * Row scroll at the last prefetch pass. updateCategory skips prefetching until the row moves
     * 32 dp away from it.
     */
    public final EnumMap<ItemCategory, Float> categoryBaselines = new EnumMap<>(ItemCategory.class);
    /**
     * First and last strip pages made visible at the last pass, so child visibility and layer
     * types change only when that range changes.
     */
    public final EnumMap<ItemCategory, Integer> categoryFirstVisible = new EnumMap<>(ItemCategory.class);
    public final EnumMap<ItemCategory, Integer> categoryLastVisible = new EnumMap<>(ItemCategory.class);
    public final long createdAtMs = SystemClock.elapsedRealtime();
    public final CacheEntry gestureState = new CacheEntry();
    /**
     * Posted when a gesture ends. Any queued copy is removed first, so only one is pending.
     */
    public final DispatchRunnable settleRunnable = new DispatchRunnable(17, gestureState);
    public final ToolbarActionRunnable tapRunnable = new ToolbarActionRunnable(this, 6);
    public final float density;
    public final PriorityTaskRunner imageCache;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final FilterPresetSelector state;
    public final ToolbarActionRunnable hideRunnable;
    public final ToolbarActionRunnable invalidateRunnable;
    public BillingPeriod profileSettings;
    public boolean proEnabled;
    public String planId;
    public boolean prefetchEnabled = true;
    /**
     * Forces the next relayout even at an unchanged size. Both rebuild methods set it, and
     * relayout clears it at its end.
     */
    public boolean layoutDirty = true;
    public int lastWidth = -1;
    public int lastHeight = -1;
    /**
     * Bounds the pro gradients were built for. NaN never equals a float, so the first draw always
     * builds them.
     */
    public float cachedProLeft = Float.NaN;
    public float cachedProTop = Float.NaN;
    public float cachedProRight = Float.NaN;
    public float cachedProBottom = Float.NaN;
    public LinearGradient proGradient;
    public RadialGradient proGlow;
    public LinearGradient proBorderGradient;
    /**
     * Horizontal scroll of each row in pixels. It is read and written only through scrollOf and
     * setScroll, by category ordinal.
     */
    public float favoriteScroll;
    public float photoScroll;
    public float videoScroll;
    public float accessoryScroll;
    public float lensScroll;
    public float contentHeight;
    /**
     * Vertical page scroll. A drag may push it below zero or past maxScrollY for rubber banding,
     * until a release clamps it or springs it back.
     */
    public float scrollY;
    /**
     * When set, blocks new bitmap loads, prefetching and the anchor menu.
     */
    public boolean suppressed;
    public float touchDownX;
    public float touchDownY;
    public float scrollYAtDown;
    public float categoryScrollAtDown;
    /**
     * System insets. This class only reads them: it shifts child layout and drawing by insetLeft
     * and insetTop and shrinks the usable area by all four.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    /**
     * 1 while a drag is undecided, 2 once it scrolls a row horizontally, 3 once it scrolls the
     * page vertically, as the touch methods use it.
     */
    public int gestureMode = 1;
    public boolean firstMeasureLogged;
    public boolean firstLayoutLogged;
    public boolean aspectsInitialized;
    /**
     * True while the OverScroller drives scrollY. computeScroll steps the scroller only while this
     * is set.
     */
    public boolean scrollerRunning;
    public boolean firstDrawLogged;
    public boolean moved;
    public boolean touchInBottomBar;
    public VelocityTracker velocityTracker;
    public ItemCategory touchCategory = ItemCategory.NONE;
    /**
     * Row whose ValueAnimator is running, or NONE. cancelScroll and finishScroll clamp this row
     * when it stops.
     */
    public ItemCategory animatingCategory = ItemCategory.NONE;
    public ValueAnimator idleAnimator;
    public ValueAnimator settleAnimator;
    /**
     * Link to the hosting activity used by close. While it is null, close does nothing.
     */
    public MediaExporter hostRef;

    public CameraPickerScene(
        final CameraPickerActivity activity,
        final FilterPresetSelector state,
        final CameraCapabilities2 catalog,
        final boolean proEnabled,
        final BillingPeriod profileSettings,
        final RecipeOptions optionResolver
    ) {
        super(activity);
        hideRunnable = new ToolbarActionRunnable(this, 7);
        invalidateRunnable = new ToolbarActionRunnable(this, 8);
        // Fails before any child view exists. Every later step, including the text watcher and the
        // initial item build, reads state.
        if (state == null) {
            throw new IllegalArgumentException("Picker state is required");
        }
        this.state = state;
        this.catalog = catalog;
        this.proEnabled = proEnabled;
        // A plan description is kept only when pro is enabled. Without pro, buildSubtitle returns
        // before reading it.
        this.profileSettings = proEnabled ? profileSettings : null;
        this.optionResolver = optionResolver;
        this.thumbnails = new UiContract(activity, 2);
        density = activity.getResources().getDisplayMetrics().density;
        imageCache = new PriorityTaskRunner(new ResourceBitmapLoader(activity), new ViewInsetsListener(this));
        // Double-checked lazy load. The fast path reads the volatile field, and the check is
        // repeated under the class lock so concurrent constructors load the font once. If the
        // asset fails to load, the system rounded bold family is cached instead, so the failure is
        // logged only once.
        Typeface rounded = sharedRoundedTypeface;
        if (rounded == null) {
            synchronized (CameraPickerScene.class) {
                rounded = sharedRoundedTypeface;
                if (rounded == null) {
                    try {
                        rounded = Typeface.createFromAsset(activity.getAssets(), "fonts/mm_picker_nunito_bold.ttf");
                    } catch (final RuntimeException error) {
                        Log.w("MMPickerTypography", "rounded_font_unavailable", error);
                        rounded = Typeface.create("sans-serif-rounded", Typeface.BOLD);
                    }
                    sharedRoundedTypeface = rounded;
                }
            }
        }
        brandTypeface = rounded;
        final ViewConfiguration configuration = ViewConfiguration.get(activity);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(activity);
        // ViewGroups skip onDraw by default. Clearing this flag makes the custom drawing run.
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        setTag("camera.picker.scene");
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        searchField = new EditText(activity);
        searchField.setTag("camera.picker.search");
        ViewUtils.applyTextStyle(searchField, 11);
        searchField.setTextColor(Color.WHITE);
        searchField.setHintTextColor(Color.argb(122, 255, 255, 255));
        searchField.setHint(R.string.search_placeholder);
        searchField.setTextSize(15f);
        searchField.setTypeface(mediumTypeface);
        // Placeholder padding in raw pixels. relayout replaces it with 41 dp and 38 dp.
        searchField.setPadding(40, 0, 38, 0);
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.addTextChangedListener(new TextChangeWatcher(this, state));
        addView(searchField);

        dismissButton = new View(activity);
        dismissButton.setTag("camera.picker.dismissButton");
        dismissButton.setContentDescription(activity.getString(R.string.back));
        dismissButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        dismissButton.setClickable(true);
        dismissButton.setFocusable(true);
        dismissButton.setBackground(null);
        dismissButton.setEnabled(false);
        dismissButton.setOnClickListener(new ClickActionListener(6, this));
        dismissButton.setOnTouchListener(new TouchDispatcher(4, this));
        addView(dismissButton);
        dismissButton.postDelayed(new ToolbarActionRunnable(this, 9), 400L);

        // Only the five scrolling rows get a strip view. NONE has none, so categoryViews,
        // categoryChildLists and groupsByView return null for it.
        for (final ItemCategory category : new ItemCategory[] {
            ItemCategory.FAVORITE,
            ItemCategory.PHOTO,
            ItemCategory.VIDEO,
            ItemCategory.ACCESSORY,
            ItemCategory.LENS
        }) {
            categoryRects.put(category, new RectF());
            categoryViewRects.put(category, new RectF());
            final ArrayList<View> children = new ArrayList<>();
            final StripLayout strip = new StripLayout(this, activity, children);
            strip.setWillNotDraw(true);
            strip.setClipChildren(true);
            strip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            strip.setClickable(false);
            strip.setFocusable(false);
            // Each child stands for one viewport-wide page. updateCategory caps the page count at
            // this number.
            for (int index = 0; index < 12; index++) {
                final View child = new ToolIconView(this, activity, category, index);
                child.setWillNotDraw(false);
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                child.setClickable(false);
                child.setFocusable(false);
                children.add(child);
                strip.addView(child);
            }
            categoryViews.put(category, strip);
            categoryChildLists.put(category, children);
            groupsByView.put(strip, category);
            addView(strip);
        }

        // Added last, so until something calls bringToFront it sits above the other children.
        anchorMenu = new AnchorMenuView(activity, new ViewInsetsListener(this));
        addView(anchorMenu);

        textPaint.setTypeface(regularTypeface);
        textPaint.setLetterSpacing(0f);

        // Runs after every fixed child view exists, because it creates the item views and then
        // indexes them.
        rebuildTopItems();
        loadBitmap(1, "UIAssets/Promotion/icon_mmpro.png");
        final String selectedKey = (String) state.selectedKey;
        final ArrayList<List<String>> groups = new ArrayList<>();
        // Three groups of model ids, in row order: visible, top and secondary items.
        groups.add(extractBaseKeys(state.getVisibleItems()));
        groups.add(extractBaseKeys(state.getTopItems()));
        groups.add(extractBaseKeys(state.getSecondaryItems()));
        // Insertion order decides load order. The selected key is added first, so it is queued
        // before its neighbours.
        final Set<String> candidates = new LinkedHashSet<>();
        if (selectedKey != null && !selectedKey.isEmpty()) {
            candidates.add(selectedKey);
        }
        // Preload the icons around the current selection in every group.
        final int radius = Math.max(0, 5);
        final ArrayList<String> selected;
        if (radius == 0) {
            selected = new ArrayList<>(candidates);
        } else {
            for (final List<String> group : groups) {
                if (group == null || group.isEmpty()) {
                    continue;
                }
                final int current = selectedKey == null ? -1 : group.indexOf(selectedKey);
                // Places a window of radius keys around the selection and slides it to stay inside
                // the group. Size 20 with the selection at 10: start = max(0, min(10 − 2, 15)) =
                // 8, end 13, so keys 8 to 12. With no selection in the group the window starts at
                // 0. A group of 3 gives start 0, end 3.
                final int start = Math.max(0, Math.min(current < 0 ? 0 : current - (radius - 1) / 2, Math.max(0, group.size() - radius)));
                final int end = Math.min(group.size(), start + radius);
                for (int index = start; index < end; index++) {
                    final String key = group.get(index);
                    if (key != null && !key.isEmpty()) {
                        candidates.add(key);
                    }
                }
            }
            selected = new ArrayList<>(candidates);
        }
        for (final String key : selected) {
            final String iconPath = CameraMediaUtils.getCameraIconPath(key);
            // Priority 1 for the selected model's icon and 2 for its neighbours. loadBitmap only
            // passes the priority on to the runner.
            loadBitmap(key.equals(selectedKey) ? 1 : 2, iconPath);
        }
    }

    /**
     * Null-tolerant check by the owner view's tag, which rebuildTopItems sets on the apply item.
     */
    public static boolean isApplyButton(final TouchTargetController item) {
        return item != null && "camera.picker.apply".equals(item.owner.getTag());
    }

    /**
     * Null-tolerant, so relayout can call it for fixed items that were not created.
     */
    public static void placeRect(final TouchTargetController item, final RectSpec spec) {
        if (item != null) {
            item.bounds.set(spec.left, spec.top, spec.right, spec.bottom);
        }
    }

    /**
     * Setting a translation invalidates the view. The 0.01 px tolerance skips writes on the
     * repeated calls made every scroll frame.
     */
    public static void translateIfChanged(final View view, final float x, final float y) {
        if (Math.abs(view.getTranslationX() - x) > 0.01f) {
            view.setTranslationX(x);
        }
        if (Math.abs(view.getTranslationY() - y) > 0.01f) {
            view.setTranslationY(y);
        }
    }

    /**
     * Icon lookup for setting items, in priority order: the cell's hint icon, the setting's own
     * icon, then one fixed tile for aspect items and another for everything else.
     */
    public static String resolveSettingIcon(final TouchTargetController item) {
        if (item == null) {
            return null;
        }
        final String hint = item.hintText;
        if (hint != null) {
            return hint;
        }
        final SettingOptionModel setting = item.tracker;
        if (setting != null) {
            return setting.getIconPath();
        }
        if ("aspect".equals(item.primaryText)) {
            return "UIAssets/Settings/OptionTiles/option_aspect.png";
        }
        return "UIAssets/Settings/OptionTiles/option_filter.png";
    }

    /**
     * Maps an item kind to the asset it draws. Kinds 2 and 5 use the camera model icon and kind 3
     * the lens icon. Kind 4 uses the selected profile's icon for the profile cell, otherwise
     * resolveSettingIcon. Fixed items (kind 1) and items missing the needed model yield null.
     */
    public static String resolveImageKey(final TouchTargetController item) {
        if (item != null) {
            final int kind = item.index;
            if (kind == 2 || kind == 5) {
                final CameraModel model = item.style;
                if (model != null) {
                    return CameraMediaUtils.getCameraIconPath(model.id);
                }
            }
            if (kind == 3) {
                final LensType lens = item.model;
                if (lens != null) {
                    return lens.getIconPath();
                }
            }
            if (kind == 4) {
                if ("profile".equals(item.primaryText)) {
                    final CameraOption option = item.layout;
                    if (option != null) {
                        return option.iconPath;
                    }
                }
                return resolveSettingIcon(item);
            }
        }
        return null;
    }

    /**
     * Always saves the canvas, pressed or not, so each call must be matched by exactly one
     * restore. A pressed item shrinks to 96 percent about its center.
     */
    public static void applyPressedScale(final Canvas canvas, final TouchTargetController item) {
        canvas.save();
        if (item.owner.isPressed()) {
            final RectF bounds = item.bounds;
            canvas.scale(0.96f, 0.96f, bounds.centerX(), bounds.centerY());
        }
    }

    /**
     * Null lists and null models are skipped, so the result may be shorter than the input but is
     * never null.
     */
    public static ArrayList<String> extractBaseKeys(final List<CameraModel> models) {
        final ArrayList<String> keys = new ArrayList<>();
        if (models != null) {
            for (final CameraModel model : models) {
                if (model != null) {
                    keys.add(model.id);
                }
            }
        }
        return keys;
    }

    /**
     * Rebuilds every derived map from items. It also clears the per-row caches (maximum scrolls,
     * prefetch baselines, visible page ranges) so the next relayout and updateCategory recompute
     * them.
     */
    public final void rebuildIndex() {
        itemsByCategory.clear();
        categoryWidths.clear();
        categoryBaselines.clear();
        categoryFirstVisible.clear();
        categoryLastVisible.clear();
        itemsByTag.clear();
        itemsByView.clear();
        itemKeys.clear();
        // Every non-NONE category gets a bucket, even an empty one. Fixed items have none, so
        // itemsOf(NONE) returns the shared empty list.
        for (final ItemCategory category : ItemCategory.values()) {
            if (category != ItemCategory.NONE) {
                itemsByCategory.put(category, new ArrayList<>());
            }
        }
        for (final TouchTargetController item : items) {
            final List<TouchTargetController> categoryItems = itemsByCategory.get(item.host);
            if (categoryItems != null) {
                categoryItems.add(item);
            }
            final View owner = item.owner;
            itemsByView.put(owner, item);
            final Object tagValue = owner.getTag();
            if (tagValue instanceof String) {
                itemsByTag.put((String) tagValue, item);
            }
            final String imageKey = resolveImageKey(item);
            if (imageKey == null) {
                continue;
            }
            // Bit per category the image appears in; bit 0 marks the current selection.
            int mask = 1;
            // Example: an icon used in the rows with ordinals 1 and 2 gets 2 | 4 = 6, and 7 if its
            // model is the selection. Categories outside ordinals 1 to 5 keep only bit 0.
            switch (item.host.ordinal()) {
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 8;
                    break;
                case 4:
                    mask = 16;
                    break;
                case 5:
                    mask = 32;
                    break;
                default:
                    break;
            }
            final CameraModel model = item.style;
            // model.id is the receiver, so a null selection compares false here.
            if (model != null && model.id.equals((String) state.selectedKey)) {
                mask |= 1;
            }
            itemKeys.put(imageKey, mask | itemKeys.getOrDefault(imageKey, 0));
        }
        // The two fixed toolbar icons are written with put, which replaces any mask built up
        // above, so each ends as exactly 1.
        itemKeys.put("UIAssets/Promotion/icon_mmpro.png", 1);
        itemKeys.put("UIAssets/CameraControls/icon_setting.png", 1);
    }

    /**
     * Invalidates the row's visible strip pages. A category without a strip, such as NONE, does
     * nothing.
     */
    public final void invalidateCategory(final ItemCategory category) {
        final List<View> children = categoryChildLists.get(category);
        if (children == null) {
            return;
        }
        for (final View child : children) {
            if (child.getVisibility() == View.VISIBLE) {
                child.invalidate();
            }
        }
    }

    /**
     * Tests overlap in content coordinates against the viewport widened by margin on both sides; a
     * negative margin counts as zero. Scroll 300, viewport 400, margin 96: items overlapping 204
     * to 796 count as near.
     */
    public final boolean isNearViewport(final TouchTargetController item, final ItemCategory category, final float margin) {
        if (item == null) {
            return false;
        }
        final float left = scrollOf(category) - Math.max(0f, margin);
        final float right = scrollOf(category) + viewportWidth() + Math.max(0f, margin);
        return item.bounds.right >= left && item.bounds.left <= right;
    }

    /**
     * Lays out one child at its bounds converted to view coordinates by adding the insets, after
     * adjustHitRect may grow them. A zero-area rectangle still lays the view out but makes it
     * INVISIBLE, which is how an empty clear button or strip drops out of touch and accessibility.
     */
    public final void layoutItem(final View child, final RectF bounds) {
        final RectF hitBounds = adjustHitRect(child, bounds, getWidth(), getHeight());
        final int left = Math.round(hitBounds.left) + insetLeft;
        final int top = Math.round(hitBounds.top) + insetTop;
        final int right = Math.round(hitBounds.right) + insetLeft;
        final int bottom = Math.round(hitBounds.bottom) + insetTop;
        final boolean visible = bounds.width() > 0f && bounds.height() > 0f;
        child.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        child.layout(left, top, right, bottom);
    }

    /**
     * Places one row's items left to right from a 20 dp lead (10 dp for text rows). It stores the
     * row's maximum scroll, clamps the current scroll to it, and returns the row's bottom so the
     * next row stacks below. regularWidth and compactWidth are in dp. compactWidth also sets the
     * frame height of image rows and each item's corner radius.
     */
    public final float layoutCategory(final ItemCategory category, final float top, final float regularWidth, final float compactWidth, final CategoryLayout metrics) {
        final List<TouchTargetController> items = itemsOf(category);
        // Lens and accessory rows show text labels and use the compact slot metrics.
        final boolean text = category == ItemCategory.LENS || category == ItemCategory.ACCESSORY;
        final float bottom = (text ? metrics.compactBottom : metrics.regularBottom) + top;
        final RectF viewBounds = categoryRects.get(category);
        if (viewBounds != null) {
            viewBounds.set(0f, top, viewportWidth(), bottom);
        }
        final float cursorY = metrics.rowTop + top;
        final float slotHeight = text ? metrics.compactHeight : metrics.regularHeight;
        final float gap = scaleForDensity(category == ItemCategory.PHOTO ? 4.2f : 4f, density);
        // Frame height in dp is 68 for text rows, otherwise compactWidth plus 36. For the photo
        // row that is 48.4 + 36 = 84.4 dp. The frame is centred vertically inside the slot height.
        final float frame = scaleForDensity(text ? 68f : 7f + compactWidth + 29f, density);
        final float row = (slotHeight - frame) / 2f + cursorY;
        float cursorX = scaleForDensity(text ? 10f : 20f, density);
        for (int index = 0; index < items.size(); index++) {
            final TouchTargetController item = items.get(index);
            final float targetWidth;
            if (text) {
                textPaint.setTypeface(boldTypeface);
                textPaint.setTextSize(scaleForDensity(10f, density));
                // Text width in dp is the label width plus 10, at least max(44, regularWidth) and
                // at most max(that, 112). With regularWidth 54, a 30 dp label gives 54 and a 150
                // dp label gives 112.
                final float labelDp = textPaint.measureText(labelOf(item)) / Math.max(0.01f, density);
                final float minimum = Math.max(44f, regularWidth);
                targetWidth = Math.min(Math.max(minimum, Math.max(0f, labelDp) + 10f), Math.max(minimum, 112f));
            } else {
                targetWidth = regularWidth;
            }
            final float width = scaleForDensity(targetWidth, density);
            item.bounds.set(cursorX, row, cursorX + width, row + frame);
            item.cornerRadius = compactWidth;
            cursorX += width + gap;
        }
        // The trailing gap is dropped, and the lead is added back as end padding. Density 1, three
        // 70 dp items, 4 dp gaps, lead 20: the cursor ends at 242, end is 238, and max = max(0, 20
        // + 238 − viewport), which is 0 for a 400 px viewport.
        final float end = items.isEmpty() ? 0f : cursorX - gap;
        final float max = Math.max(0f, scaleForDensity(text ? 10f : 20f, density) + end - viewportWidth());
        categoryWidths.put(category, max);
        final RectF viewRect = categoryViewRects.get(category);
        if (viewRect != null) {
            viewRect.set(0f, top, Math.max(0f, max) + Math.max(0f, viewportWidth()), bottom);
        }
        // Runs after categoryWidths is updated, so clampScroll's maxScroll sees the new limit and
        // an existing scroll shrinks with the content.
        clampScroll(category, CameraPhotoUtils.clampToRange(scrollOf(category), max));
        return bottom;
    }

    public final String localize(final String key) {
        return StringResources.localize(getContext(), key);
    }

    /**
     * Only clickable fixed items grow. Row items, non-clickable views and empty bounds come back
     * unchanged. Otherwise each side grows to at least 44 dp, is re-centred, and is kept inside
     * the inner area; the result is the shared hitRect.
     */
    public final RectF adjustHitRect(final View view, final RectF bounds, final int width, final int height) {
        final TouchTargetController item = itemsByView.get(view);
        if (bounds == null || bounds.isEmpty() || item == null || item.host != ItemCategory.NONE || !view.isClickable()) {
            return bounds;
        }
        // Grow small fixed buttons to a minimum touch target, kept inside the content area.
        final float left = bounds.left;
        final float top = bounds.top;
        final float right = bounds.right;
        final float bottom = bounds.bottom;
        final float minimum = scaleForDensity(44f, density);
        final float availableWidth = innerWidth(width);
        final float availableHeight = innerHeight(height);
        final float hitWidth = Math.max(0f, availableWidth);
        final float hitHeight = Math.max(0f, availableHeight);
        final float originalWidth = Math.max(0f, right - left);
        final float originalHeight = Math.max(0f, bottom - top);
        // Example at density 2: a 40 px button centred at x = 60 grows to 88 px with left 60 − 44
        // = 16. Centred at x = 20, its left would be −24 and clamps to 0.
        final float expandedWidth = Math.min(hitWidth, Math.max(originalWidth, Math.max(0f, minimum)));
        final float expandedHeight = Math.min(hitHeight, Math.max(originalHeight, Math.max(0f, minimum)));
        final float expandedLeft = Math.max(0f, Math.min(Math.max(0f, hitWidth - expandedWidth), (left + right) * 0.5f - expandedWidth * 0.5f));
        final float expandedTop = Math.max(0f, Math.min(Math.max(0f, hitHeight - expandedHeight), (top + bottom) * 0.5f - 0.5f * expandedHeight));
        hitRect.set(expandedLeft, expandedTop, expandedWidth + expandedLeft, expandedHeight + expandedTop);
        return hitRect;
    }

    /**
     * Creates the owner view and adds it to the scene. The caller must add the returned item to
     * items and run rebuildIndex before it can be found or laid out.
     */
    public final TouchTargetController createItem(
        final String tag,
        final String description,
        final int kind,
        final ItemCategory category,
        final CameraModel model,
        final CameraOption option,
        final Runnable action
    ) {
        final View owner = new View(getContext());
        owner.setTag(tag);
        owner.setContentDescription(description);
        owner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Without an action the view is neither clickable nor focusable, which also keeps
        // adjustHitRect from enlarging it. The touch listener is attached either way.
        owner.setClickable(action != null);
        owner.setFocusable(action != null);
        owner.setBackground(null);
        owner.setOnTouchListener(new TouchHandler(this, category, 0));
        if (action != null) {
            owner.setOnClickListener(new ClickHandler2(this, category, action, 0));
        }
        addView(owner);
        return new TouchTargetController(owner, kind, category, model, option);
    }

    /**
     * Returns a bitmap when one is ready, otherwise null, and starts a decode as a side effect.
     * Callers such as onDraw call it every frame, so repeated misses only reprioritise the queued
     * task instead of queueing another.
     */
    public final Bitmap loadBitmap(final int priority, final String key) {
        final PriorityTaskRunner runner = imageCache;
        final boolean allowLoad = prefetchEnabled && !suppressed;
        if (key != null && !key.isEmpty()) {
            final Bitmap cached = (Bitmap) runner.pendingTasks.get(key);
            // The runner's pendingTasks map holds finished bitmaps. While the runner is paused or
            // the key is decoding, the call returns whatever is stored, possibly null, without
            // scheduling.
            if (cached != null || runner.paused || runner.activeTasks.contains(key)) {
                return cached;
            }
            // A hit in the shared decoder cache is copied into this runner's map, so later calls
            // hit the first check.
            final Bitmap found = ResourceBitmapLoader.getCached(key);
            if (found != null) {
                runner.pendingTasks.put(key, found);
                return found;
            }
            if (allowLoad) {
                // Loads run only when prefetching is on and the scene is not suppressed. A key
                // that already has a queued task just gets the new priority.
                final BitmapDecodeTask existing = (BitmapDecodeTask) runner.tasksByKey.get(key);
                if (existing != null) {
                    runner.reprioritize(existing, priority);
                    return null;
                }
                final BitmapDecodeTask task = new BitmapDecodeTask(runner, key, priority, runner.sequence.getAndIncrement());
                // putIfAbsent settles a race with another thread that queued the same key between
                // the get and here. The loser adopts the winner's task.
                final BitmapDecodeTask raced = (BitmapDecodeTask) runner.tasksByKey.putIfAbsent(key, task);
                if (raced != null) {
                    runner.reprioritize(raced, priority);
                    return null;
                }
                try {
                    runner.executor.execute(task);
                    return null;
                } catch (final RejectedExecutionException error) {
                    // A rejected task is removed from the key map so a later call can queue it
                    // again.
                    runner.tasksByKey.remove(key, task);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Without pro, returns a single fixed string. With pro, returns the base label plus " · " and
     * a plan label when selectPlanLabel returns a nonzero resource id. A missing plan description
     * gives 0 and just the base label.
     */
    public final String buildSubtitle() {
        if (!proEnabled) {
            return getContext().getString(2131690558);
        }
        final String label = getContext().getString(2131690666);
        final BillingPeriod settings = profileSettings;
        final int selected = settings == null
            ? 0
            : MediaPublisher.selectPlanLabel(true, settings, planId);
        if (selected == 0) {
            return label;
        }
        return util.MessageBuilder.start(label, " \u00b7 ").append(getContext().getString(selected)).toString();
    }

    /**
     * Unlike invalidateCategory, a category without a strip falls back to invalidating the whole
     * scene on the next frame.
     */
    public final void postInvalidateCategory(final ItemCategory category) {
        final List<View> children = categoryChildLists.get(category);
        if (children == null) {
            postInvalidateOnAnimation();
            return;
        }
        for (final View child : children) {
            if (child.getVisibility() == View.VISIBLE) {
                child.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Takes y in content coordinates. A row claims from 22 dp above any item's top (its header
     * area) to 6 dp below its bottom. Rows are checked top to bottom and the first match wins. A
     * row with no items never matches.
     */
    public final ItemCategory categoryAtY(final float y) {
        for (final ItemCategory category : new ItemCategory[] {
            ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO, ItemCategory.ACCESSORY, ItemCategory.LENS
        }) {
            for (final TouchTargetController item : itemsOf(category)) {
                if (y >= item.bounds.top - scaleForDensity(22f, density)
                    && y <= scaleForDensity(6f, density) + item.bounds.bottom) {
                    return category;
                }
            }
        }
        return ItemCategory.NONE;
    }

    /**
     * Uses the value stored by layoutCategory when present. Before layout it estimates from the
     * last item's right edge plus 20 dp of end padding, never below zero.
     */
    public final float maxScroll(final ItemCategory category) {
        final Float precomputed = categoryWidths.get(category);
        if (precomputed != null) {
            return precomputed;
        }
        final List<TouchTargetController> items = itemsOf(category);
        if (items.isEmpty()) {
            return 0f;
        }
        final float overflow = items.get(items.size() - 1).bounds.right - viewportWidth();
        return Math.max(0f, scaleForDensity(20f, density) + overflow);
    }

    /**
     * Never null: categories without a bucket, including NONE, get an immutable empty list.
     */
    public final List<TouchTargetController> itemsOf(final ItemCategory category) {
        final List<TouchTargetController> result = itemsByCategory.get(category);
        return result == null ? Collections.<TouchTargetController>emptyList() : result;
    }

    /**
     * Ordinals 1 to 5 map to the five rows. Any other category, such as NONE, reads 0, and
     * setScroll ignores it.
     */
    public final float scrollOf(final ItemCategory category) {
        switch (category.ordinal()) {
            case 1:
                return favoriteScroll;
            case 2:
                return photoScroll;
            case 3:
                return videoScroll;
            case 4:
                return accessoryScroll;
            case 5:
                return lensScroll;
            default:
                return 0f;
        }
    }

    /**
     * Replaces only the lens and accessory rows, which depend on the selected preset. The fixed
     * items and the three model rows keep their views and scroll positions.
     */
    public final void rebuildDynamicItems() {
        // Walks backwards so that removing by index does not skip the next element.
        for (int index = items.size() - 1; index >= 0; index--) {
            final TouchTargetController item = items.get(index);
            if (item.host == ItemCategory.LENS || item.host == ItemCategory.ACCESSORY) {
                removeView(item.owner);
                items.remove(index);
            }
        }
        // Lens items are added before setting items, the same order rebuildTopItems uses.
        addLensItems(state.getSelectedPreset());
        addSettingItems(state.getSelectedPreset());
        rebuildIndex();
        layoutDirty = true;
        requestLayout();
        invalidate();
        for (final ItemCategory category : categoryChildLists.keySet()) {
            invalidateCategory(category);
        }
    }

    /**
     * Full rebuild. Every owner view is removed, and all items are recreated in the fixed order
     * that defines items. The indexes, layout and drawing are then refreshed.
     */
    public final void rebuildTopItems() {
        for (final TouchTargetController item : items) {
            removeView(item.owner);
        }
        items.clear();
        final FilterPresetSelector state = this.state;
        addFixedItem("camera.picker.pro", getContext().getString(2131690556) + ", " + buildSubtitle(), new ToolbarActionRunnable(this, 0));
        addFixedItem("camera.picker.manage", getContext().getString(2131690540), new ToolbarActionRunnable(this, 1));
        addFixedItem("camera.picker.settings", getContext().getString(2131689540), new ToolbarActionRunnable(this, 2));
        final TouchTargetController order = addFixedItem("camera.picker.fixedOrder", getContext().getString(2131690530), new ToolbarActionRunnable(this, 3));
        // The order toggle mirrors the catalog's keepDefaultOrder flag in two places: the item's
        // pressed state, which onDraw reads, and the view's selected state for accessibility.
        order.pressed = ((CameraCatalog) state.smoothed).keepDefaultOrder;
        order.owner.setSelected(order.pressed);
        addFixedItem("camera.picker.samples", getContext().getString(2131690566), new ToolbarActionRunnable(this, 4));
        addFixedItem("camera.picker.searchClear", getContext().getString(2131690498), new ToolbarActionRunnable(this, 5));
        // Created without an action, so its view is not clickable. It is also hidden from
        // accessibility.
        addFixedItem("camera.picker.apply", getContext().getString(2131690499), null).owner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addOptionItems(state.getVisibleItems(), ItemCategory.FAVORITE, "favorite");
        addOptionItems(state.getTopItems(), ItemCategory.PHOTO, "photo");
        addOptionItems(state.getSecondaryItems(), ItemCategory.VIDEO, "video");
        addLensItems(state.getSelectedPreset());
        addSettingItems(state.getSelectedPreset());
        rebuildIndex();
        layoutDirty = true;
        requestLayout();
        invalidate();
        for (final ItemCategory category : categoryChildLists.keySet()) {
            invalidateCategory(category);
        }
    }

    /**
     * Idempotent: a second call finds null and returns.
     */
    public final void recycleVelocityTracker() {
        if (velocityTracker == null) {
            return;
        }
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * The radius is given in dp and scaled for density here.
     */
    public final void drawRoundBox(final float radius, final int color, final Canvas canvas, final RectF bounds) {
        final Paint fill = fillPaint;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        canvas.drawRoundRect(bounds, scaleForDensity(radius, density), scaleForDensity(radius, density), fill);
    }

    /**
     * Removing first coalesces repeated requests into one run on the next animation frame.
     */
    public final void scheduleInvalidate() {
        removeCallbacks(invalidateRunnable);
        postOnAnimation(invalidateRunnable);
    }

    /**
     * Returns the y, within the inner area, where the bottom bar starts, which is also the height
     * of the scrolling viewport. Density 3, inner height 2400, no bottom inset: 2400 − round(42 +
     * 174) = 2184. Never below 1.
     */
    public final int bottomBarHeight(final int height) {
        final int actual = innerHeight(height);
        final float applyHeight = scaleForDensity(58f, density);
        return Math.max(1, actual - Math.round(bottomInset() + applyHeight));
    }

    /**
     * Accepts only a value listed in the model's aspectValues. Null or unknown values are ignored
     * without writing. A match is stored under the model id, and the setting rows are rebuilt so
     * the aspect cell shows it.
     */
    public final void saveAspect(final CameraModel model, final String value) {
        final String[] options = model.aspectValues;
        if (value == null) {
            return;
        }
        for (final String option : options) {
            if (value.equals(option)) {
                getContext().getSharedPreferences("mm-camera-aspects-v1", Context.MODE_PRIVATE)
                    .edit()
                    .putString(model.id, value)
                    .apply();
                rebuildDynamicItems();
                scheduleInvalidate();
                return;
            }
        }
    }

    /**
     * Ignores a model that is not in presets, is hidden in the catalog, or is already selected.
     * Otherwise it saves the previous preset's profile value under "<id>.profile" when that value
     * is still valid, then resolves the new profile. It rebuilds every item, because selection
     * marks and the setting rows depend on the selection.
     */
    public final void selectProfile(final CameraModel model) {
        if (model == null) {
            return;
        }
        final FilterPresetSelector state = this.state;
        final LinkedHashMap presets = (LinkedHashMap) state.presets;
        final String id = model.id;
        final CameraModel selected = (CameraModel) presets.get(id);
        if (selected == null
            || ((LinkedHashSet) ((CameraCatalog) state.smoothed).hiddenIds).contains(id)
            || id.equals((String) state.selectedKey)) {
            return;
        }
        final CameraModel previous = state.getSelectedPreset();
        if (previous != null && FilterPresetSelector.hasOption(previous, (String) state.selectedValue)) {
            ((LinkedHashMap) state.profiles).put(previous.id.concat(".profile"), (String) state.selectedValue);
        }
        state.selectedKey = id;
        state.selectedValue = state.resolveProfile(selected);
        // Marks the selection as changed. close persists the key only while this is set.
        state.active = true;
        rebuildTopItems();
        scheduleInvalidate();
    }

    /**
     * Selects only an option that exists on the selected preset and passes the pro rule for that
     * preset and option. Otherwise nothing changes.
     */
    public final void selectLens(final String selection) {
        final FilterPresetSelector state = this.state;
        final CameraModel selectedPreset = state.getSelectedPreset();
        final CameraOption option = selectedPreset == null ? null : CameraPickerActivity.findOptionByKey(selectedPreset, selection);
        if (option != null && CameraPhotoUtils.isEnabledWhen(selectedPreset.requiresPro, option.builtIn, proEnabled)) {
            state.selectOption(selection);
            rebuildDynamicItems();
            scheduleInvalidate();
        }
    }

    /**
     * Same as selectLens without the pro check: any option that exists on the selected preset is
     * selected.
     */
    public final void selectLensByKey(final String key) {
        final FilterPresetSelector state = this.state;
        final CameraModel model = state.getSelectedPreset();
        if (model == null || CameraPickerActivity.findOptionByKey(model, key) == null) {
            return;
        }
        state.selectOption(key);
        rebuildDynamicItems();
        scheduleInvalidate();
    }

    /**
     * Text for text-row items. Profile cells show the selected profile, aspect cells the stored
     * aspect, other setting cells their cell text or localized title, and lens items their
     * localized name. Anything else yields an empty string, which layoutCategory measures as zero
     * width.
     */
    public final String labelOf(final TouchTargetController item) {
        if (item != null) {
            final int kind = item.index;
            if (kind == 4 && "profile".equals(item.primaryText)) {
                return profileLabel();
            }
            if (kind == 4 && "aspect".equals(item.primaryText)) {
                return currentAspect(item.style);
            }
            if (kind == 4) {
                final String text = item.secondaryText;
                if (text != null) {
                    return text;
                }
            }
            if (kind == 4) {
                final SettingOptionModel setting = item.tracker;
                if (setting != null) {
                    return localize(setting.getTitle(getContext()));
                }
            }
            final LensType lens = item.model;
            if (lens != null) {
                return localize(lens.getLocalizedName(getContext()));
            }
        }
        return "";
    }

    /**
     * Returns the stored aspect only while it is still one of the model's options, otherwise the
     * first option. A stored "4:3" with options {"3:2", "1:1"} gives "3:2". A null model or an
     * empty option list gives an empty string.
     */
    public final String currentAspect(final CameraModel model) {
        if (model != null) {
            final String[] options = model.aspectValues;
            if (options.length != 0) {
                final String stored = getContext().getSharedPreferences("mm-camera-aspects-v1", Context.MODE_PRIVATE)
                    .getString(model.id, model.defaultAspect);
                if (stored != null) {
                    for (final String option : options) {
                        if (stored.equals(option)) {
                            return stored;
                        }
                    }
                }
                return options[0];
            }
        }
        return "";
    }

    /**
     * Built fresh from string resources on each call. addSettingItems calls it once for each cell
     * that needs labels.
     */
    public final UiState buildLabels() {
        return new UiState(getContext().getString(2131690807), getContext().getString(2131689541),
            getContext().getString(2131690593), getContext().getString(2131690539),
            getContext().getString(2131690505), getContext().getString(2131690516),
            getContext().getString(2131690543));
    }

    /**
     * Falls back to a fixed string when no option is selected.
     */
    public final String profileLabel() {
        final CameraOption option = state.getSelectedOption();
        if (option == null) {
            return getContext().getString(2131690500);
        }
        return localize(option.name);
    }

    /**
     * Each model becomes a kind-2 item tagged "camera.picker.<prefix>.<id>", with a tap action and
     * a long-press listener. The same id twice in one list yields the same tag, and itemsByTag
     * keeps the later item.
     */
    public final void addOptionItems(final List<CameraModel> models, final ItemCategory category, final String prefix) {
        for (final CameraModel model : models) {
            final String tag = Messages.ShapeFactory.newBuilder("camera.picker.", prefix, ".").append(model.id).toString();
            final String description = localize(model.name);
            final CameraTask action = new CameraTask(24, this, model);
            final TouchTargetController item = createItem(tag, description, 2, category, model, null, action);
            item.owner.setOnLongClickListener(new FavoriteLongClickListener(this, model, category));
            items.add(item);
        }
    }

    /**
     * Computes the scroll that centres the selected model in the row, clamped with the row's
     * maximum. Returns fallback when the row does not contain the selection.
     */
    public final float centerTarget(final ItemCategory category, final float fallback) {
        float center = Float.NaN;
        for (final TouchTargetController item : itemsOf(category)) {
            final CameraModel model = item.style;
            if (model != null && model.id.equals((String) state.selectedKey)) {
                center = item.bounds.centerX();
                break;
            }
        }
        final float width = viewportWidth();
        final float maximum = maxScroll(category);
        if (!Float.isFinite(center)) {
            return fallback;
        }
        // Centre 900 with a 400 px viewport gives 900 − 200 = 700 before clamping.
        return CameraPhotoUtils.clampToRange(center - Math.max(0f, width) * 0.5f, maximum);
    }

    /**
     * Steps only the vertical OverScroller. Row scrolling runs on ValueAnimator and never enters
     * here. When the scroller finishes, on this frame or a later one, finishScroll clamps and
     * redraws.
     */
    @Override
    public final void computeScroll() {
        if (scrollerRunning) {
            if (!scroller.computeScrollOffset()) {
                finishScroll();
                return;
            }
            scrollY = scroller.getCurrY();
            syncScrollViews();
            postInvalidateOnAnimation();
            if (scroller.isFinished()) {
                finishScroll();
            }
        }
    }

    /**
     * Adds one kind-3 item per lens in the preset's profile. Only known lens kinds get an action
     * and are enabled. The pro rule does not disable an item; it only adds a note to its spoken
     * description.
     */
    public final void addLensItems(final CameraModel model) {
        if (model == null) {
            return;
        }
        final TripleList band = catalog.getProfile(model.id);
        final WorkflowHolder handler = state.buildDisplay(band);
        for (final LensType lens : (List<LensType>) band.primary) {
            final boolean known = LensAccessory.isKnownKind(lens.key);
            final boolean requiresPro = model.requiresPro;
            final boolean builtIn = lens.builtIn;
            final boolean enabled = known;
            final CameraTask action = enabled ? new CameraTask(23, this, lens) : null;
            final TouchTargetController item = createItem(
                "camera.picker.lens." + lens.key,
                localize(lens.getLocalizedName(getContext())),
                3,
                ItemCategory.LENS,
                model,
                null,
                action
            );
            item.model = lens;
            item.enabled = enabled;
            // pressed marks the lens that matches the display editor's current kind.
            item.pressed = lens.key.equals(((LensAccessory) handler.editor).kind);
            item.owner.setEnabled(enabled);
            // Disabled items get a reason string appended to their accessibility description.
            if (!enabled) {
                int reason = 0;
                if (!LensAccessory.isKnownKind(lens.key)) {
                    reason = 2131690529;
                } else if (!CameraPhotoUtils.isEnabledWhen(requiresPro, builtIn, proEnabled)) {
                    reason = 2131690557;
                }
                item.owner.setContentDescription(
                    localize(lens.getLocalizedName(getContext())) + ". " + getContext().getString(reason)
                );
            } else if (!CameraPhotoUtils.isEnabledWhen(requiresPro, builtIn, proEnabled)) {
                item.owner.setContentDescription(
                    localize(lens.getLocalizedName(getContext())) + ". " + getContext().getString(2131690557)
                );
            }
            items.add(item);
        }
    }

    /**
     * Runs after the children are drawn, so it paints over them. A black rectangle covers the
     * bottom bar from headerRect down, hiding rows scrolled beneath it. The apply button's circle
     * and chevron are then drawn on top in inset-shifted coordinates.
     */
    @Override
    public final void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        final Paint fill = fillPaint;
        fill.setColor(Color.BLACK);
        // headerRect is in inner coordinates, so insetTop is added here because the canvas is not
        // translated yet.
        canvas.drawRect(0f, insetTop + headerRect.top, getWidth(), getHeight(), fill);
        canvas.translate(insetLeft, insetTop);
        final TouchTargetController apply = findItem("camera.picker.apply");
        if (apply == null) {
            canvas.restore();
            return;
        }
        // The save inside applyPressedScale and the save above are undone by the two restores at
        // the end. The early return above needs only one.
        applyPressedScale(canvas, apply);
        fill.setColor(Color.rgb(20, 20, 20));
        final RectF bounds = apply.bounds;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), scaleForDensity(29f, density), fill);
        final float cx = bounds.centerX();
        final float cy = bounds.centerY();
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(scaleForDensity(2.5f, density));
        fill.setStrokeCap(Paint.Cap.ROUND);
        fill.setColor(Color.WHITE);
        iconPath.reset();
        // Downward chevron: 9 dp out and 4 dp up on each side, with its tip 5 dp below centre.
        iconPath.moveTo(cx - scaleForDensity(9f, density), cy - scaleForDensity(4f, density));
        iconPath.lineTo(cx, cy + scaleForDensity(5f, density));
        iconPath.lineTo(cx + scaleForDensity(9f, density), cy - scaleForDensity(4f, density));
        canvas.drawPath(iconPath, fill);
        fill.setStrokeCap(Paint.Cap.BUTT);
        fill.setStyle(Paint.Style.FILL);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Adds one kind-4 accessory item per secondary setting the preset uses. Each item's label,
     * icon, selected state and spoken text come from a cell built for its setting key. Items are
     * created without an action; ClickHandler2 then wraps a task built with the cell type.
     */
    public final void addSettingItems(final CameraModel model) {
        if (model == null) {
            return;
        }
        final String modelId = model.id;
        final TripleList band = this.catalog.getProfile(modelId);
        final FilterPresetSelector state = this.state;
        final String values = (String) state.selectedValue;
        final FilmFilterSettings resolved = optionResolver.buildRecipe(modelId, values);
        for (final SettingOptionModel setting : (List<SettingOptionModel>) band.secondary) {
            boolean filter = false;
            // The filter cell applies when the preset has more than one option, or exactly one
            // while its option keys include "color_profile".
            if ("MMOptionFilterCellModel".equals(setting.key)) {
                final CameraOption[] options = model.options;
                if (options.length != 0) {
                    if (options.length > 1) {
                        filter = true;
                    } else {
                        for (final String optionKey : model.optionKeys) {
                            if ("color_profile".equals(optionKey)) {
                                filter = true;
                                break;
                            }
                        }
                    }
                }
            }
            String settingKey = setting.key;
            // A ratio cell needs the model to offer aspects. Time cells cover resolution, fps and
            // audio.
            final boolean ratio = ("MMOptionRatioCellModel".equals(settingKey) || "MMOptionK88RatioCellModel".equals(settingKey)) && model.aspectValues.length > 0;
            final boolean time = "MMOptionResolutionCellModel".equals(settingKey) || "MMOptionFpsCellModel".equals(settingKey) || "MMOptionAudioCellModel".equals(settingKey);
            final List optionKeys = CameraPhotoUtils.getCellOptionKeys(modelId, settingKey);
            // A setting that is none of these and has no cell option keys is skipped entirely.
            if (!filter && !ratio && !time && optionKeys.isEmpty()) {
                continue;
            }
            // Reduces to 1 for a filter cell, 2 for a ratio cell and 3 for every other cell, since
            // ratio is true only for ratio keys.
            final int type = "MMOptionFilterCellModel".equals(settingKey) && filter ? 1
                : !"MMOptionRatioCellModel".equals(settingKey) && !"MMOptionK88RatioCellModel".equals(settingKey) || !ratio ? 3
                : 2;
            final TouchTargetController item = createItem(
                "camera.picker.setting." + settingKey,
                localize(setting.getTitle(getContext())),
                4,
                ItemCategory.ACCESSORY,
                model,
                filter ? state.getSelectedOption() : null,
                null
            );
            final app.camera.CameraTask task = new app.camera.CameraTask(this, type, setting, item, 0);
            final View owner = item.owner;
            owner.setClickable(true);
            owner.setFocusable(true);
            owner.setOnClickListener(new ClickHandler2(this, item, task, 1));
            // labelOf and resolveImageKey branch on this tag.
            item.primaryText = filter ? "profile" : (ratio ? "aspect" : (time ? "capture" : "recipe"));
            item.tracker = setting;
            item.enabled = true;
            owner.setEnabled(true);
            CameraCatalog cell;
            if (filter) {
                final CameraOption selectedProfile = state.getSelectedOption();
                final String label = selectedProfile == null ? localize(setting.getTitle(getContext())) : localize(selectedProfile.name);
                final String existingState = selectedProfile == null ? "UIAssets/Common/Selection/icon_none.png" : selectedProfile.iconPath;
                final boolean active = selectedProfile != null;
                final UiState labels = buildLabels();
                final int trailing = OptionCells.DEFAULT_VALUE;
                cell = new CameraCatalog(active ? label : labels.noneLabel, existingState, active ? label : labels.noneLabel, active);
            } else if (ratio) {
                final String label = currentAspect(model);
                final String icon = setting.getIconPath();
                final int ratioType = OptionCells.DEFAULT_VALUE;
                cell = new CameraCatalog(label, icon, label, true);
            } else if (time) {
                // Time cells read stored video settings only for ExtendedRecipe models. Other
                // models get an inactive cell with no status text.
                if (model instanceof ExtendedRecipe) {
                    final VideoSettings video = thumbnails.readSettings((ExtendedRecipe) model);
                    final String label = localize(setting.getTitle(getContext()));
                    final String icon = setting.getIconPath();
                    final UiState labels = buildLabels();
                    cell = OptionCells.createCell(setting.key, video.fps, video.resolution, video.audioEnabled, label, icon, labels);
                } else {
                    final String label = localize(setting.getTitle(getContext()));
                    final String icon = setting.getIconPath();
                    cell = new CameraCatalog(label, icon, "", false);
                }
            } else {
                String label = localize(setting.getTitle(getContext()));
                final String icon = setting.getIconPath();
                final UiState labels = buildLabels();
                final PromptState prompt = new PromptState(this, model);
                final int routeType = OptionCells.DEFAULT_VALUE;
                if (settingKey == null) {
                    settingKey = "";
                }
                // Current control values of the resolved recipe. A missing map is treated as
                // empty, so every lookup below falls back to its default.
                Map<String, String> live = resolved.controlValues;
                if (live == null) {
                    live = Collections.<String, String>emptyMap();
                }
                String safeText = "";
                String status = labels.noneLabel;
                switch (settingKey) {
                    // Both speeds default to "2" when absent. The visible text joins them with a
                    // middle dot and the spoken text with a comma.
                    case "MMOptionSlideStorySpeedCellModel": {
                        String leftSpeed = live.get("speed");
                        String rightSpeed = "2";
                        if (leftSpeed == null) {
                            leftSpeed = "2";
                        }
                        final String jitter = live.get("speed_jitter");
                        if (jitter != null) {
                            rightSpeed = jitter;
                        }
                        final String primaryLabel = prompt.formatLabel("speed", leftSpeed) + " \u00b7 " + prompt.formatLabel("speed_jitter", rightSpeed);
                        final String spokenLabel = prompt.formatLabel("speed", leftSpeed) + ", " + prompt.formatLabel("speed_jitter", rightSpeed);
                        cell = new CameraCatalog(primaryLabel, icon, spokenLabel, true);
                        break;
                    }
                    case "MMOptionLightleakCellModel": {
                        String percentText = live.get("light_leak_percentage");
                        if (percentText == null) {
                            percentText = "0";
                        }
                        int percent = 0;
                        // An unparseable value stays 0, and the result is clamped to 0..100. "150"
                        // gives 100 and an active cell; "0" or "abc" gives an inactive cell with
                        // the unformatted title.
                        try {
                            percent = Integer.parseInt(percentText);
                        } catch (final RuntimeException error) {
                        }
                        final int clamped = Math.max(0, Math.min(100, percent));
                        if (clamped > 0) {
                            label = String.format(labels.lightLeakFormat, label, clamped);
                        }
                        final boolean active = clamped > 0;
                        cell = new CameraCatalog(label, icon, clamped + "%", active);
                        break;
                    }
                    case "MMOptionRemoveBorderCellModel":
                        cell = OptionCells.createSwitchCell("borderless", live, label, icon, labels);
                        break;
                    // On when any of the three lock keys is "on". The title then switches to the
                    // lock label and the status to the on label.
                    case "MMOptionLockCellModel": {
                        final boolean locked = "on".equals(live.get("lock"))
                            || "on".equals(live.get("lock_white_balance"))
                            || "on".equals(live.get("lock_exposure"));
                        if (locked) {
                            label = labels.lockLabel;
                        }
                        if (locked) {
                            status = labels.onLabel;
                        }
                        cell = new CameraCatalog(label, icon, status, locked);
                        break;
                    }
                    case "MMOptionM3DZoomCellModel":
                        cell = OptionCells.createValueCell("d3d_zoom_effect", live, icon, prompt, false);
                        break;
                    case "MMOptionInstFrameCellModel":
                    case "MMOptionMSlideFrameCellModel":
                    case "MMOption135NEFrameCellModel":
                    case "MMOptionM67FrameCellModel":
                        cell = OptionCells.createValueCell("frame_type", live, icon, prompt, false);
                        break;
                    case "MMOptionK88FrameCellModel":
                        cell = OptionCells.createToggleCell(new String[] {"border", "perforation", "halation", "random_angle"}, live, label, icon, labels);
                        break;
                    case "MMOptionSpeedCellModel":
                        cell = OptionCells.createValueCell("speed", live, icon, prompt, false);
                        break;
                    case "MMOptionHalationCellModel":
                        cell = OptionCells.createSwitchCell("halation", live, label, icon, labels);
                        break;
                    case "MMOption135PatternCellModel":
                        cell = OptionCells.createValueCell("pattern", live, icon, prompt, false);
                        break;
                    // An absent style means "off", which shows a fixed off icon. Other styles map
                    // to an asset name; for example "lcd" gives ".../timestamp_lcddot.png", "dcr"
                    // has its own path, and unmapped styles use their own name.
                    case "MMOptionTimestampCellModel": {
                        String mode = live.get("timestamp_style");
                        if (mode == null) {
                            mode = "off";
                        }
                        if ("off".equals(mode)) {
                            cell = new CameraCatalog(label, "UIAssets/Settings/OptionTiles/option_datestamp_off.png", status, false);
                            break;
                        }
                        final String reference = prompt.formatLabel("timestamp_style", mode);
                        final String assetMode = "vcr".equals(mode) ? "tape90_mono"
                            : "cpm35".equals(mode) ? "c35" : "lcd".equals(mode) ? "lcddot" : mode;
                        final String asset = "dcr".equals(mode)
                            ? "UIAssets/Settings/Timestamps/icon_timestamp_dvretro.png"
                            : Messages.ShapeFactory.concat("UIAssets/Settings/Timestamps/timestamp_", assetMode, ".png");
                        if (reference != null) {
                            safeText = reference;
                        }
                        final String formatted = String.format(labels.timestampFormat, safeText);
                        cell = new CameraCatalog(formatted, asset, reference, true);
                        break;
                    }
                    // An absent grade means "off". Any other grade is appended to the title and
                    // shown as the status.
                    case "MMOptionBlackMistCellModel": {
                        String grade = live.get("recipe132_black_mist_grade");
                        if (grade == null) {
                            grade = "off";
                        }
                        final boolean off = "off".equals(grade);
                        final boolean enabledMist = !off;
                        if (!off) {
                            label = Messages.ShapeFactory.concat(label, " ", grade);
                        }
                        if (!off) {
                            status = grade;
                        }
                        cell = new CameraCatalog(label, icon, status, enabledMist);
                        break;
                    }
                    case "MMOptionCCDNoiseCellModel":
                        cell = OptionCells.createSwitchCell("recipe132_ccd_noise_enabled", live, label, icon, labels);
                        break;
                    case "MMOptionMonoClassicFrameCellModel":
                        cell = OptionCells.createValueCell("frame_style", live, icon, prompt, false);
                        break;
                    case "MMOptionJitterCellModel":
                        cell = OptionCells.createSwitchCell("random_angle", live, label, icon, labels);
                        break;
                    case "MMOptionOldFilmFrameCellModel":
                        cell = OptionCells.createToggleCell(new String[] {"border", "grain"}, live, label, icon, labels);
                        break;
                    case "MMOptionDVRetroScanLineRuntime":
                        cell = OptionCells.createValueCell("scan_line", live, icon, prompt, false);
                        break;
                    // Reuses the value cell's text and icon and wraps the text in the mode format.
                    // The extra flag is set only for one model id.
                    case "MMOptionModeCellModel": {
                        final CameraCatalog modeCell = OptionCells.createValueCell("mode", live, icon, prompt, "mm_video_mmovie".equals(modelId));
                        final String modeValue = (String) modeCell.secondaryText;
                        if (modeValue != null) {
                            safeText = modeValue;
                        }
                        final String modeLabel = String.format(labels.modeFormat, safeText);
                        final String modeIcon = (String) modeCell.hintText;
                        cell = new CameraCatalog(modeLabel, modeIcon, modeValue, true);
                        break;
                    }
                    // Unlisted keys get an inactive cell that repeats the title.
                    default:
                        cell = new CameraCatalog(label, icon, label, false);
                        break;
                }
            }
            // The cell's secondaryText, hintText and active fields become the item's label, icon
            // and selected state. Its extra text becomes the spoken suffix after the title.
            item.secondaryText = (String) cell.secondaryText;
            item.hintText = (String) cell.hintText;
            item.pressed = cell.active;
            owner.setSelected(cell.active);
            owner.setContentDescription(localize(setting.getTitle(getContext())) + ". " + (String) cell.extra);
            items.add(item);
        }
    }

    /**
     * Clamps to [0, maxScroll]. With a maximum of 300, 350 becomes 300 and −20 becomes 0.
     */
    public final void clampScroll(final ItemCategory category, final float value) {
        setScroll(category, Math.max(0f, Math.min(maxScroll(category), value)));
    }

    /** Drops the thumbnail decodes that have not started yet; a running one finishes and is discarded. */
    public final void cancelPendingLoads() {
        imageCache.executor.getQueue().clear();
        // Clearing the key map lets a later loadBitmap call queue those keys again.
        imageCache.tasksByKey.clear();
    }

    /** Recycles the decoded thumbnails that only this scene holds once it is torn down. */
    public final void releaseThumbnails() {
        for (final Object raw : imageCache.pendingTasks.entrySet()) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) raw;
            final Object value = entry.getValue();
            // Bitmaps still held by the shared decode cache are left for later scenes.
            if (entry.getKey() instanceof String && ResourceBitmapLoader.getCached((String) entry.getKey()) == value) {
                continue;
            }
            // Only bitmaps not already recycled are recycled here.
            if (value instanceof Bitmap && !((Bitmap) value).isRecycled()) {
                ((Bitmap) value).recycle();
            }
        }
        imageCache.pendingTasks.clear();
    }

    /**
     * Commits and leaves the picker through the host activity. The selection is saved only when
     * selectProfile marked it active and a key exists, and the flag is cleared first.
     * finishRequested prevents a second finish when close runs again.
     */
    public final void close() {
        final MediaExporter holder = hostRef;
        if (holder == null) {
            return;
        }
        final CameraPickerActivity activity = (CameraPickerActivity) holder.host;
        final FilterPresetSelector selector = activity.selectionState;
        if (selector.active) {
            final String key = (String) selector.selectedKey;
            if (key != null) {
                selector.active = false;
                ((CameraCatalog) selector.smoothed).saveSelection(key);
            }
        }
        activity.saveAndReturnResult();
        if (!activity.finishRequested) {
            activity.finishRequested = true;
            activity.finish();
            activity.overridePendingTransition(2130772011, 2130772010);
        }
    }

    /**
     * Counterpart of scrollOf. Categories outside ordinals 1 to 5 are ignored.
     */
    public final void setScroll(final ItemCategory category, final float value) {
        switch (category.ordinal()) {
            case 1:
                favoriteScroll = value;
                break;
            case 2:
                photoScroll = value;
                break;
            case 3:
                videoScroll = value;
                break;
            case 4:
                accessoryScroll = value;
                break;
            case 5:
                lensScroll = value;
                break;
            default:
                break;
        }
    }

    /**
     * Moves a row's strip by the row scroll and the page scroll, then shows only the strip pages
     * near the scroll position. Finally it prefetches thumbnails for items near the viewport.
     */
    public final void updateCategory(final ItemCategory category) {
        final View group = categoryViews.get(category);
        if (group == null) {
            return;
        }
        translateIfChanged(group, -scrollOf(category), -scrollY);
        final List<View> children = categoryChildLists.get(category);
        if (children != null && !children.isEmpty()) {
            // Only the strip pages around the scroll position stay visible and layered.
            final int page = Math.max(1, viewportWidth());
            // Pages are viewport-wide, and the count rounds the strip width up and is capped at
            // the child count. Viewport 400, strip 1500: ceil(1500/400) = 4 pages.
            final int pageCount = Math.min(children.size(), Math.max(0, (group.getMeasuredWidth() + page - 1) / page));
            final float current = scrollOf(category);
            final float width = page;
            final int firstCount = Math.max(0, pageCount);
            int last = -1;
            final int first;
            if (firstCount == 0) {
                first = -1;
            } else {
                final float step = Math.max(1f, width);
                // One page of slack on each side. Scroll 900 with 4 pages: first = max(0, min(3,
                // 2) − 1) = 1, endPage = ceil(1300/400) − 1 = 3, last = min(3, 1 + 3) = 3. Pages 1
                // to 3 show, page 0 becomes INVISIBLE, and pages 4 to 11 become GONE.
                first = Math.max(0,
                    Math.min(firstCount - 1,
                        (int) Math.floor((Float.isFinite(current) ? Math.max(0f, current) : 0f) / step)) - Math.max(0, 1));
            }
            final float end = scrollOf(category);
            final int lastCount = Math.max(0, pageCount);
            if (lastCount != 0) {
                final float step = Math.max(1f, width);
                final int endPage = (int) Math.ceil(((Float.isFinite(end) ? Math.max(0f, end) : 0f) + step) / step) - 1;
                last = Math.min(lastCount - 1, Math.max(0, 1) + endPage);
            }
            final Integer oldFirst = categoryFirstVisible.get(category);
            final Integer oldLast = categoryLastVisible.get(category);
            // Visibility and layers are rewritten only when the range changes, not on every scroll
            // frame.
            if (oldFirst == null || oldLast == null || oldFirst != first || oldLast != last) {
                categoryFirstVisible.put(category, first);
                categoryLastVisible.put(category, last);
                for (int index = 0; index < children.size(); index++) {
                    final int visibility = index >= first && index <= last ? View.VISIBLE : index < pageCount ? View.INVISIBLE : View.GONE;
                    final View child = children.get(index);
                    if (child.getVisibility() != visibility) {
                        child.setVisibility(visibility);
                    }
                    // Visible pages get hardware layers. Pages that are no longer visible have
                    // their layers removed.
                    final int layerType = visibility == View.VISIBLE ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
                    if (child.getLayerType() != layerType) {
                        child.setLayerType(layerType, null);
                    }
                }
            }
        }
        // Prefetch runs only when loads are allowed and the row has moved at least 32 dp since the
        // last pass. The first pass after rebuildIndex always runs, because the baseline was
        // cleared.
        if (!suppressed && category != ItemCategory.NONE) {
            final float main = scrollOf(category);
            final Float baseline = categoryBaselines.get(category);
            if (baseline != null) {
                final float previous = baseline;
                final float threshold = scaleForDensity(32f, density);
                if (Float.isFinite(previous) && Float.isFinite(main) && Math.abs(main - previous) < Math.max(0f, threshold)) {
                    return;
                }
            }
            categoryBaselines.put(category, main);
            for (final TouchTargetController item : itemsOf(category)) {
                if (!isNearViewport(item, category, scaleForDensity(96f, density))) {
                    continue;
                }
                final String imageKey = resolveImageKey(item);
                if (imageKey != null) {
                    final PriorityTaskRunner runner = imageCache;
                    // Keys already held, queued or decoding are skipped. The rest load at priority
                    // 0.
                    if (runner.pendingTasks.containsKey(imageKey) || runner.tasksByKey.containsKey(imageKey) || runner.activeTasks.contains(imageKey)) {
                        continue;
                    }
                    loadBitmap(0, imageKey);
                }
            }
        }
    }

    /**
     * Row items are direct children of the scene, laid out at their unscrolled bounds. This shows
     * those within 48 dp of the viewport and shifts them by the row scroll and page scroll.
     * Off-screen items are only hidden and keep their last translation.
     */
    public final void cullCategory(final ItemCategory category) {
        if (category == ItemCategory.NONE) {
            return;
        }
        updateCategory(category);
        final float shiftX = -scrollOf(category);
        final float padding = scaleForDensity(48f, density);
        final int width = viewportWidth();
        for (final TouchTargetController item : itemsOf(category)) {
            final boolean visible = item.bounds.right + shiftX >= -padding && item.bounds.left + shiftX <= width + padding;
            final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            if (item.owner.getVisibility() != visibility) {
                item.owner.setVisibility(visibility);
            }
            if (visible) {
                translateIfChanged(item.owner, shiftX, -scrollY);
            }
        }
    }

    /**
     * Full refresh after layout or after a vertical stop. Strips are shown only for rows with a
     * band, fixed items follow scrollY, and every row is culled.
     */
    public final void updateAllCategories() {
        for (final Map.Entry<ItemCategory, View> entry : categoryViews.entrySet()) {
            final View group = entry.getValue();
            final RectF viewBounds = categoryRects.get(entry.getKey());
            final int visibility = viewBounds == null || viewBounds.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            if (group.getVisibility() != visibility) {
                group.setVisibility(visibility);
            }
            updateCategory(entry.getKey());
        }
        translateIfChanged(searchField, 0f, -scrollY);
        for (final TouchTargetController item : items) {
            if (item.host != ItemCategory.NONE) {
                continue;
            }
            final boolean applyButton = isApplyButton(item);
            if (item.owner.getVisibility() != View.VISIBLE) {
                item.owner.setVisibility(View.VISIBLE);
            }
            // The apply button is pinned to the bottom bar, so it never takes the page scroll.
            translateIfChanged(item.owner, 0f, applyButton ? 0f : -scrollY + 0f);
        }
        for (final ItemCategory category : new ItemCategory[] {ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO, ItemCategory.ACCESSORY, ItemCategory.LENS}) {
            cullCategory(category);
        }
    }

    /**
     * Opens the anchored action menu for a lens. anchorState.backLensId also serves as a busy
     * mark: it is set here and cleared below when the menu cannot open, so only one request is
     * honoured at a time.
     */
    public final void showAnchorMenu(
        final String lensId,
        final String menuTag,
        final View anchor,
        final ArrayList<ActionEvent> actions,
        final ResultCallback callback
    ) {
        // Nothing opens while suppressed, without an anchor, or with no actions.
        if (suppressed || anchor == null || actions.isEmpty()) {
            return;
        }
        final BackLensSelection selection = anchorState;
        if (selection.backLensId != null || lensId == null || lensId.isEmpty()) {
            return;
        }
        selection.backLensId = lensId;
        // Scrolling stops so the anchor does not move away from the menu.
        cancelScroll();
        cancelIdleAnimator();
        final int[] anchorPos = new int[2];
        final int[] scenePos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        getLocationOnScreen(scenePos);
        // The anchor rectangle is taken in scene coordinates by subtracting the scene's screen
        // position from the anchor's.
        final int left = anchorPos[0] - scenePos[0];
        final float top = anchorPos[1] - scenePos[1];
        final float right = anchor.getWidth() + left;
        final int topOffset = anchorPos[1] - scenePos[1];
        final float bottom = anchor.getHeight() + topOffset;
        final RectSpec spec = new RectSpec(left, top, right, bottom);
        final AnchorMenuView menu = anchorMenu;
        menu.bringToFront();
        final PromptState listener = new PromptState(this, callback);
        // The menu opens only when it is fully closed and at least one action is non-null.
        if (!menu.open && !menu.showing) {
            final ArrayList<ActionEvent> visibleActions = new ArrayList<>();
            for (final ActionEvent action : actions) {
                if (action != null) {
                    visibleActions.add(action);
                }
            }
            if (!visibleActions.isEmpty()) {
                menu.anchorRect = spec;
                menu.items = Collections.unmodifiableList(visibleActions);
                menu.dismissListener = listener;
                menu.open = true;
                menu.showing = true;
                // The open step (CanvasTask 1, after the first layout) runs only while this animation flag is set.
                menu.closing = true;
                menu.closeCommitted = false;
                menu.pendingOpenAnimation = true;
                menu.progress = 0f;
                menu.scale = 0.94f;
                menu.setContentDescription(menuTag);
                menu.removeAllViews();
                final ArrayList<View> itemViews = menu.actionViews;
                itemViews.clear();
                for (final ActionEvent action : (List<ActionEvent>) menu.items) {
                    // Only actions of kind 2 get a child view. Other kinds stay in menu.items
                    // without one.
                    if (action.kind != 2) {
                        continue;
                    }
                    final Context context = menu.getContext();
                    final View itemView = new View(context);
                    itemView.setTag("camera.picker.anchorMenu.item." + action.id);
                    itemView.setContentDescription(action.label);
                    itemView.setSelected(action.checked);
                    final boolean enabled = action.enabled;
                    itemView.setEnabled(enabled);
                    itemView.setClickable(enabled);
                    itemView.setFocusable(enabled);
                    itemView.setBackground(null);
                    itemView.setOnTouchListener(new TouchDispatcher(2, menu));
                    itemView.setOnClickListener(new app.camera.ClickActionListener(1, menu, action));
                    itemViews.add(itemView);
                    menu.addView(itemView);
                }
                menu.setVisibility(View.VISIBLE);
                menu.bringToFront();
                menu.requestFocus();
                menu.requestLayout();
                menu.invalidate();
                return;
            }
        }
        // Reached when the menu was already open or showing, or when every action was null. The
        // busy mark is released.
        selection.backLensId = null;
    }

    /**
     * Lighter than updateAllCategories, for frames of vertical scrolling. It updates the strips
     * and the search field but leaves fixed items and row item views alone.
     */
    public final void syncScrollViews() {
        for (final Map.Entry<ItemCategory, View> entry : categoryViews.entrySet()) {
            final View group = entry.getValue();
            final RectF viewBounds = categoryRects.get(entry.getKey());
            final int visibility = viewBounds != null && !viewBounds.isEmpty() ? View.VISIBLE : View.INVISIBLE;
            if (group.getVisibility() != visibility) {
                group.setVisibility(visibility);
            }
            updateCategory(entry.getKey());
        }
        translateIfChanged(searchField, 0f, -scrollY);
    }

    /**
     * Animates one row's scroll from start to end and returns whether an animation started. NONE,
     * a non-positive duration, or a gap of 0.01 px or less starts nothing. Any running row
     * animation is cancelled first.
     */
    public final boolean animateScrollTo(
        final ItemCategory category,
        final float start,
        final float end,
        final long duration,
        final boolean linear
    ) {
        if (category == ItemCategory.NONE || duration <= 0L || Math.abs(end - start) <= 0.01f) {
            return false;
        }
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        animatingCategory = category;
        // Clears the vertical flag so computeScroll stops stepping. The scroller itself is not
        // aborted here.
        scrollerRunning = false;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        settleAnimator = animator;
        animator.setDuration(duration);
        // Linear for flings, whose duration already models the decay. Otherwise an ease-out curve.
        animator.setInterpolator(linear ? new LinearInterpolator() : new PathInterpolator(0f, 0f, 0.58f, 1f));
        animator.addUpdateListener(new EasedAnimationListener(this, linear, duration, category, start, end));
        animator.addListener(new AnimationEndListener(this, category, end));
        animator.start();
        return true;
    }

    /**
     * Stops any row animation and vertical fling, then clamps whatever moved so no overscroll
     * remains.
     */
    public final void cancelScroll() {
        // The flags are captured first because cancelling resets them.
        final ItemCategory category = animatingCategory;
        final boolean vertical = scrollerRunning;
        final ValueAnimator animator = settleAnimator;
        if (animator != null) {
            settleAnimator = null;
            animatingCategory = ItemCategory.NONE;
            animator.cancel();
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        animatingCategory = ItemCategory.NONE;
        scrollerRunning = false;
        if (category != ItemCategory.NONE) {
            clampScroll(category, scrollOf(category));
            cullCategory(category);
        }
        if (vertical) {
            scrollY = CameraPhotoUtils.clampToRange(scrollY, maxScrollY());
            updateAllCategories();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Content height minus the viewport. 3000 px of content over a 2184 px viewport gives 816;
     * shorter content gives 0.
     */
    public final float maxScrollY() {
        return Math.max(0f, contentHeight - bottomBarHeight(getHeight()));
    }

    /**
     * Does nothing unless the idle animator exists and is running.
     */
    public final void cancelIdleAnimator() {
        if (idleAnimator != null && idleAnimator.isRunning()) {
            idleAnimator.cancel();
        }
    }

    /**
     * Fixed items are kind 1 with category NONE, so they join no row and get no horizontal scroll.
     */
    public final TouchTargetController addFixedItem(final String tag, final String description, final Runnable action) {
        final TouchTargetController item = createItem(tag, description, 1, ItemCategory.NONE, null, null, action);
        items.add(item);
        return item;
    }

    /**
     * Paints the page area above the bottom bar. The top section (pro card, toolbar buttons,
     * search box) is drawn when it is on screen, then each visible row's header and, for empty
     * rows, a placeholder message.
     */
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!firstDrawLogged) {
            firstDrawLogged = true;
            Log.i("MMPickerPerf", "scene_first_draw_ms=" + (SystemClock.elapsedRealtime() - createdAtMs));
        }
        canvas.save();
        canvas.translate(insetLeft, insetTop);
        final FilterPresetSelector state = this.state;
        final Paint fill = fillPaint;
        // Clipped to the viewport above the bottom bar, then shifted by scrollY, so everything
        // below uses content coordinates.
        canvas.clipRect(0f, 0f, viewportWidth(), bottomBarHeight(getHeight()));
        canvas.translate(0f, -scrollY);
        viewportWidth();
        final RectF titleRect = this.titleRect;
        final float viewportWidth = viewportWidth();
        // The whole top section is skipped once it has scrolled out of the clip.
        if (!canvas.quickReject(0f, 0f, viewportWidth, titleRect.bottom + scaleForDensity(2f, density), Canvas.EdgeType.AA)) {
            final TouchTargetController proButton = findItem("camera.picker.pro");
            final RectF border = tmpRect;
            if (proButton != null) {
                applyPressedScale(canvas, proButton);
                final RectF bounds = proButton.bounds;
                fill.setStyle(Paint.Style.FILL);
                fill.setAlpha(255);
                // The shaders depend on the card bounds, so they are rebuilt only when the bounds
                // change.
                if (proGradient == null || cachedProLeft != bounds.left || cachedProTop != bounds.top || cachedProRight != bounds.right || cachedProBottom != bounds.bottom) {
                    cachedProLeft = bounds.left;
                    cachedProTop = bounds.top;
                    cachedProRight = bounds.right;
                    cachedProBottom = bounds.bottom;
                    proGradient = new LinearGradient(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), PRO_GRADIENT, PRO_STOPS, Shader.TileMode.CLAMP);
                    proGlow = new RadialGradient(ExportUtils.CoordMapper.mapX(0.82f, bounds.left, bounds), bounds.top - scaleForDensity(12f, density), Math.max(scaleForDensity(120f, density), bounds.width() * 0.52f), PRO_GLOW, PRO_GLOW_STOPS, Shader.TileMode.CLAMP);
                    proBorderGradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, PRO_BORDER, null, Shader.TileMode.CLAMP);
                }
                fill.setShader(proGradient);
                canvas.drawRoundRect(bounds, scaleForDensity(24f, density), scaleForDensity(24f, density), fill);
                fill.setShader(proGlow);
                canvas.drawRoundRect(bounds, scaleForDensity(24f, density), scaleForDensity(24f, density), fill);
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(scaleForDensity(0.8f, density));
                fill.setShader(proBorderGradient);
                border.set(bounds);
                border.inset(scaleForDensity(0.5f, density), scaleForDensity(0.5f, density));
                canvas.drawRoundRect(border, scaleForDensity(23.5f, density), scaleForDensity(23.5f, density), fill);
                fill.setStyle(Paint.Style.FILL);
                fill.setShader(null);
                // Drawn only once decoded. Until then loadBitmap keeps the decode queued, and the
                // icon is absent for that frame.
                final Bitmap brand = loadBitmap(0, "UIAssets/Promotion/icon_mmpro.png");
                if (brand != null) {
                    final float size = scaleForDensity(48f, density);
                    border.set(bounds.left + scaleForDensity(20f, density), bounds.centerY() - size / 2f, bounds.left + scaleForDensity(20f, density) + size, bounds.centerY() + size / 2f);
                    canvas.drawBitmap(brand, null, border, fill);
                }
                drawLabel(canvas, "MM Pro", bounds.left + scaleForDensity(82f, density), bounds.top + scaleForDensity(29f, density), 21f, Color.WHITE, Paint.Align.LEFT, brandTypeface);
                drawLabel(canvas, buildSubtitle(), bounds.left + scaleForDensity(82f, density), bounds.top + scaleForDensity(50f, density), 13f, Color.rgb(169, 165, 180), Paint.Align.LEFT, mediumTypeface);
                final float cx = bounds.right - scaleForDensity(20f, density);
                final float cy = bounds.centerY();
                final int main = Color.rgb(180, 149, 232);
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(scaleForDensity(2.5f, density));
                fill.setStrokeCap(Paint.Cap.ROUND);
                fill.setStrokeJoin(Paint.Join.ROUND);
                fill.setColor(main);
                iconPath.reset();
                iconPath.moveTo(cx - scaleForDensity(3.5f, density), cy - scaleForDensity(7f, density));
                iconPath.lineTo(cx + scaleForDensity(3.5f, density), cy);
                iconPath.lineTo(cx - scaleForDensity(3.5f, density), cy + scaleForDensity(7f, density));
                canvas.drawPath(iconPath, fill);
                fill.setStrokeJoin(Paint.Join.MITER);
                fill.setStrokeCap(Paint.Cap.BUTT);
                fill.setStyle(Paint.Style.FILL);
                // Pairs with the save in applyPressedScale. Each button block below ends the same
                // way.
                canvas.restore();
            }
            // Filled white when the order is fixed, with the inner icon inverted to black.
            final TouchTargetController order = findItem("camera.picker.fixedOrder");
            if (order != null) {
                applyPressedScale(canvas, order);
                fill.setColor(order.pressed ? Color.WHITE : MANAGE_BG);
                final RectF bounds = order.bounds;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), scaleForDensity(21f, density), fill);
                final float cx = bounds.centerX();
                final float cy = bounds.centerY();
                final RectF box = new RectF(cx - scaleForDensity(6.5f, density), cy - scaleForDensity(1f, density), cx + scaleForDensity(6.5f, density), cy + scaleForDensity(8f, density));
                fill.setColor(order.pressed ? Color.BLACK : Color.WHITE);
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(scaleForDensity(1.8f, density));
                fill.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawRoundRect(box, scaleForDensity(2.5f, density), scaleForDensity(2.5f, density), fill);
                final RectF lid = new RectF(cx - scaleForDensity(4.5f, density), cy - scaleForDensity(7.5f, density), cx + scaleForDensity(4.5f, density), cy + scaleForDensity(2.5f, density));
                canvas.drawArc(lid, 180f, 180f, false, fill);
                fill.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + scaleForDensity(3.3f, density), scaleForDensity(1.15f, density), fill);
                fill.setStrokeCap(Paint.Cap.BUTT);
                canvas.restore();
            }
            final TouchTargetController samples = findItem("camera.picker.samples");
            if (samples != null) {
                applyPressedScale(canvas, samples);
                final RectF bounds = samples.bounds;
                drawRoundBox(21f, MANAGE_BG, canvas, bounds);
                final CameraModel selected = state.getSelectedPreset();
                if (selected != null) {
                    final Bitmap thumb = loadBitmap(0, CameraMediaUtils.getCameraIconPath(selected.id));
                    if (thumb != null) {
                        final float size = scaleForDensity(26.400002f, density);
                        final float cx = bounds.left + scaleForDensity(26f, density);
                        border.set(cx - size / 2f, bounds.centerY() - size / 2f, cx + size / 2f, bounds.centerY() + size / 2f);
                        canvas.drawBitmap(thumb, null, border, fill);
                    }
                }
                final String text = getContext().getString(R.string.samples_builtin);
                final float left = bounds.left + scaleForDensity(46f, density);
                final float width = Math.max(1f, bounds.right - scaleForDensity(14f, density) - left);
                final Paint paint = textPaint;
                paint.setTypeface(boldTypeface);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.WHITE);
                float fontSize = scaleForDensity(15f, density);
                final float minSize = scaleForDensity(10f, density);
                paint.setTextSize(fontSize);
                // Shrink the label until it fits the button.
                while (fontSize > minSize && paint.measureText(text) > width) {
                    // Each pass drops 0.5 dp. At density 2 that steps from 30 px down to at most
                    // 20 px in 1 px steps, so at most 10 passes.
                    fontSize = Math.max(minSize, fontSize - scaleForDensity(0.5f, density));
                    paint.setTextSize(fontSize);
                }
                // Centres the text vertically. ascent is negative, so subtracting half of ascent
                // plus descent moves the baseline below the centre.
                final float baseline = bounds.centerY() - (paint.ascent() + paint.descent()) / 2f;
                // The text is clipped to the button in case it still overflows at the minimum
                // size.
                final int clipState = canvas.save();
                canvas.clipRect(bounds);
                canvas.drawText(text, left, baseline, paint);
                canvas.restoreToCount(clipState);
                canvas.restore();
            }
            final TouchTargetController manage = findItem("camera.picker.manage");
            if (manage != null) {
                applyPressedScale(canvas, manage);
                fill.setColor(MANAGE_BG);
                final RectF bounds = manage.bounds;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), scaleForDensity(21f, density), fill);
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(scaleForDensity(2f, density));
                fill.setStrokeCap(Paint.Cap.ROUND);
                fill.setColor(Color.WHITE);
                for (final float value : MANAGE_DIAL_Y) {
                    canvas.drawLine(bounds.centerX() - scaleForDensity(9.25f, density), bounds.centerY() + scaleForDensity(value, density), bounds.centerX() + scaleForDensity(9.25f, density), bounds.centerY() + scaleForDensity(value, density), fill);
                }
                fill.setStrokeCap(Paint.Cap.BUTT);
                fill.setStyle(Paint.Style.FILL);
                canvas.restore();
            }
            final TouchTargetController gear = findItem("camera.picker.settings");
            if (gear != null) {
                applyPressedScale(canvas, gear);
                fill.setColor(MANAGE_BG);
                final RectF bounds = gear.bounds;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), scaleForDensity(21f, density), fill);
                final Bitmap bitmap = loadBitmap(0, "UIAssets/CameraControls/icon_setting.png");
                if (bitmap != null) {
                    final float size = scaleForDensity(24f, density);
                    border.set(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f, bounds.centerX() + size / 2f, bounds.centerY() + size / 2f);
                    canvas.drawBitmap(bitmap, null, border, fill);
                }
                canvas.restore();
            }
            // Search box background with a magnifier made of a circle and a handle line to its
            // lower right.
            drawRoundBox(8f, Color.rgb(28, 28, 28), canvas, titleRect);
            final float cx = titleRect.left + scaleForDensity(21.67f, density);
            final float cy = titleRect.centerY() + scaleForDensity(0.33f, density);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(scaleForDensity(2f, density));
            fill.setColor(Color.argb(122, 255, 255, 255));
            canvas.drawCircle(cx - scaleForDensity(1.5f, density), cy - scaleForDensity(1.5f, density), scaleForDensity(4.8f, density), fill);
            canvas.drawLine(cx + scaleForDensity(1.5f, density), cy + scaleForDensity(1.5f, density), cx + scaleForDensity(7.5f, density), cy + scaleForDensity(7.5f, density), fill);
            fill.setStyle(Paint.Style.FILL);
            // The clear button is drawn only when there is search text, matching relayout, which
            // gives it zero bounds otherwise.
            if (!((String) state.lastChoice).isEmpty()) {
                final TouchTargetController clear = findItem("camera.picker.searchClear");
                fill.setColor(Color.argb(117, 255, 255, 255));
                canvas.drawCircle(clear.bounds.centerX(), clear.bounds.centerY(), scaleForDensity(8f, density), fill);
                drawCenteredText(clear.bounds.centerX(), clear.bounds.centerY() + scaleForDensity(5f, density), 14f, Color.rgb(28, 28, 28), canvas, Paint.Align.CENTER, "\u00d7", true);
            }
        }
        // Row headers and empty-row messages. Rows with no band or outside the clip are skipped.
        for (final ItemCategory category : new ItemCategory[] { ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO, ItemCategory.ACCESSORY, ItemCategory.LENS }) {
            final RectF rect = categoryRects.get(category);
            if (rect == null || rect.isEmpty() || canvas.quickReject(0f, rect.top, viewportWidth(), rect.bottom, Canvas.EdgeType.AA)) {
                continue;
            }
            final int ordinal = category.ordinal();
            final String header =
                ordinal == 1 ? getContext().getString(2131690528) :
                ordinal == 2 ? getContext().getString(2131690553) :
                ordinal == 3 ? getContext().getString(2131690590) :
                ordinal == 4 ? getContext().getString(2131690538) :
                ordinal == 5 ? getContext().getString(2131690501) :
                "";
            drawLabel(canvas, header, scaleForDensity(20f, density), rect.top + scaleForDensity(14.5f, density), 12.5f, Color.argb(132, 255, 255, 255), Paint.Align.LEFT, mediumTypeface);
            if (itemsOf(category).isEmpty()) {
                final String empty =
                    ordinal == 1 ? getContext().getString(2131690547) :
                    ordinal == 2 ? getContext().getString(2131690549) :
                    ordinal == 3 ? getContext().getString(2131690551) :
                    ordinal == 4 ? getContext().getString(2131690548) :
                    ordinal == 5 ? getContext().getString(2131690546) :
                    "";
                drawCenteredText(
                    viewportWidth() / 2f,
                    rect.top + scaleForDensity(64f, density),
                    13f,
                    Color.argb(97, 255, 255, 255),
                    canvas,
                    Paint.Align.CENTER,
                    empty,
                    false
                );
            }
        }
        // Undoes the save at the start. Every button block has already restored its own save.
        canvas.restore();
    }

    /**
     * Never intercepts a DOWN, so child views still get taps. It records the gesture start and
     * begins velocity tracking, then intercepts on the first MOVE the classifier resolves to a
     * scroll. From then on onTouchEvent receives the events but never this DOWN, so it depends on
     * the state recorded here.
     */
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent event) {
        if (anchorMenu.open) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Whether any scroll was moving before cancelScroll below stops it.
            final boolean running = scrollerRunning || animatingCategory != ItemCategory.NONE || settleAnimator != null || !scroller.isFinished();
            removeCallbacks(settleRunnable);
            touchDownX = event.getX();
            touchDownY = event.getY();
            // Converts to content coordinates: subtract the top inset and add the page scroll. x
            // also adds the row's own scroll.
            final float localY = touchDownY - insetTop + scrollY;
            final ItemCategory category = categoryAtY(localY);
            TouchTargetController hit = null;
            if (category != ItemCategory.NONE) {
                final float localX = scrollOf(category) + (touchDownX - insetLeft);
                for (final TouchTargetController item : itemsOf(category)) {
                    if (item.enabled && item.owner.isClickable() && item.bounds.contains(localX, localY)) {
                        hit = item;
                        break;
                    }
                }
            }
            final boolean hadHit = hit != null;
            cancelScroll();
            // Marks the gesture when a running scroll was stopped by a touch that did not land on
            // an enabled, clickable row item.
            gestureState.pending = running && !hadHit;
            cancelIdleAnimator();
            // Touches that start in the bottom bar get no velocity tracker and are never
            // intercepted.
            touchInBottomBar = event.getY() >= bottomBarHeight(getHeight()) + insetTop;
            touchCategory = categoryAtY(event.getY() - insetTop + scrollY);
            scrollYAtDown = scrollY;
            categoryScrollAtDown = scrollOf(touchCategory);
            gestureMode = 1;
            moved = false;
            if (!touchInBottomBar) {
                recycleVelocityTracker();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return false;
            }
        } else if (touchInBottomBar) {
            // Bottom-bar gestures only reset state when they end.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                recycleVelocityTracker();
                removeCallbacks(settleRunnable);
                post(settleRunnable);
                moved = false;
                touchInBottomBar = false;
                gestureMode = 1;
                touchCategory = ItemCategory.NONE;
                return false;
            }
        } else {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                final float dx = event.getX() - touchDownX;
                final float dy = event.getY() - touchDownY;
                // gestureMode stays 1 until movement passes touch slop. Horizontal drags count
                // only when the touch began on a row.
                gestureMode = CameraPhotoUtils.classifyOrientation(gestureMode, dx, dy, touchSlop, touchCategory != ItemCategory.NONE);
                if (gestureMode != 1) {
                    moved = true;
                    gestureState.pending = true;
                    return true;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                recycleVelocityTracker();
                removeCallbacks(settleRunnable);
                post(settleRunnable);
                moved = false;
                touchInBottomBar = false;
                gestureMode = 1;
                touchCategory = ItemCategory.NONE;
                return false;
            }
        }
        return false;
    }

    /**
     * Recomputes layout if needed and lays out the children, then sets z-order from bottom to top:
     * strips and items, search field, clear button, apply button, dismiss view, and the menu while
     * it is open.
     */
    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final long started = firstLayoutLogged ? 0L : SystemClock.elapsedRealtime();
        final int width = right - left;
        final int height = bottom - top;
        relayout(width, height);
        final View searchView = searchField;
        innerWidth(width);
        layoutItem(searchView, titleRect);
        for (final ItemCategory category : new ItemCategory[] { ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO, ItemCategory.ACCESSORY, ItemCategory.LENS }) {
            layoutItem(categoryViews.get(category), categoryViewRects.get(category));
        }
        for (final TouchTargetController item : items) {
            layoutItem(item.owner, item.bounds);
        }
        final View closeView = dismissButton;
        // The dismiss view covers the bottom bar from headerRect's top to the bottom edge, and is
        // brought in front of the apply button below.
        closeView.layout(0, Math.round(headerRect.top) + insetTop, width, height);
        closeView.setVisibility(View.VISIBLE);
        final AnchorMenuView menuView = anchorMenu;
        menuView.layout(0, 0, width, height);
        searchView.bringToFront();
        final TouchTargetController searchClear = findItem("camera.picker.searchClear");
        if (searchClear != null && searchClear.owner.getVisibility() == View.VISIBLE) {
            searchClear.owner.bringToFront();
        }
        final TouchTargetController applyButton = findItem("camera.picker.apply");
        if (applyButton != null) {
            applyButton.owner.bringToFront();
        }
        closeView.bringToFront();
        if (menuView.open) {
            menuView.bringToFront();
        }
        // Applies the current page scroll and row scrolls as translations to the freshly laid-out
        // views.
        updateAllCategories();
        if (!firstLayoutLogged) {
            firstLayoutLogged = true;
            Log.i("MMPickerPerf", "scene_first_layout_ms=" + (SystemClock.elapsedRealtime() - started) + " since_create_ms=" + (SystemClock.elapsedRealtime() - createdAtMs));
        }
    }

    /**
     * Always takes the full spec size, whatever the mode. After relayout it measures each child at
     * its target rectangle, or at full size for the menu. Item views far outside the viewport are
     * hidden without being measured.
     */
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final long started = firstMeasureLogged ? 0L : SystemClock.elapsedRealtime();
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // relayout runs here so bounds exist before children are measured. onLayout's call then
        // returns early when nothing changed.
        setMeasuredDimension(width, height);
        relayout(width, height);
        if (!aspectsInitialized) {
            // First pass: photo and video rows start at their end unless the order is fixed; others center the selection.
            for (final ItemCategory category : new ItemCategory[] { ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO }) {
                final float target = !((CameraCatalog) state.smoothed).keepDefaultOrder && (category == ItemCategory.PHOTO || category == ItemCategory.VIDEO)
                    ? maxScroll(category)
                    : centerTarget(category, scrollOf(category));
                clampScroll(category, target);
            }
            aspectsInitialized = true;
        }
        innerWidth(width);
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child == anchorMenu) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
                continue;
            }
            // The search field, dismiss view and strips are always measured. Other children must
            // be a known item with non-empty bounds.
            if (child != searchField && child != dismissButton && !groupsByView.containsKey(child)) {
                final TouchTargetController item = itemsByView.get(child);
                if (item != null && !item.bounds.isEmpty() && !isApplyButton(item)) {
                    final RectF bounds = item.bounds;
                    final float main = scaleForDensity(48f, density);
                    final float current = scrollY;
                    final float limit = current + bottomBarHeight(height) + main;
                    // Items more than 48 dp above or below the viewport are hidden. Row items are
                    // also hidden when more than 48 dp left or right of the row's scrolled
                    // viewport.
                    if (bounds.bottom < current - main || bounds.top > limit) {
                        child.setVisibility(View.INVISIBLE);
                        continue;
                    }
                    final ItemCategory host = item.host;
                    if (host != ItemCategory.NONE) {
                        final float shiftedLeft = bounds.left - scrollOf(host);
                        if (!(bounds.right - scrollOf(host) >= -main) || !(shiftedLeft <= innerWidth(width) + main)) {
                            child.setVisibility(View.INVISIBLE);
                            continue;
                        }
                    }
                } else if (item == null || !isApplyButton(item)) {
                    // The apply button is measured even with empty bounds. Other children without
                    // a usable item are hidden.
                    child.setVisibility(View.INVISIBLE);
                    continue;
                }
            }
            ItemCategory category = groupsByView.get(child);
            if (category == null) {
                category = ItemCategory.NONE;
            }
            final RectF target;
            if (child == searchField) {
                target = titleRect;
            } else if (child == dismissButton) {
                target = headerRect;
            } else if (category == ItemCategory.NONE) {
                final TouchTargetController item = itemsByView.get(child);
                target = item == null ? defaultRect : item.bounds;
            } else {
                target = categoryViewRects.get(category);
            }
            // Measured at the hit rectangle, at least 1 px each way, so enlarged fixed buttons
            // take their larger size.
            final RectF adjusted = adjustHitRect(child, target, width, height);
            child.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(adjusted.width())), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(adjusted.height())), MeasureSpec.EXACTLY)
            );
        }
        if (!firstMeasureLogged) {
            firstMeasureLogged = true;
            Log.i("MMPickerPerf", "scene_first_measure_ms=" + (SystemClock.elapsedRealtime() - started) + " since_create_ms=" + (SystemClock.elapsedRealtime() - createdAtMs) + " children=" + getChildCount());
        }
    }

    /**
     * Receives gestures no child consumed, plus the rest of gestures intercepted above. MOVE drags
     * the touched row or the page with rubber banding. UP or CANCEL settles the motion: an
     * out-of-range row animates back, a fast enough release flings, and anything left unhandled is
     * clamped. State is reset at the end in every case.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (anchorMenu.open) {
            return false;
        }
        // Taking the DOWN makes the rest of the gesture come here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelScroll();
            cancelIdleAnimator();
            recycleVelocityTracker();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchCategory = categoryAtY(event.getY() - insetTop + scrollY);
            scrollYAtDown = scrollY;
            categoryScrollAtDown = scrollOf(touchCategory);
            gestureMode = 1;
            moved = false;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            final float dx = event.getX() - touchDownX;
            final float dy = event.getY() - touchDownY;
            gestureMode = CameraPhotoUtils.classifyOrientation(gestureMode, dx, dy, touchSlop, touchCategory != ItemCategory.NONE);
            if (gestureMode != 1) {
                moved = true;
                gestureState.pending = true;
                if (gestureMode == 2) {
                    // A horizontal drag scrolls only the row touched at down. It is measured from
                    // that row's scroll at down, with 72 dp given to applyRubberBand for the
                    // overscroll.
                    setScroll(touchCategory, CameraPhotoUtils.applyRubberBand(categoryScrollAtDown, dx, maxScroll(touchCategory), viewportWidth(), scaleForDensity(72f, density)));
                    updateCategory(touchCategory);
                    return true;
                }
                // Vertical drags scroll the page from its scroll at down, using the bottom bar
                // height as the viewport.
                scrollY = CameraPhotoUtils.applyRubberBand(scrollYAtDown, dy, maxScrollY(), bottomBarHeight(getHeight()), scaleForDensity(72f, density));
                syncScrollViews();
                postInvalidateOnAnimation();
                return true;
            }
            return true;
        }
        // Other actions, such as secondary pointers, are consumed without effect.
        if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        final boolean liftedPointer = event.getActionMasked() == MotionEvent.ACTION_UP;
        if (moved) {
            gestureState.pending = true;
        }
        boolean handled;
        // Velocity in pixels per second, capped at the maximum fling velocity.
        if (velocityTracker != null && event.getPointerCount() > 0) {
            final float maxVelocity = maxFlingVelocity;
            velocityTracker.computeCurrentVelocity(1000, maxVelocity);
            final int pointerId = event.getPointerId(0);
            final int mode = gestureMode;
            final int minVelocity = minFlingVelocity;
            if (mode == 2) {
                final float velocity = velocityTracker.getXVelocity(pointerId);
                final ItemCategory category = touchCategory;
                boolean settledByLimit = false;
                if (category != ItemCategory.NONE) {
                    final float current = scrollOf(category);
                    final float maximum = Math.max(0f, maxScroll(category));
                    // A row released out of range springs back over 220 ms. That counts as
                    // handled, and no fling follows.
                    if (current < 0f || current > maximum) {
                        final float start = scrollOf(category);
                        settledByLimit = animateScrollTo(category, start, CameraPhotoUtils.clampToRange(start, maxScroll(category)), 220L, false);
                    }
                }
                if (!settledByLimit) {
                    // A fling needs a lifted pointer (not CANCEL), a real drag, a mode that is
                    // still horizontal, and at least the minimum fling velocity.
                    if (moved && liftedPointer && 2 == gestureMode && Math.abs(velocity) >= Math.max(0f, minVelocity)) {
                        final ItemCategory flingCategory = touchCategory;
                        final float maximum = Math.max(0f, maxScroll(flingCategory));
                        if (!(maximum <= 0f)) {
                            // Project the fling with a 0.998-per-ms decay and derive its duration.
                            final float start = scrollOf(flingCategory);
                            final float limit = Math.max(0f, maxVelocity);
                            // The sign flips because dragging left (negative velocity) increases
                            // the scroll.
                            final float scrollVelocity = -Math.max(-limit, Math.min(limit, velocity));
                            // 0.0019999743 equals 1 − 0.998 in float, so the throw distance is the
                            // per-ms velocity times 0.998/(1 − 0.998), about 499 ms worth of
                            // speed. −2000 px/s gives about 998 px.
                            final float target = CameraPhotoUtils.clampToRange(scrollVelocity / 1000f * 0.998f / 0.0019999743f + start, maximum);
                            final float speed = Math.abs(scrollVelocity);
                            final float distance = Math.abs(target - start);
                            final long duration;
                            if (!(speed <= 0f) && !(distance <= 0f)) {
                                final float reach = speed / 1000f * 0.998f / 0.0019999743f;
                                final double numerator;
                                final double decay;
                                // The duration is the time the decay takes to cover the clamped
                                // distance: 500 of 998 px gives ln(1 − 0.501)/ln(0.998) ≈ 347 ms.
                                // A throw not cut short runs until speed falls to 20 px/s,
                                // ln(0.01)/ln(0.998) ≈ 2300 ms, which is capped at 1200. Every
                                // result stays within 120 to 1200 ms.
                                if (distance < 0.999f * reach) {
                                    numerator = Math.log(Math.max(1e-06, 1.0 - distance / reach));
                                    decay = Math.log(0.9980000257492065);
                                } else {
                                    numerator = Math.log(Math.min(1f, 20f / speed));
                                    decay = Math.log(0.9980000257492065);
                                }
                                duration = Math.round(Math.max(120.0, Math.min(1200.0, numerator / decay)));
                            } else {
                                duration = 0L;
                            }
                            handled = animateScrollTo(flingCategory, start, target, duration, true);
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                } else {
                    handled = true;
                }
            } else if (mode != 3) {
                handled = false;
            } else {
                // Vertical release: spring back when out of range, otherwise fling the
                // OverScroller with 72 dp of overscroll. Either way computeScroll drives the
                // motion.
                final float velocity = velocityTracker.getYVelocity(pointerId);
                final float maximum = maxScrollY();
                final float current = scrollY;
                final float upper = Math.max(0f, maximum);
                final boolean outOfRange = current < 0f || current > upper;
                boolean scheduledBack;
                if (!outOfRange) {
                    scheduledBack = false;
                } else {
                    animatingCategory = ItemCategory.NONE;
                    scrollerRunning = true;
                    // springBack returns false when nothing needs to move, and the flag is then
                    // cleared.
                    scheduledBack = scroller.springBack(0, Math.round(scrollY), 0, 0, 0, Math.max(0, Math.round(maximum)));
                    if (scheduledBack) {
                        postInvalidateOnAnimation();
                    } else {
                        scrollerRunning = false;
                    }
                }
                if (!scheduledBack) {
                    if (!(moved && liftedPointer && 3 == gestureMode && Math.abs(velocity) >= Math.max(0f, minVelocity))) {
                        handled = false;
                    } else {
                        final int maxY = Math.max(0, Math.round(maxScrollY()));
                        // Page content that fits in the viewport cannot fling.
                        if (maxY == 0) {
                            handled = false;
                        } else {
                            animatingCategory = ItemCategory.NONE;
                            scrollerRunning = true;
                            final int startY = Math.round(scrollY);
                            final float limit = Math.max(0f, maxVelocity);
                            scroller.fling(0, startY, 0, Math.round(-Math.max(-limit, Math.min(limit, velocity))), 0, 0, 0,
                                maxY, 0, Math.round(scaleForDensity(72f, density)));
                            postInvalidateOnAnimation();
                            handled = true;
                        }
                    }
                } else {
                    handled = true;
                }
            }
        } else {
            handled = false;
        }
        // An unhandled horizontal or vertical release snaps into range at once. A tap (mode 1)
        // changes nothing.
        if (!handled) {
            if (gestureMode == 2) {
                clampScroll(touchCategory, scrollOf(touchCategory));
                cullCategory(touchCategory);
            } else if (gestureMode == 3) {
                scrollY = CameraPhotoUtils.clampToRange(scrollY, maxScrollY());
                updateAllCategories();
                postInvalidateOnAnimation();
            }
        }
        // Every ending gesture resets the tracker and state and queues settleRunnable once.
        recycleVelocityTracker();
        removeCallbacks(settleRunnable);
        post(settleRunnable);
        moved = false;
        touchInBottomBar = false;
        gestureMode = 1;
        touchCategory = ItemCategory.NONE;
        return true;
    }

    /**
     * Never below 1, so divisions by these sizes stay defined.
     */
    public final int innerHeight(final int height) {
        return Math.max(1, height - insetTop - insetBottom);
    }

    /**
     * Falls back to the measured width before the first layout, while getWidth is still 0.
     */
    public final int viewportWidth() {
        final int width = getWidth();
        return innerWidth(width <= 0 ? getMeasuredWidth() : width);
    }

    public final int innerWidth(final int width) {
        return Math.max(1, width - insetLeft - insetRight);
    }

    /**
     * Fits the bitmap in a 23.2 dp square, keeping its aspect ratio and centring it on (cx, cy).
     * Density 2 with a 100 × 50 bitmap: scale = min(46.4/100, 46.4/50) = 0.464, drawn at 46.4 ×
     * 23.2 px.
     */
    public final void drawThumbnail(final Canvas canvas, final Bitmap bitmap, final float cx, final float cy, final int alpha) {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        final float size = scaleForDensity(23.2f, density);
        // Alpha is reset to 255 afterwards because fillPaint is shared.
        final float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        final float width = bitmap.getWidth() * scale;
        final float height = bitmap.getHeight() * scale;
        final RectF target = tmpRect;
        target.set(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f);
        final Paint fill = fillPaint;
        fill.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, target, fill);
        fill.setAlpha(255);
    }

    /**
     * Draws a black arc over a filled rounded body. All measurements are in units of size/7 dp,
     * then density-scaled. The stroke cap and style are restored for other users of fillPaint.
     */
    public final void drawSliderIcon(final Canvas canvas, final float cx, final float cy, final float size) {
        final float unit = size / 7f;
        final Paint paint = fillPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleForDensity(1.2f * unit, density));
        paint.setColor(Color.BLACK);
        final RectF arc = tmpRect;
        arc.set(cx - scaleForDensity(2.3f * unit, density), cy - scaleForDensity(3.8f * unit, density), cx + scaleForDensity(2.3f * unit, density), cy + scaleForDensity(unit * 1f, density));
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawArc(arc, 180f, 180f, false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        arc.set(cx - scaleForDensity(3.2f * unit, density), cy - scaleForDensity(.4f * unit, density), cx + scaleForDensity(3.2f * unit, density), cy + scaleForDensity(unit * 4f, density));
        canvas.drawRoundRect(arc, scaleForDensity(unit * 1f, density), scaleForDensity(unit * 1f, density), paint);
    }

    /**
     * Only chooses between the bold and regular faces; size, color and alignment pass through
     * unchanged.
     */
    public final void drawCenteredText(final float x, final float y, final float textDp, final int color, final Canvas canvas, final Paint.Align align, final String text, final boolean bold) {
        drawLabel(canvas, text, x, y, textDp, color, align, bold ? boldTypeface : regularTypeface);
    }

    /**
     * Sets every text property on each call because textPaint is shared with layoutCategory,
     * relayout and onDraw. A null value draws an empty string.
     */
    public final void drawLabel(
        final Canvas canvas,
        final String value,
        final float x,
        final float y,
        final float sizeDp,
        final int color,
        final Paint.Align align,
        final Typeface typeface
    ) {
        final Paint paint = textPaint;
        paint.setTextSize(scaleForDensity(sizeDp, density));
        paint.setColor(color);
        paint.setTextAlign(align);
        paint.setTypeface(typeface);
        canvas.drawText(value == null ? "" : value, x, y, paint);
    }

    /**
     * Computes all bounds from the inner size: the fixed top section, the search box, rows stacked
     * below it, and the pinned apply button, followed by the content height and a clamped scrollY.
     * Skipped when neither the size nor layoutDirty changed.
     */
    public final void relayout(final int width, final int height) {
        if (!layoutDirty && lastWidth == width && lastHeight == height) {
            return;
        }
        final int available = innerWidth(width);
        if (available > 0) {
            final int left = Math.round(scaleForDensity(41f, density));
            final int right = Math.round(scaleForDensity(38f, density));
            final View search = searchField;
            if (search.getPaddingLeft() != left || search.getPaddingRight() != right) {
                search.setPadding(left, 0, right, 0);
            }
            final float screenWidth = available;
            final float screenHeight = innerHeight(height);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(scaleForDensity(15f, density));
            final float measuredSamples = textPaint.measureText(getContext().getString(R.string.samples_builtin));
            final float contentWidth = Math.max(scaleForDensity(320f, density), screenWidth);
            // Compact spacing applies below 740 dp of inner height. At density 2, 1400 px is 700
            // dp, so compact. The stack then runs pro card 12 to 76 dp, toolbar 86 to 130, search
            // 136 to 176, and rows from 184.
            final boolean compact = screenHeight / Math.max(0.01f, density) < 740f;
            final float side = scaleForDensity(20f, density);
            final float spacing = scaleForDensity(12f, density);
            final float button = scaleForDensity(44f, density);
            final float proTop = scaleForDensity(compact ? 12f : 24f, density);
            final float proBottom = scaleForDensity(64f, density) + proTop;
            final float toolbarTop = scaleForDensity(compact ? 10f : 20f, density) + proBottom;
            final float toolbarBottom = toolbarTop + button;
            final float afterToolbar = scaleForDensity(42f, density) + toolbarTop;
            final float searchTop = scaleForDensity(compact ? 8f : 12f, density) + afterToolbar;
            final float searchBottom = scaleForDensity(40f, density) + searchTop;
            final float favoritesTop = scaleForDensity(compact ? 8f : 12f, density) + searchBottom;
            final float rowTop = scaleForDensity(compact ? 22f : 24f, density);
            final float regularHeight = scaleForDensity(compact ? 98f : 104f, density);
            final float compactHeight = scaleForDensity(72f, density);
            final float regularBottom = scaleForDensity(compact ? 128f : 140f, density);
            final float compactBottom = scaleForDensity(compact ? 102f : 108f, density);
            // Content is at least 320 dp wide even on narrower screens. In the toolbar, manage
            // sits at the right edge, settings left of it, order at the left, and samples
            // right-aligned against settings.
            final float manageRight = contentWidth - side;
            final float manageLeft = manageRight - button;
            final RectSpec manage = new RectSpec(manageLeft, toolbarTop, manageRight, toolbarBottom);
            final float settingsRight = manageLeft - spacing;
            final float settingsLeft = settingsRight - button;
            final RectSpec settings = new RectSpec(settingsLeft, toolbarTop, settingsRight, toolbarBottom);
            final float orderRight = side + button;
            final RectSpec order = new RectSpec(side, toolbarTop, orderRight, toolbarBottom);
            final float samplesRight = settingsLeft - spacing;
            final float samplesSpace = Math.max(button, samplesRight - orderRight - spacing);
            final float samplesMinimum = scaleForDensity(90f, density);
            final float labelWidth = Math.max(0f, measuredSamples);
            // Samples width is the label plus 60 dp, at least 90 dp, capped by the space between
            // order and settings. Density 1 at 360 px: samplesRight is 228 and the space is 228 −
            // 64 − 12 = 152, so an 80 dp label gives 140 and the button spans 88 to 228.
            final float samplesWidth = Math.min(samplesSpace, Math.max(samplesMinimum, scaleForDensity(60f, density) + labelWidth));
            final RectSpec samples = new RectSpec(samplesRight - samplesWidth, toolbarTop, samplesRight, toolbarBottom);
            final float center = contentWidth / 2f;
            final CategoryLayout layout = new CategoryLayout(
                new RectSpec(scaleForDensity(24f, density), proTop, contentWidth - scaleForDensity(24f, density), proBottom),
                order,
                samples,
                settings,
                manage,
                new RectSpec(side, searchTop, manageRight, searchBottom),
                new RectSpec(contentWidth - scaleForDensity(56f, density), searchTop - scaleForDensity(4f, density), contentWidth - scaleForDensity(8f, density),
                    scaleForDensity(4f, density) + searchBottom),
                new RectSpec(center - scaleForDensity(29f, density), 0f, scaleForDensity(29f, density) + center, scaleForDensity(58f, density)),
                favoritesTop,
                rowTop,
                regularHeight,
                compactHeight,
                regularBottom,
                compactBottom
            );
            // The search box spans from the left margin to the manage button's right edge.
            titleRect.set(side, searchTop, manageRight, searchBottom);
            final float headerTop = bottomBarHeight(height);
            final float headerBottom = innerHeight(height);
            headerRect.set(0f, headerTop, screenWidth, headerBottom);
            scaleForDensity(50f, density);
            final FilterPresetSelector state = this.state;
            for (final RectF categoryRect : categoryRects.values()) {
                categoryRect.setEmpty();
            }
            for (final RectF viewRect : categoryViewRects.values()) {
                viewRect.setEmpty();
            }
            placeRect(findItem("camera.picker.pro"), layout.proBounds);
            placeRect(findItem("camera.picker.fixedOrder"), layout.orderBounds);
            placeRect(findItem("camera.picker.samples"), layout.samplesBounds);
            placeRect(findItem("camera.picker.settings"), layout.settingsBounds);
            placeRect(findItem("camera.picker.manage"), layout.manageBounds);
            final TouchTargetController clearButton = findItem("camera.picker.searchClear");
            // Without search text the clear button gets zero bounds, which layoutItem turns into
            // an INVISIBLE view.
            if (((String) state.lastChoice).isEmpty()) {
                if (clearButton != null) {
                    clearButton.bounds.set(scaleForDensity(0f, density), 0f, scaleForDensity(0f, density), 0f);
                }
            } else {
                placeRect(clearButton, layout.clearBounds);
            }
            final boolean noVisible = state.getVisibleItems().isEmpty();
            final float start = layout.favoritesTop;
            // The favorites row is laid out only when visible items or favorites exist. Otherwise
            // its band stays empty and the photo row starts at the favorites top.
            float topBottom = !noVisible || !((CameraCatalog) state.smoothed).getFavorites().isEmpty()
                ? layoutCategory(ItemCategory.FAVORITE, start, 70f, 44f, layout)
                : start;
            topBottom = layoutCategory(ItemCategory.PHOTO, topBottom, 73.5f, 48.4f, layout);
            float submenuBottom = layoutCategory(ItemCategory.VIDEO, topBottom, 70f, 44f, layout);
            if (!itemsOf(ItemCategory.ACCESSORY).isEmpty()) {
                submenuBottom = layoutCategory(ItemCategory.ACCESSORY, submenuBottom, 54f, 35.2f, layout);
            }
            if (!itemsOf(ItemCategory.LENS).isEmpty()) {
                submenuBottom = layoutCategory(ItemCategory.LENS, submenuBottom, 54f, 35.2f, layout);
            }
            // The apply button is 58 dp tall, with its bottom bottomInset above the inner bottom.
            final float applyBottom = innerHeight(height) - bottomInset();
            final TouchTargetController apply = findItem("camera.picker.apply");
            if (apply != null) {
                final RectSpec applyBounds = layout.applyBounds;
                apply.bounds.set(applyBounds.left, applyBottom - scaleForDensity(58f, density), applyBounds.right, applyBottom);
            }
            // 8 dp of padding after the last row. scrollY is clamped so that shrinking content
            // never leaves the page scrolled past its end.
            contentHeight = scaleForDensity(8f, density) + submenuBottom;
            scrollY = Math.max(0f, Math.min(Math.max(0f, contentHeight - bottomBarHeight(height)), scrollY));
        }
        lastWidth = width;
        lastHeight = height;
        layoutDirty = false;
    }

    /**
     * Valid only after rebuildIndex. Returns null for tags that were not created.
     */
    public final TouchTargetController findItem(final String key) {
        return itemsByTag.get(key);
    }

    /**
     * Ends whichever motion was running. A vertical scroller stop clamps scrollY and refreshes
     * everything; otherwise the animating row is clamped and culled.
     */
    public final void finishScroll() {
        if (scrollerRunning) {
            scrollY = CameraPhotoUtils.clampToRange(scrollY, maxScrollY());
            scrollerRunning = false;
            updateAllCategories();
            postInvalidateOnAnimation();
            return;
        }
        final ItemCategory category = animatingCategory;
        animatingCategory = ItemCategory.NONE;
        if (category != ItemCategory.NONE) {
            clampScroll(category, scrollOf(category));
            cullCategory(category);
        }
    }

    /**
     * Extra space below the apply button, so it sits at least 14 dp above the bottom edge and at
     * least 2 dp above the bottom inset. At density 3, no inset gives 42 px, and a 100 px inset
     * gives max(42, 106) − 100 = 6 px.
     */
    public final float bottomInset() {
        final float inset = Math.max(0f, insetBottom);
        final float density = Math.max(0.01f, this.density);
        return Math.max(0f, Math.max(14f * density, density * 2f + inset) - inset);
    }
}
