/*
 * Builds and runs a scrollable camera settings sheet. The constructor turns the camera's option
 * cells, the recipe keys and a few fixed rows into a list of rows (PointerState), each holding
 * items (OverlayItem2) that are backed by child views. layoutAll walks the rows from top to bottom
 * and gives every item its bounds from the shared vertical scrollOffset and from two horizontal
 * strip offsets. onDraw then paints each visible item according to its type on those bounds. Touch
 * handling locks a gesture either to vertical sheet scrolling or to horizontal scrolling of a
 * strip, and OverScroller flings are advanced in computeScroll. Values are read and written
 * through the recipe store, or through RecipeOptions.trialOverlay under TRIAL_LOCK while that
 * overlay exists.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.OverScroller;

import app.input.TouchDispatcher;
import app.graphics.RectMath;
import app.strings.StringResources;
import app.camera.mapping.ButtonIdMapper;
import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The constructor sets the row kind in PointerState.capacity: 1 negative toggle, 2 filter grid, 3
 * ratio strip, 4 capture options, 5 keyed options, 6 frame row, 7 unavailable cell, 8 exposure.
 * The addItem calls set the item type in OverlayItem2.type: 1 negative switch, 2 filter tile, 3
 * ratio, 4 capture tile, 5 audio tile, 6 toggle, 7 choice, 8 slider, 9 exposure slider, 10 reset,
 * 11 time-source radio, 12 frame, 13 disabled placeholder.
 */
public final class SettingsSheetView extends ActionSceneView {
    public static final int SHEET_BACKGROUND_COLOR = Color.rgb(17, 17, 17);
    public static final int TILE_COLOR = Color.rgb(32, 32, 32);
    public static final int TILE_SELECTED_COLOR = Color.rgb(57, 57, 57);
    public static final int SWITCH_OFF_COLOR = Color.rgb(89, 89, 92);
    /**
     * drawSlider blends each RGB channel from SWITCH_OFF_COLOR toward SWITCH_ON_COLOR by the
     * switch progress, so a half-way knob gets a mixed track colour.
     */
    public static final int SWITCH_ON_COLOR = Color.rgb(219, 79, 64);
    public static final PathInterpolator SHEET_INTERPOLATOR = new PathInterpolator(0.22F, 1.0F, 0.36F, 1.0F);

    /**
     * These insets are read by layoutAll, onDraw and findRowAt. The content column runs from
     * paddingLeft + 24dp to width - paddingRight - 24dp.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    /**
     * Vertical scroll of the whole sheet in pixels, kept within 0..maxScrollOffset. layoutAll
     * subtracts it from the top of every row, and it recomputes maxScrollOffset from the height of
     * the laid-out content.
     */
    public float scrollOffset;
    public float maxScrollOffset;
    /**
     * The ACTION_DOWN position is compared with later moves against touchSlop to pick a drag
     * direction. The lastTouch fields hold the previous position, so each move applies only its
     * own delta.
     */
    public float touchDownX;
    public float touchDownY;
    public float lastTouchY;
    public float lastTouchX;
    /**
     * Horizontal offset used by every row that is not an option row containing timestamp_style.
     * getRowItems only returns items for the frame-rate strip and the timestamp_style tiles, so
     * those are the only items this offset moves.
     */
    public float mainRowScroll;
    public float mainRowScrollMax;
    /**
     * Separate offset and limit for the option row that contains timestamp_style. getRowScroll and
     * getRowMaxScroll choose between this pair and the main pair with the same test.
     */
    public float timestampRowScroll;
    public float timestampRowScrollMax;
    /**
     * draggedRow is the scrollable row under the finger at ACTION_DOWN, or null.
     * horizontalScrollRow is set when a horizontal fling starts and stays set, so computeScroll
     * knows which row to keep moving after the finger lifts.
     */
    public PointerState draggedRow;
    public PointerState horizontalScrollRow;
    public boolean isHorizontalDrag;
    public boolean isVerticalDrag;
    public VelocityTracker velocityTracker;
    /**
     * Both are written by layoutAll. onDraw places the camera name and icon block at sectionTop,
     * so it scrolls with the content, and draws the first divider at lastRowTop.
     */
    public float sectionTop;
    public float lastRowTop;
    /**
     * rows is kept in display order. items is a flat list of every item in creation order, and
     * every item is in exactly one row's points list. updateItemStates, onSceneLayout and onDraw
     * iterate the flat list.
     */
    public final ArrayList rows = new ArrayList();
    public final ArrayList items = new ArrayList();
    /**
     * Knob position (0.0 or 1.0) for each toggle key (weight 3), seeded from the stored value when
     * the row is built. onDraw prefers this value over the stored one when drawing a type-6
     * switch.
     */
    public final LinkedHashMap valueOverrides = new LinkedHashMap();
    /**
     * -1 means no pointer is being tracked. It is reset on up, on cancel and in resetGesture.
     */
    public int activePointerId = -1;
    public final CameraPickerActivity activity;
    public final CameraModel options;
    public final String title;
    public final boolean showHeader;
    public final CameraFeatures features;
    public final RecipeOptions recipeStore;
    public final UiContract layoutHelper2;
    public final PrefsStore preferenceStore;
    public final BitmapLoader bitmapLoader;
    public final LibraryMigration settingsSnapshot;
    public final PromptState sheetHost;
    /**
     * Density-scaled thresholds from ViewConfiguration. touchSlop decides when a move becomes a
     * drag, and the velocity limits gate and cap flings.
     */
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final OverScroller verticalScroller;
    public final OverScroller horizontalScroller;
    public final PressableView doneButton;

    /**
     * Rows are appended in a fixed order: the optional negative row, one row per usable cell in
     * the order of cells.secondary, one row of recipe keys not shown by any cell, and the
     * exposure row last. updateItemStates runs at the end so that the views start with correct
     * selection and descriptions.
     */
    public SettingsSheetView(CameraPickerActivity activity, CameraModel options, String title, TripleList cells, boolean showHeader, CameraFeatures features, RecipeOptions preferenceStore, PromptState sheetHost, FadeRunnable panelHost) {
        super(activity);
        this.activity = activity;
        this.options = options;
        this.title = title;
        this.showHeader = showHeader;
        this.features = features;
        this.recipeStore = preferenceStore;
        this.layoutHelper2 = new UiContract(activity, 2);
        this.preferenceStore = new PrefsStore((Context) activity);
        // Falls back to the activity itself when no application context is available.
        Context context = activity.getApplicationContext();
        if (context == null) {
            context = activity;
        }
        context.getSharedPreferences("mm-creator-settings-ui-v1", Context.MODE_PRIVATE);
        this.bitmapLoader = new BitmapLoader(this, this.layoutHelper);
        // Loaded once here. isItemChecked, getItemTitle and onDraw read the
        // timestampUsesCreationTime flag and the exposureCompensationEV number from this snapshot
        // object.
        this.settingsSnapshot = this.preferenceStore.load();
        this.sheetHost = sheetHost;

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.verticalScroller = new OverScroller(activity);
        this.horizontalScroller = new OverScroller(activity);
        this.setBackgroundColor(0);
        this.setTag("camera.settings.sheet");
        // The done button uses the same string resource that onDraw paints as the right-hand
        // header text.
        this.doneButton = this.addActionButton("camera.settings.done", activity.getString(2131690526), panelHost);

        // Only formats accepted by CameraFeatures get the row with the single type-1 switch, and
        // it is always the first row.
        if (CameraFeatures.isSupportedFormat(options.id)) {
            PointerState negativeRow = new PointerState(1, null, null);
            this.addItem(negativeRow, 1, "save_negative", null, null);
            this.rows.add(negativeRow);
        }

        CameraOption[] filters = options.options;
        // An empty filter or ratio list does not drop the cell; its section becomes 6, which
        // builds a disabled placeholder row instead.
        boolean hasFilters = filters.length > 0;
        String[] ratios = options.aspectValues;
        boolean hasRatios = ratios.length > 0;
        String cameraId = options.id;
        Iterator iterator = cells.secondary.iterator();
        while (iterator.hasNext()) {
            SettingOptionModel cell = (SettingOptionModel) iterator.next();
            String modelName = cell.key;
            // Some cameras hide cells they do not support
            boolean hidden;
            // Hiding is per camera id. For example, on mm_camera_135n the pattern and
            // remove-border cells are skipped, while any other model name stays visible. Cells
            // with a null model name are never hidden.
            if (modelName != null) {
                switch (cameraId) {
                    case "mm_camera_m67":
                    case "mm_camera_mono_classic":
                    case "mm_camera_135wide":
                        hidden = "MMOptionRemoveBorderCellModel".equals(modelName);
                        break;
                    case "mm_camera_instant_sq":
                    case "mm_camera_instant_mono":
                    case "mm_camera_instant_c":
                        hidden = "MMOptionJitterCellModel".equals(modelName)
                                || "MMOptionRemoveBorderCellModel".equals(modelName)
                                || "MMOptionLightleakCellModel".equals(modelName);
                        break;
                    case "mm_camera_135n":
                        hidden = "MMOption135PatternCellModel".equals(modelName)
                                || "MMOptionRemoveBorderCellModel".equals(modelName);
                        break;
                    default:
                        hidden = false;
                        break;
                }
            } else {
                hidden = false;
            }

            // 1 filters, 2 ratios, 3 capture options, 4 effect options, 5 frame, 6 unavailable, 7 skipped
            int section;
            // Worked example: MMOptionRatioCellModel on a camera with an empty ratios array gets
            // section 6, a disabled placeholder. An unknown model name with no frame options gets
            // section 7 and is skipped by the continue below.
            if (hidden) {
                section = 7;
            } else if ("MMOptionFilterCellModel".equals(modelName)) {
                section = hasFilters ? 1 : 6;
            } else if ("MMOptionRatioCellModel".equals(modelName) || "MMOptionK88RatioCellModel".equals(modelName)) {
                section = hasRatios ? 2 : 6;
            } else if ("MMOptionResolutionCellModel".equals(modelName) || "MMOptionFpsCellModel".equals(modelName)
                    || "MMOptionAudioCellModel".equals(modelName)) {
                section = 3;
            } else if (CameraPhotoUtils.isFrameOption(cameraId, modelName)
                    || !CameraPhotoUtils.getCellFrameOptions(cameraId, modelName).isEmpty()) {
                section = CameraPhotoUtils.isFrameOption(cameraId, modelName) ? 5 : 4;
            } else {
                section = 7;
            }

            if (section == 7) {
                continue;
            }

            // The filter row gets one type-2 tile per filter. The value is the filter id, which
            // isItemChecked compares with the picker's current filterId.
            if (section == 1) {
                PointerState filterRow = new PointerState(2, cell, null);
                for (CameraOption option : filters) {
                    this.addItem(filterRow, 2, null, option.id, option);
                }
                this.rows.add(filterRow);
            } else if (section == 2) {
                // The ratio row gets one type-3 item per ratio string, with no key. The ratio
                // string itself is both the value and the displayed title.
                PointerState ratioRow = new PointerState(3, cell, null);
                for (String ratio : ratios) {
                    this.addItem(ratioRow, 3, null, ratio, null);
                }
                this.rows.add(ratioRow);
            } else {
                String cellName = cell.key;
                if (section == 3) {
                    // Capture rows are only built when the mode is an ExtendedRecipe. For other
                    // modes, resolution, fps and audio cells produce no row at all.
                    if (options instanceof ExtendedRecipe) {
                        ExtendedRecipe recipe = (ExtendedRecipe) options;
                        PointerState captureRow = new PointerState(4, cell, null);
                        if ("MMOptionResolutionCellModel".equals(cellName)) {
                            for (String resolution : recipe.labels) {
                                this.addItem(captureRow, 4, "capture_resolution", resolution, null);
                            }
                        } else if ("MMOptionFpsCellModel".equals(cellName)) {
                            for (int fps : recipe.sizes) {
                                this.addItem(captureRow, 4, "capture_fps", Integer.toString(fps), null);
                            }
                        } else if ("MMOptionAudioCellModel".equals(cellName)) {
                            // Audio always yields exactly two type-5 items, "off" and then "on".
                            // isItemChecked marks whichever one matches settings.audioEnabled.
                            this.addItem(captureRow, 5, "capture_audio", "off", null);
                            this.addItem(captureRow, 5, "capture_audio", "on", null);
                        }
                        // The row is dropped when it got no items, for example a recipe whose
                        // frameRates array is empty.
                        if (!captureRow.points.isEmpty()) {
                            this.rows.add(captureRow);
                        }
                    }
                } else if (section == 5) {
                    PointerState frameRow = new PointerState(6, cell, CameraPhotoUtils.getCameraOptionKeys(cameraId));
                    this.addItem(frameRow, 12, "frame", null, null);
                    this.rows.add(frameRow);
                } else if (section == 4) {
                    // The keys are copied so that appending timestamp_time_source does not change
                    // the list returned by CameraPhotoUtils. The copy then becomes row.items,
                    // which drives both layout order and the header check in onDraw.
                    ArrayList keys = new ArrayList(CameraPhotoUtils.getCellFrameOptions(cameraId, cellName));
                    // The time-source key is appended after all other keys, so its two radio items
                    // come last in the row. It is never added for mm_video_tape90.
                    if (keys.contains("timestamp_style") && !"mm_video_tape90".equals(cameraId)) {
                        keys.add("timestamp_time_source");
                    }
                    PointerState optionRow = new PointerState(5, cell, keys);
                    int size = keys.size();
                    for (int index = 0; index < size; index++) {
                        String key = (String) keys.get(index);
                        // Each time-source key produces two type-11 radio items, "creation" and
                        // "current". The continue skips the weight lookup for this key.
                        if ("timestamp_time_source".equals(key)) {
                            this.addItem(optionRow, 11, key, "creation", null);
                            this.addItem(optionRow, 11, key, "current", null);
                            continue;
                        }
                        // Weight decides the control: 3 is a toggle (type 6) with its knob
                        // override seeded, 4 is a slider (type 8), and 1 or 2 gives one type-7
                        // choice per allowed value. Any other weight adds nothing for that key.
                        int weight = CameraPhotoUtils.getOptionWeight(key);
                        if (weight == 3) {
                            this.addItem(optionRow, 6, key, null, null);
                            this.valueOverrides.put(key, "on".equals(this.getSettingValue(key)) ? 1.0F : 0.0F);
                        } else if (weight == 4) {
                            this.addItem(optionRow, 8, key, null, null);
                        } else if (weight == 1 || weight == 2) {
                            for (String choice : (List<String>) CameraPhotoUtils.getOptionChoices(cameraId, key)) {
                                this.addItem(optionRow, 7, key, choice, null);
                            }
                        }
                    }
                    // An option row whose keys all produced nothing is left out.
                    if (!optionRow.points.isEmpty()) {
                        this.rows.add(optionRow);
                    }
                } else if (section == 6) {
                    PointerState unavailableRow = new PointerState(7, cell, null);
                    this.addItem(unavailableRow, 13, cell.key, null, null);
                    this.rows.add(unavailableRow);
                }
            }
        }

        // Recipe keys that no cell already shows get a row of their own
        RecipeFeatures recipeFeatures = (RecipeFeatures) RecipeCatalog.RECIPES.get(cameraId);
        // The list of recipe keys is empty when RecipeCatalog.RECIPES has no entry for this
        // camera.
        List recipeKeys = Collections.unmodifiableList(new ArrayList(recipeFeatures == null
                ? Collections.EMPTY_SET : recipeFeatures.enabledKeys));
        // Any key that any cell's frame options already covers is removed, including keys of cells
        // hidden above. For example, recipe keys [a, b, c] with a cell covering b leave [a, c].
        ArrayList extraKeys = new ArrayList(recipeKeys);
        for (SettingOptionModel cell : (List<SettingOptionModel>) cells.secondary) {
            extraKeys.removeAll(CameraPhotoUtils.getCellFrameOptions(cameraId, cell.key));
        }
        if (!extraKeys.isEmpty()) {
            // This row has no cell (its tracker is null). onDraw uses that, together with
            // RecipeCatalog.isSupported on its first key, to give it the recipe header instead of
            // a cell title.
            PointerState extraRow = new PointerState(5, null, extraKeys);
            int size = extraKeys.size();
            for (int index = 0; index < size; index++) {
                String key = (String) extraKeys.get(index);
                int weight = CameraPhotoUtils.getOptionWeight(key);
                if (weight == 3) {
                    this.addItem(extraRow, 6, key, null, null);
                    this.valueOverrides.put(key, "on".equals(this.getSettingValue(key)) ? 1.0F : 0.0F);
                } else if (weight == 4) {
                    this.addItem(extraRow, 8, key, null, null);
                } else if (weight == 1 || weight == 2) {
                    for (String choice : (List<String>) CameraPhotoUtils.getOptionChoices(cameraId, key)) {
                        this.addItem(extraRow, 7, key, choice, null);
                    }
                }
            }
            if (!extraRow.points.isEmpty()) {
                this.rows.add(extraRow);
            }
        }

        // The exposure row is always last. layoutAll reads its points by index, so the slider
        // (type 9) must be added before the reset item (type 10).
        PointerState exposureRow = new PointerState(8, null, null);
        this.addItem(exposureRow, 9, "exposure_compensation", null, null);
        this.addItem(exposureRow, 10, "exposure_reset", null, null);
        this.rows.add(exposureRow);
        this.updateItemStates();
    }

    /**
     * A null or non-numeric value gives 0, because NumberFormatException is a RuntimeException.
     * "12" gives 12, but " 12" and "1.5" give 0.
     */
    public static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns the items that scroll sideways: all items of a frame-rate capture row, or only the
     * timestamp_style items of an option row. Every other row gets an empty list, and findRowAt
     * then treats that row as not scrollable.
     */
    public static List getRowItems(PointerState row) {
        if (row == null) {
            return Collections.EMPTY_LIST;
        }
        int kind = row.capacity;
        if (kind == 4) {
            SettingOptionModel cell = row.tracker;
            if (cell != null && "MMOptionFpsCellModel".equals(cell.key)) {
                return row.points;
            }
        }
        // Only the timestamp_style tiles move. The other keys in the same row stay put when this
        // row scrolls.
        if (kind == 5 && row.items.contains("timestamp_style")) {
            return getItemsWithKey(row, "timestamp_style");
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Keeps the items in row order. Items with a null key never match, because the comparison
     * calls key.equals on the argument, so key must not be null.
     */
    public static ArrayList getItemsWithKey(PointerState row, String key) {
        ArrayList result = new ArrayList();
        ArrayList points = row.points;
        int size = points.size();
        for (int index = 0; index < size; index++) {
            OverlayItem2 item = (OverlayItem2) points.get(index);
            if (key.equals(item.name)) {
                result.add(item);
            }
        }
        return result;
    }

    public final String localize(String key) {
        return StringResources.resolve(this.getContext(), key);
    }

    /**
     * Must use the same timestamp_style test as getRowScroll and scrollRowTo, so that an offset
     * and its limit always come from the same pair.
     */
    public final float getRowMaxScroll(PointerState row) {
        if (row != null && row.capacity == 5 && row.items.contains("timestamp_style")) {
            return this.timestampRowScrollMax;
        }
        return this.mainRowScrollMax;
    }

    /**
     * Item states are updated before the host is notified, so the redraw shows the new selection.
     * With no sheetHost, only the local state and the redraw happen.
     */
    public final void refreshSheet() {
        this.updateItemStates();
        PromptState host = this.sheetHost;
        if (host != null) {
            // The host's secondary object is cast to the picker activity. Its picker view is
            // refreshed and its saveAndReturnResult is called on every refresh.
            CameraPickerActivity picker = (CameraPickerActivity) host.secondary;
            picker.pickerView.rebuildDynamicItems();
            picker.saveAndReturnResult();
        }
        this.invalidate();
    }

    /**
     * The tracker is obtained lazily and released on up, on cancel and in resetGesture. The next
     * gesture obtains a fresh one.
     */
    public final void trackVelocity(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
    }

    /**
     * Returns null when the option is not allowed for this camera. Otherwise a value from the
     * trial overlay wins when that overlay matches the current camera and filter pair. A missing
     * overlay, a different pair, or a key absent from the overlay falls through to the recipe
     * store.
     */
    public final String getSettingValue(String key) {
        RecipeOptions store = this.recipeStore;
        String cameraId = this.options.id;
        String filterId = (String) ((CameraPickerActivity) this.sheetHost.secondary).pickerView.state.selectedValue;
        if (!RecipeOptions.isOptionAllowed(cameraId, key)) {
            return null;
        }
        String value = null;
        // The overlay is a static field, so it is read under TRIAL_LOCK, the same lock that
        // saveSettingValue takes when writing into it.
        synchronized (RecipeOptions.TRIAL_LOCK) {
            LibraryMigration overlay = RecipeOptions.trialOverlay;
            if (overlay != null && overlay.matchesPair(cameraId, filterId)) {
                value = (String) ((LinkedHashMap) RecipeOptions.trialOverlay.state).get(key);
            }
        }
        if (value == null) {
            return store.getOptionValue(cameraId, key);
        }
        return value;
    }

    /**
     * Stops both flings, clears the bitmap loader, releases the velocity tracker and drops every
     * drag flag. The next touch then starts from a clean state.
     */
    public final void resetGesture() {
        this.verticalScroller.abortAnimation();
        this.horizontalScroller.abortAnimation();
        this.bitmapLoader.release();
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
        this.activePointerId = -1;
        this.isVerticalDrag = false;
        this.isHorizontalDrag = false;
        this.draggedRow = null;
        this.horizontalScrollRow = null;
    }

    /**
     * The rule depends on the item type. Negative: the feature flag. Filter: compared with the
     * picker's filterId. Ratio: compared with the picker's ratio for the host's primary mode.
     * Capture: compared with the video settings read for the ExtendedRecipe. Toggle: the stored
     * value "on". Choice: stored value equality. Time source: the snapshot flag. Any other type is
     * never checked.
     */
    public final boolean isItemChecked(OverlayItem2 item) {
        int type = item.kind;
        CameraModel mode = this.options;
        if (type == 1) {
            return this.features.isSaveNegative(mode.id);
        }
        PromptState host = this.sheetHost;
        String value = item.key;
        if (type == 2) {
            return value.equals((String) ((CameraPickerActivity) host.secondary).pickerView.state.selectedValue);
        }
        if (type == 3) {
            return value.equals(((CameraPickerActivity) host.secondary).pickerView.currentAspect((CameraModel) host.primary));
        }
        String key = item.name;
        if ((type == 4 || type == 5) && mode instanceof ExtendedRecipe) {
            VideoSettings settings = this.layoutHelper2.readSettings((ExtendedRecipe) mode);
            if ("capture_resolution".equals(key)) {
                return value.equals(settings.resolution);
            }
            if ("capture_fps".equals(key)) {
                // Frame rates are compared as numbers, so the item "30" matches fps 30. A
                // malformed item value parses to 0.
                return parseIntOrZero(value) == settings.fps;
            }
            if ("capture_audio".equals(key)) {
                // The "on" item is checked when audio is enabled, and the "off" item when it is
                // disabled, so exactly one of the pair is checked.
                return "on".equals(value) == settings.audioEnabled;
            }
        }
        if (type == 6) {
            return "on".equals(this.getSettingValue(key));
        }
        if (type == 7) {
            return value.equals(this.getSettingValue(key));
        }
        // For the time-source radio, the "creation" item is checked when the flag is true and the
        // "current" item when it is false.
        return type == 11 && "timestamp_time_source".equals(key)
                && this.settingsSnapshot.getFlag("timestampUsesCreationTime") == "creation".equals(value);
    }

    /**
     * Worked example: with a limit of 120, a current offset of 100 and a target of 150, the offset
     * is clamped to 120, the delta is 20, and each scrolling item moves 20 px to the left. A null
     * row or a negative limit (treated as 0) does nothing or pins the offset to 0.
     */
    public final void scrollRowTo(PointerState row, float target) {
        if (row != null) {
            float clamped = Math.max(0.0F, Math.min(Math.max(0.0F, this.getRowMaxScroll(row)), target));
            float delta = clamped - this.getRowScroll(row);
            // Changes smaller than 0.01 px are ignored to avoid pointless relayouts during flings.
            if (!(Math.abs(delta) < 0.01F)) {
                if (row.capacity == 5 && row.items.contains("timestamp_style")) {
                    this.timestampRowScroll = clamped;
                } else {
                    this.mainRowScroll = clamped;
                }
                for (OverlayItem2 item : (List<OverlayItem2>) getRowItems(row)) {
                    // Bounds are shifted in place and the views are re-laid out directly, without
                    // requestLayout. Only the strip moves. layoutAll later derives the same
                    // positions from the stored offset.
                    item.bounds.offset(-delta, 0.0F);
                    View view = item.view;
                    RectF bounds = item.bounds;
                    this.setActionBounds(view, bounds);
                    item.view.layout(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
                }
                this.invalidate();
            }
        }
    }

    /**
     * The action bounds are registered for every type except the two slider types, 8 and 9.
     * onSceneLayout lays out the views of those two types instead.
     */
    public final void layoutItem(OverlayItem2 item, float left, float top, float right, float bottom, float visibleTop, float visibleBottom) {
        item.bounds.set(left, top, right, bottom);
        int type = item.kind;
        if (type != 8 && type != 9) {
            this.setActionBounds(item.view, item.bounds);
        }
        // An item is visible only when it strictly overlaps the band below the 72dp header. onDraw
        // skips items that are not VISIBLE, so off-screen items are neither drawn nor shown.
        boolean visible = bottom > visibleTop && top < visibleBottom;
        item.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The value is sanitized first, and a null result rejects the write. The result tells the
     * caller whether anything was stored.
     */
    public final boolean saveSettingValue(String key, String value) {
        RecipeOptions store = this.recipeStore;
        String cameraId = this.options.id;
        String filterId = (String) ((CameraPickerActivity) this.sheetHost.secondary).pickerView.state.selectedValue;
        String sanitized = RecipeOptions.sanitizeValue(cameraId, key, value);
        if (sanitized == null) {
            return false;
        }
        synchronized (RecipeOptions.TRIAL_LOCK) {
            LibraryMigration overlay = RecipeOptions.trialOverlay;
            // While a trial overlay exists, writes go only into the overlay and never reach
            // preferences. A write for a different camera and filter pair is refused with false.
            if (overlay != null) {
                if (!overlay.matchesPair(cameraId, filterId)) {
                    return false;
                }
                ((LinkedHashMap) RecipeOptions.trialOverlay.state).put(key, sanitized);
                return true;
            }
        }
        PrefsStore storedValues = store.storedValues;
        String prefKey = RecipeOptions.storageKey(cameraId, key);
        // Each write also stamps schemaVersion 1. SharedPreferences.apply commits in memory at
        // once and writes to disk asynchronously.
        storedValues.prefs.edit().putInt("schemaVersion", 1).putString(prefKey, sanitized).apply();
        return true;
    }

    /**
     * fillPaint is shared by all drawing here, so the style is put back to FILL afterwards. The
     * stroke width and colour are left as set.
     */
    public final void drawOutlineRect(Canvas canvas, RectF rect, float radius, int color, float strokeWidth) {
        Paint paint = this.fillPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.dpToPx(strokeWidth));
        paint.setColor(color);
        canvas.drawRoundRect(rect, this.dpToPx(radius), this.dpToPx(radius), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Pushes the checked state onto each view and rebuilds its accessibility description. The
     * description is the item title, plus ", " and a string resource when the item is selected.
     */
    public final void updateItemStates() {
        ArrayList list = this.items;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            OverlayItem2 item = (OverlayItem2) list.get(index);
            boolean selected = this.isItemChecked(item);
            item.view.setSelected(selected);
            String itemTitle = this.getItemTitle(item);
            item.view.setContentDescription(util.MessageBuilder.startWith(itemTitle)
                    .append(selected ? ", " + this.getContext().getString(2131690826) : "").toString());
        }
    }

    /**
     * A frame icon from CameraPhotoUtils takes priority. Otherwise a few camera or key cases map
     * to asset paths, and null means there is no icon to draw.
     */
    public final String getIconPath(String key, String value) {
        int number = parseIntOrZero(value);
        CameraModel mode = this.options;
        String framePath = CameraPhotoUtils.getFrameIconPath(mode.id, key, value);
        if (framePath != null) {
            return framePath;
        }
        // On mm_camera_mhalf, mode 0 uses the big icon and any other number uses the small one.
        if ("mode".equals(key) && "mm_camera_mhalf".equals(mode.id)) {
            return "UIAssets/Settings/CameraSpecific/MHalf/icon_dhalf_" + (number == 0 ? "big" : "small") + ".png";
        }
        if ("mode".equals(key) && "mm_video_mmovie".equals(mode.id)) {
            // The index is clamped to 0..3. Mode 5 gives "25" and -1 gives "100", so out-of-range
            // values never throw.
            return "UIAssets/Settings/CameraSpecific/MMovie/icon_mmovie_border_"
                    + (new String[]{"100", "75", "50", "25"})[Math.max(0, Math.min(3, number))] + ".png";
        }
        // 0 shows the "none" icon, and any other number shows the zoom icon.
        if ("d3d_zoom_effect".equals(key)) {
            if (number == 0) {
                return "UIAssets/Common/Selection/icon_none.png";
            }
            return "UIAssets/Settings/EffectControls/icon_m3d_zoom.png";
        }
        // Timestamp styles map one to one onto asset files. An unknown style returns null and gets
        // no icon.
        if ("timestamp_style".equals(key)) {
            switch (value) {
                case "ccd":
                    return "UIAssets/Settings/Timestamps/timestamp_ccd.png";
                case "dcr":
                    return "UIAssets/Settings/Timestamps/icon_timestamp_dvretro.png";
                case "lcd":
                    return "UIAssets/Settings/Timestamps/timestamp_lcddot.png";
                case "off":
                    return "UIAssets/Common/Selection/icon_none.png";
                case "vcr":
                    return "UIAssets/Settings/Timestamps/timestamp_tape90_mono.png";
                case "cpm35":
                    return "UIAssets/Settings/Timestamps/timestamp_c35.png";
                case "digital":
                    return "UIAssets/Settings/Timestamps/timestamp_digital.png";
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Picks a display label for a value by its key, checked in order. recipe132_date_format falls
     * through and returns the raw value, and keys with no rule go through localize.
     */
    public final String getValueLabel(String key, String value) {
        if ("recipe132_black_mist_grade".equals(key)) {
            if ("off".equals(value)) {
                return this.getContext().getString(2131690728);
            }
        } else if (!"recipe132_date_format".equals(key)) {
            if ("recipe132_border".equals(key)) {
                switch (value) {
                    case "ghalf_b":
                        return this.getContext().getString(2131690717);
                    case "ghalf_w":
                        return this.getContext().getString(2131690720);
                    case "none":
                        return this.getContext().getString(2131690718);
                    case "t3_a":
                        return "T3 A";
                    case "t3_c":
                        return "T3 C";
                    default:
                        return this.localize(value);
                }
            }
            if ("recipe132_capture_workflow".equals(key)) {
                // Any workflow value other than the dual-shot collage gets the second string.
                return this.getContext().getString("ghalf_dual_shot_collage".equals(value) ? 2131690721 : 2131690723);
            }
            int number = parseIntOrZero(value);
            if ("background_type".equals(key)) {
                // background_type 0, 1 and everything else (including unparsable values, which
                // parse to 0 and so take the first) each get their own string.
                return this.getContext().getString(number == 0 ? 2131690690 : number == 1 ? 2131690713 : 2131690712);
            }
            if ("pattern".equals(key)) {
                // Patterns are shown 1-based: value "0" is formatted with 1.
                return this.getContext().getString(2131690711, Integer.valueOf(number + 1));
            }
            if (!"frame_style".equals(key) && !"frame_mode".equals(key)) {
                CameraModel mode = this.options;
                if ("frame_type".equals(key)) {
                    if (CameraPhotoUtils.isInstantAutoFrame(mode.id, key, value)) {
                        return this.getContext().getString(2131690703);
                    }
                    // Frame numbering is shifted to 1-based only on mm_camera_m67 and
                    // mm_camera_135n. Value "0" shows 1 there and 0 on other cameras.
                    int frameNumber = "mm_camera_m67".equals(mode.id) || "mm_camera_135n".equals(mode.id) ? number + 1 : number;
                    return this.getContext().getString(2131690693, Integer.valueOf(frameNumber));
                }
                if ("mode".equals(key)) {
                    if ("mm_camera_mhalf".equals(mode.id)) {
                        return this.getContext().getString(number == 0 ? 2131690542 : 2131690544);
                    }
                    // On cameras other than mhalf, the mode is a percentage with the index clamped
                    // to 0..3, so "2" shows "50%".
                    return (new String[]{"100%", "75%", "50%", "25%"})[Math.max(0, Math.min(3, number))];
                }
                if ("d3d_zoom_effect".equals(key)) {
                    return this.getContext().getString(number != 0 ? 2131690507 : 2131690807);
                }
                if ("speed".equals(key)) {
                    // On slide story the speeds read S1, S2 and so on. Elsewhere, 1 and 2 have
                    // their own strings and every other number shares a third.
                    if ("mm_video_slide_story".equals(mode.id)) {
                        return "S" + (number + 1);
                    }
                    if (number == 1) {
                        return this.getContext().getString(2131690709);
                    }
                    if (number == 2) {
                        return this.getContext().getString(2131690706);
                    }
                    return this.getContext().getString(2131690708);
                }
                if ("speed_jitter".equals(key)) {
                    return "SJ" + (number + 1);
                }
                if ("scan_line".equals(key)) {
                    return this.getContext().getString(2131690705, Integer.valueOf(number + 1));
                }
                if ("timestamp_style".equals(key)) {
                    switch (value) {
                        case "ccd":
                            return "CCD";
                        case "dcr":
                            return "DVRetro";
                        case "lcd":
                            return "LCD";
                        case "off":
                            return this.getContext().getString(2131690807);
                        case "vcr":
                            return "VCR";
                        case "cpm35":
                            return "C35";
                        case "digital":
                            return "Digital";
                        default:
                            return this.localize(value);
                    }
                }
                return this.localize(value);
            }
            // frame_style and frame_mode are formatted 1-based with the same string as frame_type.
            return this.getContext().getString(2131690693, Integer.valueOf(number + 1));
        }
        return value;
    }

    /**
     * Advances both OverScrollers on each frame. The vertical one writes the clamped scrollOffset
     * and triggers layout. The horizontal one moves horizontalScrollRow through scrollRowTo.
     */
    @Override
    public final void computeScroll() {
        OverScroller scroller = this.verticalScroller;
        boolean animating;
        if (scroller.computeScrollOffset()) {
            float target = scroller.getCurrY();
            // A fling can report positions past the content, so the offset is clamped again to
            // 0..maxScrollOffset.
            float clamped = Math.max(0.0F, Math.min(this.maxScrollOffset, target));
            if (clamped != this.scrollOffset) {
                this.scrollOffset = clamped;
                this.requestLayout();
                this.invalidate();
            }
            animating = true;
        } else {
            animating = false;
        }
        OverScroller rowScroller = this.horizontalScroller;
        if (rowScroller.computeScrollOffset()) {
            this.scrollRowTo(this.horizontalScrollRow, rowScroller.getCurrX());
            animating = true;
        }
        // Asking for another animation frame makes computeScroll run again while either scroller
        // is still moving.
        if (animating) {
            this.postInvalidateOnAnimation();
        }
    }

    /**
     * Only the views of the two slider types (8 and 9) are laid out here. They were never passed
     * to setActionBounds by layoutItem, so they take their bounds directly from the item.
     */
    @Override
    public final void onSceneLayout(int left, int top, int right, int bottom) {
        ArrayList list = this.items;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            OverlayItem2 item = (OverlayItem2) list.get(index);
            int type = item.kind;
            if (type != 8 && type != 9) {
                continue;
            }
            RectF bounds = item.bounds;
            item.view.layout(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        }
    }

    /**
     * Builds the text used for accessibility and button titles. The type decides the source:
     * filter title, raw ratio, fixed strings, the EV readout, the date year with its value, the
     * time source, or the key label followed by a value label.
     */
    public final String getItemTitle(OverlayItem2 item) {
        int type = item.kind;
        if (type == 2) {
            return this.localize(item.owner.title);
        }
        String value = item.key;
        if (type == 3) {
            return value;
        }
        if (type == 1) {
            return this.getContext().getString(2131689545);
        }
        if (type == 12) {
            return this.getLabel("frame");
        }
        if (type == 13) {
            return this.getItemTitleFallback(item);
        }
        String key = item.name;
        if (type != 4 && type != 5) {
            if (type == 9) {
                StringBuilder builder = new StringBuilder().append(this.getContext().getString(2131689676)).append(" ");
                double ev = this.settingsSnapshot.getNumber("exposureCompensationEV");
                // Values within 0.0001 of zero print as "0.0 EV" instead of a signed zero.
                // Otherwise the sign is forced, so 0.7 gives "+0.7 EV" and -1 gives "-1.0 EV".
                return builder.append(Math.abs(ev) < 0.0001 ? "0.0 EV"
                        : String.format(Locale.getDefault(), "%+.1f EV", ev)).toString();
            }
            if (type == 10) {
                return this.getContext().getString(2131689544);
            }
            if (type == 8 && "recipe132_date_year".equals(key)) {
                // The year slider's title includes the current stored value read through
                // getSettingValue.
                return this.getLabel(key) + " " + this.getSettingValue(key);
            }
            if (type == 11 && "timestamp_time_source".equals(key)) {
                return this.getContext().getString("creation".equals(value) ? 2131689547 : 2131689548);
            }
            // Items with no value, such as toggles and sliders, get only the key label.
            return new StringBuilder().append(this.getLabel(key)).append(value == null ? "" : " " + this.getValueLabel(key, value)).toString();
        }
        // Capture tiles reuse getItemValueText, so a resolution tile reads as the label followed
        // by a value such as "1080p".
        return this.getLabel(key) + " " + this.getItemValueText(item);
    }

    /**
     * The tag suffix is the filter option id when there is one. Otherwise it is the key, with "."
     * and the value appended when a value exists. For example, key "capture_fps" with value "30"
     * gives the tag "camera.settings.capture_fps.30".
     */
    public final void addItem(PointerState row, int type, String key, String value, CameraOption option) {
        OverlayItem2 item = new OverlayItem2(type, key, value, option);
        String tagSuffix = item.name;
        // Every type except the sliders becomes an action button titled by getItemTitle, with a
        // ListenerHolder bound to this item. Placeholders (type 13) are disabled, so they cannot
        // be activated.
        if (type != 8 && type != 9) {
            CameraOption itemOption = item.owner;
            if (itemOption != null) {
                tagSuffix = itemOption.id;
            } else {
                String itemValue = item.key;
                if (itemValue != null) {
                    tagSuffix = tagSuffix + "." + itemValue;
                }
            }
            View view = item.view = this.addActionButton("camera.settings." + tagSuffix, this.getItemTitle(item), new app.camera.task.CameraTask(27, this, item));
            if (type == 13) {
                view.setEnabled(false);
            }
        } else {
            CameraPickerActivity context = this.activity;
            View view;
            if (type == 8) {
                view = new View(context);
                view.setTag("camera.settings." + tagSuffix);
                view.setFocusable(true);
                view.setClickable(true);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // Option sliders (type 8) get their own touch listener bound to the item. The
                // exposure slider gets a TouchDispatcher bound to the sheet, with a fixed tag.
                view.setOnTouchListener(new TouchHandler(this, item, 1));
            } else {
                view = new View(context);
                view.setTag("camera.settings.exposure.slider");
                view.setFocusable(true);
                view.setClickable(true);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                view.setOnTouchListener(new TouchDispatcher(5, this));
            }
            item.view = view;
            this.addView(view);
        }
        // An item joins both its row and the flat list. The order of these calls is the order used
        // for layout, for drawing and for the first-of-key label check in onDraw.
        row.points.add(item);
        this.items.add(item);
    }

    /**
     * Resolution "4000" shows as "4K", "1080" becomes "1080p" and "720p" is kept as it is. A null
     * or empty resolution returns null. Audio shows one of two strings depending on "on".
     */
    public final String getItemValueText(OverlayItem2 item) {
        String key = item.name;
        String value = item.key;
        if ("capture_resolution".equals(key)) {
            if (value != null && !value.isEmpty()) {
                if ("4000".equals(value)) {
                    return "4K";
                }
                if (value.endsWith("p")) {
                    return value;
                }
                return value.concat("p");
            }
            return null;
        }
        if ("capture_fps".equals(key)) {
            return value;
        }
        if ("capture_audio".equals(key)) {
            if ("on".equals(value)) {
                return this.getContext().getString(2131689541);
            }
            return this.getContext().getString(2131690807);
        }
        return value == null ? "" : value;
    }

    /**
     * Used for disabled placeholders. The key "exposure" gets a fixed string; otherwise the title
     * of the cell of the row holding this item is used, and the raw key when no row or cell is
     * found.
     */
    public final String getItemTitleFallback(OverlayItem2 item) {
        String key = item.name;
        if ("exposure".equals(key)) {
            return this.getContext().getString(2131689676);
        }
        ArrayList list = this.rows;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            PointerState row = (PointerState) list.get(index);
            if (row.points.contains(item)) {
                SettingOptionModel cell = row.tracker;
                if (cell != null) {
                    return this.localize(cell.getTitle(this.getContext()));
                }
            }
        }
        return key;
    }

    /**
     * Fits and centres the bitmap inside the inset rectangle while keeping its aspect ratio. For
     * example, a 100x50 bitmap in a 40x40 area scales by min(0.4, 0.8) = 0.4 to 40x20. Dimensions
     * are floored at 1 to avoid division by zero.
     */
    public final void drawBitmapFit(Canvas canvas, Bitmap bitmap, RectF rect, float inset) {
        RectF area = new RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset);
        float scale = Math.min(area.width() / Math.max(1, bitmap.getWidth()), area.height() / Math.max(1, bitmap.getHeight()));
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        canvas.drawBitmap(bitmap, null,
                new RectF(area.centerX() - halfWidth, area.centerY() - halfHeight, area.centerX() + halfWidth, area.centerY() + halfHeight), this.fillPaint);
    }

    /**
     * Draws capture tiles. Only capture_audio has an icon path, so other tiles show their value
     * text centred vertically, and audio tiles put the text near the bottom under the icon.
     */
    public final void drawThumbnailItem(Canvas canvas, OverlayItem2 item) {
        boolean selected = this.isItemChecked(item);
        RectF bounds = item.bounds;
        this.drawRoundedPanel(8.0F, selected ? TILE_SELECTED_COLOR : TILE_COLOR, canvas, bounds);
        String iconPath = "capture_audio".equals(item.name)
                ? "UIAssets/Settings/OptionTiles/option_sound" + (!"on".equals(item.key) ? "off" : "on") + ".png"
                : null;
        Bitmap bitmap = this.bitmapLoader.loadBitmap(iconPath);
        if (bitmap != null) {
            float iconSize;
            // The icon box is 34dp for type 5 and 28dp otherwise. It starts 8dp below the tile top
            // and is centred horizontally.
            if (item.kind == 5) {
                iconSize = 34.0F;
            } else {
                iconSize = 28.0F;
            }
            float halfSize = iconSize / 2.0F;
            RectF iconRect = new RectF(bounds.centerX() - this.dpToPx(halfSize), bounds.top + this.dpToPx(8.0F),
                    bounds.centerX() + this.dpToPx(halfSize), bounds.top + this.dpToPx(iconSize + 8.0F));
            this.drawBitmapFit(canvas, bitmap, iconRect, 0.0F);
        }
        float textY;
        if (bitmap == null) {
            textY = bounds.centerY() + this.dpToPx(5.0F);
        } else {
            textY = bounds.bottom - this.dpToPx(9.0F);
        }
        this.drawText(bounds.centerX(), textY, 15.0F, -1, canvas, Paint.Align.CENTER, this.getItemValueText(item), true);
        if (selected) {
            this.drawCheckmark(canvas, bounds.right - this.dpToPx(14.0F), bounds.top + this.dpToPx(14.0F));
        }
    }

    /**
     * Stops flings and releases the velocity tracker before the view leaves the window.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.resetGesture();
        super.onDetachedFromWindow();
    }

    /**
     * Paints the fixed header (handle, title, done text) first. It then clips to the content band
     * and paints the camera info block, the row dividers and headers, the per-key labels, and
     * finally every visible item by type.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float leftBound = this.paddingLeft;
        float rightBound = this.getWidth() - this.paddingRight;
        float topBound = this.paddingTop;
        float centerX = (leftBound + rightBound) / 2.0F;
        float contentTop = topBound + this.dpToPx(72.0F);
        float contentBottom = this.getHeight() - this.paddingBottom;
        // The background runs 20dp below the view, so the rounded bottom corners fall outside it
        // and only the top corners show.
        RectF background = new RectF(0.0F, 0.0F, this.getWidth(), this.getHeight() + this.dpToPx(20.0F));
        this.drawRoundedPanel(16.0F, SHEET_BACKGROUND_COLOR, canvas, background);

        RectF handleRect = new RectF(centerX - this.dpToPx(19.0F), topBound + this.dpToPx(8.0F), centerX + this.dpToPx(19.0F), topBound + this.dpToPx(13.0F));
        this.drawRoundedPanel(3.0F, Color.rgb(92, 92, 92), canvas, handleRect);
        String sheetTitle = this.getContext().getString(2131689540);
        this.drawText(centerX, topBound + this.dpToPx(51.0F), 17.0F, -1, canvas, Paint.Align.CENTER, sheetTitle, true);
        String doneText = this.getContext().getString(2131690526);
        this.drawText(rightBound - this.dpToPx(20.0F), topBound + this.dpToPx(51.0F), 15.0F, -1, canvas, Paint.Align.RIGHT, doneText, true);

        canvas.save();
        // The clip keeps scrolled content from drawing over the 72dp header. The matching restore
        // is the last statement of the method.
        canvas.clipRect(leftBound, contentTop, rightBound, contentBottom);
        RectF iconRect = new RectF(leftBound + this.dpToPx(24.0F), this.sectionTop + this.dpToPx(20.0F), leftBound + this.dpToPx(96.0F), this.sectionTop + this.dpToPx(92.0F));
        CameraModel mode = this.options;
        String cameraIcon = CameraMediaUtils.getCameraIconPath(mode.id);
        BitmapLoader loader = this.bitmapLoader;
        Bitmap icon = loader.loadBitmap(cameraIcon);
        if (icon != null) {
            this.drawBitmapFit(canvas, icon, iconRect, this.dpToPx(2.0F));
        }
        String cameraName = this.localize(mode.name);
        this.drawText(leftBound + this.dpToPx(112.0F), this.sectionTop + this.dpToPx(48.0F), 22.0F, -1, canvas, Paint.Align.LEFT, cameraName, true);
        String subtitle = this.title == null ? "" : this.localize(this.title);
        this.drawText(leftBound + this.dpToPx(112.0F), this.sectionTop + this.dpToPx(72.0F), 13.0F, MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT, subtitle, false);
        RectF badge = new RectF(rightBound - this.dpToPx(74.0F), this.sectionTop + this.dpToPx(44.0F), rightBound - this.dpToPx(24.0F), this.sectionTop + this.dpToPx(68.0F));
        this.drawRoundedPanel(12.0F, -1, canvas, badge);
        // The badge text depends only on whether the mode is an ExtendedRecipe.
        String badgeText = this.getContext().getString(mode instanceof ExtendedRecipe ? 2131690590 : 2131690553);
        this.drawText(badge.centerX(), badge.centerY() + this.dpToPx(4.0F), 10.0F, -16777216, canvas, Paint.Align.CENTER, badgeText, true);
        this.drawDivider(canvas, this.lastRowTop, leftBound, rightBound);

        ArrayList rowList = this.rows;
        String cameraId = mode.id;
        int rowCount = rowList.size();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            PointerState row = (PointerState) rowList.get(rowIndex);
            // row.scaleX holds the row top that layoutAll stored, so each row starts with a
            // divider.
            this.drawDivider(canvas, row.scaleX, leftBound, rightBound);
            int kind = row.capacity;
            String header;
            if (kind == 1) {
                header = this.getContext().getString(2131690820);
            } else if (kind == 8) {
                header = this.getContext().getString(2131689542);
            } else {
                SettingOptionModel cell = row.tracker;
                List keys;
                // A keyed-option row without a cell whose first key RecipeCatalog supports is the
                // extra recipe row, and it gets the recipe header. Cell rows use the localized
                // cell title.
                if (kind == 5 && cell == null && !(keys = row.items).isEmpty() && RecipeCatalog.isSupported(cameraId, (String) keys.get(0))) {
                    header = this.getContext().getString(2131690729);
                } else {
                    header = cell == null ? "" : this.localize(cell.getTitle(this.getContext()));
                }
            }
            // Unavailable rows (kind 7) draw their header in a dimmer white.
            this.drawText(leftBound + this.dpToPx(24.0F), row.scaleY, 15.0F, kind == 7 ? Color.argb(105, 255, 255, 255) : MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT,
                    header, true);
            if (kind == 5) {
                ArrayList points = row.points;
                int pointCount = points.size();
                for (int index = 0; index < pointCount; index++) {
                    OverlayItem2 item = (OverlayItem2) points.get(index);
                    // A labelY of zero or less means layoutAll reserved no label line for this
                    // item, for example toggles, the time source and timestamp tiles.
                    if (item.scale <= 0.0F) {
                        continue;
                    }
                    String key = item.name;
                    // Only the first item of a key draws the key's label
                    boolean firstOfKey = true;
                    // Scans the items before this one. If any earlier item has the same key, this
                    // item is not the first of its key, so each key's label is drawn once.
                    for (int other = 0; other < pointCount; other++) {
                        OverlayItem2 otherItem = (OverlayItem2) points.get(other);
                        if (otherItem == item) {
                            break;
                        }
                        if (key.equals(otherItem.name)) {
                            firstOfKey = false;
                            break;
                        }
                    }
                    if (firstOfKey) {
                        String label = this.getLabel(key);
                        this.drawText(leftBound + this.dpToPx(24.0F), item.scale, 14.0F, MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT, label, true);
                    }
                    if (item.kind == 8 && firstOfKey) {
                        // The slider readout is the raw stored value, with "%" appended except for
                        // the date year.
                        String valueText = this.getSettingValue(key) + ("recipe132_date_year".equals(key) ? "" : "%");
                        this.drawText(this.getWidth() - this.paddingRight - this.dpToPx(24.0F), item.scale, 17.0F, -1, canvas, Paint.Align.RIGHT, valueText, true);
                    }
                }
            }
        }

        // Items run in creation order, so later items paint over earlier ones where their bounds
        // overlap.
        ArrayList itemList = this.items;
        int itemCount = itemList.size();
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            OverlayItem2 item = (OverlayItem2) itemList.get(itemIndex);
            if (item.view.getVisibility() != View.VISIBLE) {
                continue;
            }
            Paint paint = this.fillPaint;
            RectF bounds = item.bounds;
            PromptState host = this.sheetHost;
            String value = item.key;
            String key = item.name;
            // The case is chosen by the ordinal ButtonIdMapper gives for the item type, not by the
            // raw type number.
            switch (ButtonIdMapper.ordinal(item.kind)) {
                case 0: {
                    int textColor = item.view.isEnabled() ? -1 : Color.argb(105, 255, 255, 255);
                    String text = this.getContext().getString(2131689545);
                    this.drawText(bounds.left, bounds.centerY() + this.dpToPx(6.0F), 17.0F, textColor, canvas, Paint.Align.LEFT, text, true);
                    boolean enabled = this.features.isSaveNegative(cameraId);
                    // The negative switch is drawn at 42% opacity when its view is disabled, and
                    // its position follows the feature flag for this camera.
                    this.drawSlider(canvas, bounds, item.view.isEnabled() ? 1.0F : 0.42F, enabled ? 1.0F : 0.0F);
                    break;
                }
                case 1: {
                    // The filter tile is selected when its value equals the picker's current
                    // filterId. A selected tile gets a lighter fill, a white outline and a
                    // checkmark.
                    boolean selected = value.equals((String) ((CameraPickerActivity) host.secondary).pickerView.state.selectedValue);
                    this.drawRoundedPanel(8.0F, selected ? TILE_SELECTED_COLOR : TILE_COLOR, canvas, bounds);
                    if (selected) {
                        this.drawOutlineRect(canvas, bounds, 8.0F, -1, 2.0F);
                    }
                    RectF filterIconRect = new RectF(bounds.centerX() - this.dpToPx(24.0F), bounds.top + this.dpToPx(8.0F), bounds.centerX() + this.dpToPx(24.0F), bounds.top + this.dpToPx(50.0F));
                    CameraOption option = item.owner;
                    Bitmap filterIcon = loader.loadBitmap(option == null ? null : option.iconPath);
                    if (filterIcon != null) {
                        this.drawBitmapFit(canvas, filterIcon, filterIconRect, 0.0F);
                    }
                    String optionName = this.localize(option.title);
                    this.drawText(bounds.centerX(), bounds.bottom - this.dpToPx(10.0F), 12.0F, -1, canvas, Paint.Align.CENTER, optionName, true);
                    if (option.locked) {
                        RectF proBadge = new RectF(bounds.right - this.dpToPx(35.0F), bounds.top + this.dpToPx(6.0F), bounds.right - this.dpToPx(6.0F), bounds.top + this.dpToPx(22.0F));
                        this.drawRoundedPanel(8.0F, -1, canvas, proBadge);
                        this.drawText(proBadge.centerX(), proBadge.centerY() + this.dpToPx(3.0F), 8.0F, -16777216, canvas, Paint.Align.CENTER, "PRO", true);
                    }
                    if (selected) {
                        this.drawCheckmark(canvas, bounds.right - this.dpToPx(14.0F), bounds.top + this.dpToPx(14.0F));
                    }
                    break;
                }
                case 2: {
                    boolean selected = value.equals(((CameraPickerActivity) host.secondary).pickerView.currentAspect((CameraModel) host.primary));
                    this.drawRoundedPanel(6.0F, selected ? Color.rgb(235, 235, 237) : TILE_COLOR, canvas, bounds);
                    this.drawText(bounds.centerX(), bounds.centerY() + this.dpToPx(5.0F), 14.0F, selected ? -16777216 : -1, canvas, Paint.Align.CENTER,
                            item.key, true);
                    break;
                }
                case 3:
                case 4:
                    // Frame-rate tiles can be scrolled past the content edges, so they are clipped
                    // to the 24dp-inset column while drawn.
                    if ("capture_fps".equals(key)) {
                        canvas.save();
                        canvas.clipRect(this.paddingLeft + this.dpToPx(24.0F), bounds.top, this.getWidth() - this.paddingRight - this.dpToPx(24.0F), bounds.bottom);
                        this.drawThumbnailItem(canvas, item);
                        canvas.restore();
                        break;
                    }
                    this.drawThumbnailItem(canvas, item);
                    break;
                case 5: {
                    String label = this.getLabel(key);
                    this.drawText(bounds.left, bounds.centerY() + this.dpToPx(6.0F), 17.0F, -1, canvas, Paint.Align.LEFT, label, true);
                    // The seeded override is used when present. Otherwise the knob goes fully
                    // right only when the stored value is "on".
                    LinkedHashMap overrides = this.valueOverrides;
                    this.drawSlider(canvas, bounds, 1.0F,
                            overrides.containsKey(key) ? ((Float) overrides.get(key)).floatValue()
                                    : "on".equals(this.getSettingValue(key)) ? 1.0F : 0.0F);
                    break;
                }
                case 6:
                    if ("timestamp_style".equals(key)) {
                        canvas.save();
                        canvas.clipRect(this.paddingLeft + this.dpToPx(24.0F), bounds.top, this.getWidth() - this.paddingRight - this.dpToPx(24.0F), bounds.bottom);
                        this.drawChoiceItem(canvas, item);
                        canvas.restore();
                        break;
                    }
                    this.drawChoiceItem(canvas, item);
                    break;
                case 7: {
                    RectF track = new RectF(bounds.left + this.dpToPx(2.0F), bounds.centerY() - this.dpToPx(3.0F), bounds.right - this.dpToPx(2.0F), bounds.centerY() + this.dpToPx(3.0F));
                    this.drawRoundedPanel(3.0F, Color.rgb(68, 68, 68), canvas, track);
                    // A missing or unparsable value parses to 0 and draws an empty track.
                    int current = parseIntOrZero(this.getSettingValue(key));
                    float progress;
                    float range;
                    // Years are clamped between 1980 and the current calendar year and drawn
                    // against the span since 1980, floored at 1. A stored year before 1980 pins
                    // the thumb to the left end.
                    if ("recipe132_date_year".equals(key)) {
                        List strengthOptions = RecipeCatalog.STRENGTH_OPTIONS;
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        int clampedYear = Math.max(1980, Math.min(year, current));
                        int yearSpan = Math.max(1, year - 1980);
                        progress = clampedYear - 1980;
                        range = yearSpan;
                    } else {
                        // Other sliders map 0..100 directly, so 40 puts the thumb 40% along the
                        // track.
                        progress = current;
                        range = 100.0F;
                    }
                    float thumbX = RectMath.mapX(progress / range, track.left, track);
                    this.drawRoundedPanel(3.0F, -1, canvas, new RectF(track.left, track.top, thumbX, track.bottom));
                    paint.setColor(-1);
                    canvas.drawCircle(thumbX, track.centerY(), this.dpToPx(item.view.isPressed() ? 13.0F : 11.0F), paint);
                    break;
                }
                case 8: {
                    float smallDot = this.dpToPx(5.0F);
                    float trackY = bounds.bottom - this.dpToPx(18.0F);
                    float leftDotX = bounds.left + this.dpToPx(8.0F);
                    float rightDotX = bounds.right - this.dpToPx(8.0F);
                    paint.setColor(Color.argb(205, 255, 255, 255));
                    canvas.drawCircle(leftDotX, trackY, smallDot, paint);
                    canvas.drawCircle(rightDotX, trackY, this.dpToPx(7.0F), paint);
                    RectF track = new RectF(bounds.left + this.dpToPx(32.0F), trackY - this.dpToPx(3.0F), bounds.right - this.dpToPx(32.0F), trackY + this.dpToPx(3.0F));
                    this.drawRoundedPanel(3.0F, Color.rgb(68, 68, 68), canvas, track);
                    double ev = this.settingsSnapshot.getNumber("exposureCompensationEV");
                    // (ev + 3) / 6 maps -3..+3 EV onto 0..1: -3 gives 0, 0 gives 0.5, +3 gives 1.
                    float thumbX = RectMath.mapX((float) ((ev - -3.0) / 6.0), track.left, track);
                    this.drawRoundedPanel(3.0F, -1, canvas, new RectF(track.left, track.top, thumbX, track.bottom));
                    paint.setColor(-1);
                    canvas.drawCircle(thumbX, track.centerY(), this.dpToPx(item.view.isPressed() ? 13.0F : 11.0F), paint);
                    String evText = Math.abs(ev) < 0.0001 ? "0.0 EV"
                            : String.format(Locale.getDefault(), "%+.1f EV", ev);
                    this.drawText(bounds.centerX(), bounds.top + this.dpToPx(17.0F), 17.0F, -1, canvas, Paint.Align.CENTER, evText, true);
                    break;
                }
                case 9: {
                    String resetText = this.getContext().getString(2131689544);
                    int red;
                    int green;
                    // The reset text uses a lighter blue while its view is pressed.
                    if (item.view.isPressed()) {
                        red = 104;
                        green = 184;
                    } else {
                        red = 10;
                        green = 132;
                    }
                    this.drawText(bounds.left, bounds.centerY() + this.dpToPx(5.0F), 15.0F, Color.rgb(red, green, 255), canvas, Paint.Align.LEFT, resetText, true);
                    break;
                }
                case 10: {
                    // The outer ring is white when checked and half-transparent otherwise. The
                    // inner dot is drawn only when checked, and the style goes back to FILL in
                    // between.
                    boolean checked = this.isItemChecked(item);
                    float radioX = bounds.left + this.dpToPx(11.0F);
                    float radioY = bounds.centerY();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(this.dpToPx(2.0F));
                    paint.setColor(checked ? -1 : Color.argb(128, 255, 255, 255));
                    canvas.drawCircle(radioX, radioY, this.dpToPx(9.0F), paint);
                    paint.setStyle(Paint.Style.FILL);
                    if (checked) {
                        paint.setColor(-1);
                        canvas.drawCircle(radioX, radioY, this.dpToPx(5.0F), paint);
                    }
                    String sourceText = value.equals("creation") ? this.getContext().getString(2131689547)
                            : this.getContext().getString(2131689548);
                    this.drawText(bounds.left + this.dpToPx(32.0F), bounds.centerY() + this.dpToPx(5.0F), 16.0F, -1, canvas, Paint.Align.LEFT, sourceText, false);
                    break;
                }
                case 11: {
                    this.drawRoundedPanel(8.0F, TILE_COLOR, canvas, bounds);
                    String frameIconPath = null;
                    // The frame item's icon comes from the cell of the first kind-6 row that has
                    // one. With none, the path is null.
                    for (int index = 0; index < rowCount; index++) {
                        PointerState row = (PointerState) rowList.get(index);
                        if (row.capacity != 6) {
                            continue;
                        }
                        SettingOptionModel cell = row.tracker;
                        if (cell != null) {
                            frameIconPath = cell.getIconPath();
                            break;
                        }
                    }
                    Bitmap frameIcon = loader.loadBitmap(frameIconPath);
                    RectF frameIconRect = new RectF(bounds.left + this.dpToPx(12.0F), bounds.centerY() - this.dpToPx(19.0F), bounds.left + this.dpToPx(50.0F), bounds.centerY() + this.dpToPx(19.0F));
                    if (frameIcon != null) {
                        this.drawBitmapFit(canvas, frameIcon, frameIconRect, this.dpToPx(2.0F));
                    }
                    String frameLabel = this.getLabel("frame");
                    this.drawText(bounds.left + this.dpToPx(62.0F), bounds.centerY() + this.dpToPx(6.0F), 17.0F, -1, canvas, Paint.Align.LEFT, frameLabel, true);
                    float chevronX = bounds.right - this.dpToPx(18.0F);
                    float chevronY = bounds.centerY();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(this.dpToPx(1.8F));
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(Color.argb(145, 255, 255, 255));
                    Path chevron = new Path();
                    chevron.moveTo(chevronX - this.dpToPx(3.0F), chevronY - this.dpToPx(6.0F));
                    chevron.lineTo(chevronX + this.dpToPx(3.0F), chevronY);
                    chevron.lineTo(chevronX - this.dpToPx(3.0F), chevronY + this.dpToPx(6.0F));
                    canvas.drawPath(chevron, paint);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStyle(Paint.Style.FILL);
                    break;
                }
                case 12: {
                    String label = this.getItemTitleFallback(item);
                    this.drawText(bounds.left, bounds.top + this.dpToPx(20.0F), 17.0F, Color.argb(105, 255, 255, 255), canvas, Paint.Align.LEFT, label, true);
                    // The hint differs for the "exposure" key. Every other placeholder shares one
                    // hint string.
                    String hint = key.equals("exposure") ? this.getContext().getString(2131689679)
                            : this.getContext().getString(2131690806);
                    this.drawText(bounds.left, bounds.top + this.dpToPx(43.0F), 12.0F, Color.argb(89, 255, 255, 255), canvas, Paint.Align.LEFT, hint, false);
                    break;
                }
                default:
                    break;
            }
        }

        // Matches the save before the clip; the inner saves for strips are each restored inside
        // their own case.
        canvas.restore();
    }

    /**
     * Decides whether the sheet takes the gesture away from the child views. Down is always passed
     * on. A move is taken once it passes touchSlop in a dominant direction, and from then on every
     * event is intercepted.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Down stops any running fling, records the start position and the row under the finger,
        // and returns false so that a tap still reaches the child button.
        if (action == MotionEvent.ACTION_DOWN) {
            this.verticalScroller.abortAnimation();
            this.horizontalScroller.abortAnimation();
            this.activePointerId = event.getPointerId(0);
            this.touchDownX = event.getX();
            float y = event.getY();
            this.lastTouchY = y;
            this.touchDownY = y;
            float x = this.lastTouchX = this.touchDownX;
            this.isVerticalDrag = false;
            this.isHorizontalDrag = false;
            // draggedRow is non-null only when the finger lands on a strip that can actually
            // scroll.
            this.draggedRow = this.findRowAt(x, y);
            this.trackVelocity(event);
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int pointerId = this.activePointerId;
            if (pointerId != -1) {
                int pointerIndex = event.findPointerIndex(pointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                int slop = this.touchSlop;
                // The horizontal test runs first and needs both a scrollable row under the finger
                // and |dx| > |dy|. A diagonal move on a strip therefore goes sideways when it is
                // more horizontal than vertical.
                if (!this.isHorizontalDrag && this.draggedRow != null) {
                    float dx = x - this.touchDownX;
                    float dy = y - this.touchDownY;
                    if (Math.abs(dx) > Math.max(0.0F, slop) && Math.abs(dx) > Math.abs(dy)) {
                        this.isHorizontalDrag = true;
                        this.lastTouchX = x;
                        this.trackVelocity(event);
                        return true;
                    }
                }
                // Vertical scrolling is only claimed when the sheet has somewhere to scroll
                // (maxScrollOffset > 0) and the move is more vertical than horizontal.
                if (!this.isVerticalDrag && Math.abs(y - this.touchDownY) > slop && this.maxScrollOffset > 0.0F
                        && Math.abs(y - this.touchDownY) > Math.abs(x - this.touchDownX)) {
                    this.isVerticalDrag = true;
                    this.lastTouchY = y;
                    this.trackVelocity(event);
                    return true;
                }
            }
        }
        // Up and cancel release the tracker and the pointer. The drag flags are left as they are,
        // so the return below reports a drag that was already under way.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
            this.activePointerId = -1;
        }
        return this.isVerticalDrag || this.isHorizontalDrag;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Item bounds are computed before the superclass lays out children, so the superclass lays
        // out against fresh bounds.
        this.layoutAll(false);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Receives gestures that were intercepted or that no child consumed. It drags and flings the
     * sheet or the strip under the finger, and clears all gesture state on up or cancel.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // When neither the sheet nor either strip can scroll, events go to the superclass and no
        // tracking happens.
        if (this.maxScrollOffset <= 0.0F && this.mainRowScrollMax <= 0.0F && this.timestampRowScrollMax <= 0.0F) {
            return super.onTouchEvent(event);
        }
        this.trackVelocity(event);
        int action = event.getActionMasked();
        OverScroller scroller = this.verticalScroller;
        OverScroller rowScroller = this.horizontalScroller;
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action == MotionEvent.ACTION_CANCEL) {
                        if (this.velocityTracker != null) {
                            this.velocityTracker.recycle();
                            this.velocityTracker = null;
                        }
                        this.activePointerId = -1;
                        this.isVerticalDrag = false;
                        this.isHorizontalDrag = false;
                        this.draggedRow = null;
                        return true;
                    }
                } else {
                    int pointerIndex = event.findPointerIndex(this.activePointerId);
                    if (pointerIndex >= 0) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        // Moving the finger left increases the row offset. For example, moving
                        // from x=200 to x=170 adds 30 px, which scrollRowTo then clamps.
                        if (this.isHorizontalDrag) {
                            PointerState row = this.draggedRow;
                            this.scrollRowTo(row, this.getRowScroll(row) + this.lastTouchX - x);
                            this.lastTouchX = x;
                        } else {
                            // Same direction rule vertically: moving the finger up by 40 px raises
                            // scrollOffset by 40, clamped to 0..maxScrollOffset. Layout is only
                            // requested when the value actually changes.
                            float target = this.scrollOffset + this.lastTouchY - y;
                            float clamped = Math.max(0.0F, Math.min(this.maxScrollOffset, target));
                            if (clamped != this.scrollOffset) {
                                this.scrollOffset = clamped;
                                this.requestLayout();
                                this.invalidate();
                            }
                        }
                        this.lastTouchY = y;
                        // Any move that reaches here without a horizontal lock counts as a
                        // vertical drag. An up event after that flings vertically.
                        if (!this.isHorizontalDrag) {
                            this.isVerticalDrag = true;
                        }
                    }
                }
                return true;
            }
            if (this.velocityTracker != null) {
                // Velocity is computed in px per second and capped at maxFlingVelocity. Below
                // minFlingVelocity, the content just stays where the finger left it.
                this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                int minVelocity = this.minFlingVelocity;
                if (this.isHorizontalDrag) {
                    int velocity = Math.round(this.velocityTracker.getXVelocity(this.activePointerId));
                    if (Math.abs(velocity) >= minVelocity) {
                        // The velocity is negated because content moves against the finger. The
                        // fling runs from the row's current offset within 0..its limit, and
                        // horizontalScrollRow is set here so that computeScroll moves the same
                        // row.
                        rowScroller.fling(Math.round(this.getRowScroll(this.horizontalScrollRow = this.draggedRow)), 0, -velocity, 0, 0,
                                Math.round(this.getRowMaxScroll(this.horizontalScrollRow)), 0, 0);
                        this.postInvalidateOnAnimation();
                    }
                } else {
                    int velocity = Math.round(this.velocityTracker.getYVelocity(this.activePointerId));
                    if (Math.abs(velocity) >= minVelocity) {
                        // The vertical fling is bounded to 0..maxScrollOffset. computeScroll
                        // clamps every step again.
                        scroller.fling(0, Math.round(this.scrollOffset), 0, -velocity, 0, 0, 0, Math.round(this.maxScrollOffset));
                        this.postInvalidateOnAnimation();
                    }
                }
            }
            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
            this.activePointerId = -1;
            this.isVerticalDrag = false;
            this.isHorizontalDrag = false;
            this.draggedRow = null;
            return true;
        }
        // A direct down aborts any fling so the finger can stop the content. It records the start
        // point and the strip under the finger, and returns true so the rest of the gesture
        // arrives here.
        scroller.abortAnimation();
        rowScroller.abortAnimation();
        this.activePointerId = event.getPointerId(0);
        this.touchDownX = event.getX();
        float y = event.getY();
        this.lastTouchY = y;
        this.touchDownY = y;
        this.draggedRow = this.findRowAt(this.lastTouchX = this.touchDownX, y);
        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Item states are re-read whenever the window regains focus, so selection and descriptions
        // follow the current stored values.
        if (hasFocus) {
            this.updateItemStates();
            this.invalidate();
        }
    }

    /**
     * Draws a white disc with a black tick, both centred on (x, y). Cap, join and style are put
     * back on the shared paint afterwards.
     */
    public final void drawCheckmark(Canvas canvas, float x, float y) {
        Paint paint = this.fillPaint;
        paint.setColor(-1);
        canvas.drawCircle(x, y, this.dpToPx(9.0F), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.dpToPx(1.8F));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(-16777216);
        Path path = new Path();
        path.moveTo(x - this.dpToPx(4.0F), y);
        path.lineTo(x - this.dpToPx(1.0F), y + this.dpToPx(3.0F));
        path.lineTo(x + this.dpToPx(5.0F), y - this.dpToPx(4.0F));
        canvas.drawPath(path, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The line is inset 18dp on each side of the given range, and drawn at low alpha.
     */
    public final void drawDivider(Canvas canvas, float y, float left, float right) {
        Paint paint = this.fillPaint;
        paint.setColor(Color.argb(26, 255, 255, 255));
        paint.setStrokeWidth(this.dpToPx(1.0F));
        canvas.drawLine(left + this.dpToPx(18.0F), y, right - this.dpToPx(18.0F), y, paint);
    }

    /**
     * The track colour blends per channel using the progress clamped to 0..1. At 0.5, red is
     * round(130*0.5+89)=154, green round(-10*0.5+89)=84 and blue round(-28*0.5+92)=78. opacity
     * scales the alpha of both track and knob.
     */
    public final void drawSlider(Canvas canvas, RectF rect, float opacity, float progress) {
        float trackWidth = this.dpToPx(62.333336F);
        float trackHeight = this.dpToPx(28.0F);
        float halfHeight = trackHeight / 2.0F;
        RectF track = new RectF(rect.right - trackWidth, rect.centerY() - halfHeight, rect.right, rect.centerY() + halfHeight);
        float fraction = Math.max(0.0F, Math.min(1.0F, progress));
        int offColor = SWITCH_OFF_COLOR;
        int onColor = SWITCH_ON_COLOR;
        int red = Math.round((Color.red(onColor) - Color.red(offColor)) * fraction + Color.red(offColor));
        int green = Math.round((Color.green(onColor) - Color.green(offColor)) * fraction + Color.green(offColor));
        int blended = Color.rgb(red, green, Math.round((Color.blue(onColor) - Color.blue(offColor)) * fraction + Color.blue(offColor)));
        float alpha = opacity * 255.0F;
        this.drawRoundedPanel(14.0F, Color.argb(Math.round(alpha), Color.red(blended), Color.green(blended), Color.blue(blended)), canvas, track);
        float knobWidth = this.dpToPx(36.333336F);
        float inset = this.dpToPx(2.0F);
        float knobStart = track.left + inset;
        // The knob position uses progress as passed, so callers pass values in 0..1. In dp terms
        // the travel is 62.33 - 36.33 - 2*2 = 22.
        float knobLeft = (track.width() - knobWidth - 2.0F * inset) * progress + knobStart;
        RectF knob = new RectF(knobLeft, track.top + inset, knobWidth + knobLeft, track.bottom - inset);
        this.drawRoundedPanel(12.0F, Color.argb(Math.round(alpha), 255, 255, 255), canvas, knob);
    }

    /**
     * Draws one type-7 choice in one of five styles chosen by key and weight: a text pill, a
     * background swatch, a pattern image, a frame preview, or a default icon tile. Each style
     * marks the selected choice, the one equal to the stored value.
     */
    public final void drawChoiceItem(Canvas canvas, OverlayItem2 item) {
        String key = item.name;
        String current = this.getSettingValue(key);
        String value = item.key;
        boolean selected = value.equals(current);
        RectF bounds = item.bounds;
        int weight = CameraPhotoUtils.getOptionWeight(key);
        // Weight-2 keys other than timestamp_style become compact pills with inverted colours when
        // selected.
        if (weight == 2 && !"timestamp_style".equals(key)) {
            this.drawRoundedPanel(5.0F, selected ? Color.rgb(235, 235, 237) : TILE_COLOR, canvas, bounds);
            String label = this.getValueLabel(key, value);
            this.drawText(bounds.centerX(), bounds.centerY() + this.dpToPx(5.0F), 13.0F, selected ? -16777216 : -1, canvas, Paint.Align.CENTER, label, true);
            return;
        }
        Paint paint = this.fillPaint;
        CameraModel mode = this.options;
        BitmapLoader loader = this.bitmapLoader;
        if ("background_type".equals(key)) {
            this.drawRoundedPanel(6.0F, selected ? Color.argb(56, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
            int backgroundType = parseIntOrZero(value);
            float centerX = bounds.centerX();
            float centerY = bounds.top + this.dpToPx(25.0F);
            // Background type 2 shows an icon. Types 0 and 1 draw a white or black shape, and type
            // 1 also gets a faint outline.
            if (backgroundType == 2) {
                Bitmap bitmap = loader.loadBitmap(this.getIconPath(key, value));
                if (bitmap != null) {
                    RectF iconRect = new RectF(centerX - this.dpToPx(15.0F), centerY - this.dpToPx(15.0F), centerX + this.dpToPx(15.0F), centerY + this.dpToPx(15.0F));
                    this.drawBitmapFit(canvas, bitmap, iconRect, 0.0F);
                }
            } else if (mode.id.startsWith("mm_camera_instant_")) {
                // Instant cameras show a hexagon swatch
                float radius = this.dpToPx(15.0F);
                int fillColor = backgroundType == 0 ? -1 : -16777216;
                boolean outlined = backgroundType == 1;
                Path path = new Path();
                for (int corner = 0; corner < 6; corner++) {
                    // Corner k sits at k*60 degrees minus 90, so corner 0 is straight above the
                    // centre at (cx, cy - r) and the hexagon has a vertex pointing up.
                    double angle = corner * (Math.PI / 3.0) - Math.PI / 2.0;
                    float px = (float) Math.cos(angle) * radius + centerX;
                    float py = (float) Math.sin(angle) * radius + centerY;
                    if (corner == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawPath(path, paint);
                if (outlined) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(this.dpToPx(1.0F));
                    paint.setColor(Color.argb(102, 255, 255, 255));
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            } else {
                paint.setColor(backgroundType == 0 ? -1 : -16777216);
                canvas.drawCircle(centerX, centerY, this.dpToPx(15.0F), paint);
                if (backgroundType == 1) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(this.dpToPx(1.0F));
                    paint.setColor(Color.argb(89, 255, 255, 255));
                    canvas.drawCircle(centerX, centerY, this.dpToPx(15.0F), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            String label = this.getValueLabel(key, value);
            this.drawText(centerX, bounds.bottom - this.dpToPx(10.0F), 13.0F, -1, canvas, Paint.Align.CENTER, label, true);
            if (selected) {
                this.drawCheckmark(canvas, bounds.right - this.dpToPx(14.0F), bounds.top + this.dpToPx(14.0F));
            }
            return;
        }
        if ("pattern".equals(key)) {
            // Pattern tiles show only the image, inset 8dp, and no text label.
            this.drawRoundedPanel(6.0F, selected ? Color.argb(56, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
            Bitmap bitmap = loader.loadBitmap(this.getIconPath(key, value));
            if (bitmap != null) {
                this.drawBitmapFit(canvas, bitmap, bounds, this.dpToPx(8.0F));
            }
            if (selected) {
                this.drawCheckmark(canvas, bounds.right - this.dpToPx(14.0F), bounds.top + this.dpToPx(14.0F));
            }
            return;
        }
        if ("frame_type".equals(key) || "frame_style".equals(key)) {
            // Frame tiles get a thicker white outline when selected. The preview area leaves 26dp
            // at the bottom for the label.
            this.drawRoundedPanel(6.0F, selected ? Color.argb(51, 255, 255, 255) : Color.argb(18, 255, 255, 255), canvas, bounds);
            this.drawOutlineRect(canvas, bounds, 6.0F, selected ? -1 : Color.argb(31, 255, 255, 255), selected ? 2.0F : 1.0F);
            RectF preview = new RectF(bounds.left + this.dpToPx(8.0F), bounds.top + this.dpToPx(8.0F), bounds.right - this.dpToPx(8.0F), bounds.bottom - this.dpToPx(26.0F));
            this.drawRoundedPanel(4.0F, Color.rgb(41, 41, 41), canvas, preview);
            Bitmap bitmap = loader.loadBitmap(this.getIconPath(key, value));
            if (bitmap != null) {
                this.drawBitmapFit(canvas, bitmap, preview, this.dpToPx(7.0F));
            } else if (CameraPhotoUtils.isInstantAutoFrame(mode.id, key, value)) {
                // Crossed arrows for the automatic frame choice
                float arrowLeft = preview.centerX() - this.dpToPx(13.0F);
                float arrowRight = preview.centerX() + this.dpToPx(13.0F);
                float arrowTop = preview.centerY() - this.dpToPx(8.0F);
                float arrowBottom = preview.centerY() + this.dpToPx(8.0F);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(this.dpToPx(2.3F));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(-1);
                Path path = new Path();
                path.moveTo(arrowLeft, arrowTop);
                // Two cubic curves cross at the preview centre, and each one ends at the right
                // with a small two-stroke arrowhead.
                path.cubicTo(preview.centerX() - this.dpToPx(2.0F), arrowTop, preview.centerX() + this.dpToPx(2.0F), arrowBottom, arrowRight, arrowBottom);
                path.moveTo(arrowLeft, arrowBottom);
                path.cubicTo(preview.centerX() - this.dpToPx(2.0F), arrowBottom, preview.centerX() + this.dpToPx(2.0F), arrowTop, arrowRight, arrowTop);
                path.moveTo(arrowRight - this.dpToPx(5.0F), arrowTop - this.dpToPx(4.0F));
                path.lineTo(arrowRight, arrowTop);
                path.lineTo(arrowRight - this.dpToPx(5.0F), arrowTop + this.dpToPx(4.0F));
                path.moveTo(arrowRight - this.dpToPx(5.0F), arrowBottom - this.dpToPx(4.0F));
                path.lineTo(arrowRight, arrowBottom);
                path.lineTo(arrowRight - this.dpToPx(5.0F), arrowBottom + this.dpToPx(4.0F));
                canvas.drawPath(path, paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
            }
            String label = this.getValueLabel(key, value);
            this.drawText(bounds.centerX(), bounds.bottom - this.dpToPx(9.0F), 12.0F, -1, canvas, Paint.Align.CENTER, label, true);
            if (selected) {
                this.drawCheckmark(canvas, bounds.right - this.dpToPx(15.0F), bounds.top + this.dpToPx(15.0F));
            }
            return;
        }
        // The default tile: an icon in the upper part when one resolves, the value label near the
        // bottom, and a checkmark when selected.
        this.drawRoundedPanel(8.0F, selected ? TILE_SELECTED_COLOR : TILE_COLOR, canvas, bounds);
        Bitmap bitmap = loader.loadBitmap(this.getIconPath(key, value));
        if (bitmap != null) {
            RectF iconRect = new RectF(bounds.centerX() - this.dpToPx(22.0F), bounds.top + this.dpToPx(7.0F), bounds.centerX() + this.dpToPx(22.0F), bounds.top + this.dpToPx(45.0F));
            this.drawBitmapFit(canvas, bitmap, iconRect, this.dpToPx(1.0F));
        }
        String label = this.getValueLabel(key, value);
        this.drawText(bounds.centerX(), bounds.bottom - this.dpToPx(10.0F), 12.0F, -1, canvas, Paint.Align.CENTER, label, true);
        if (selected) {
            this.drawCheckmark(canvas, bounds.right - this.dpToPx(14.0F), bounds.top + this.dpToPx(14.0F));
        }
    }

    public final float getRowScroll(PointerState row) {
        if (row != null && row.capacity == 5 && row.items.contains("timestamp_style")) {
            return this.timestampRowScroll;
        }
        return this.mainRowScroll;
    }

    /**
     * Returns a row only when x lies inside the inset content column and y falls within the first
     * scrolling item's bounds of a row whose strip can scroll. Otherwise it returns null, which
     * disables horizontal dragging for the gesture.
     */
    public final PointerState findRowAt(float x, float y) {
        float left = this.paddingLeft + this.dpToPx(24.0F);
        float right = this.getWidth() - this.paddingRight - this.dpToPx(24.0F);
        if (!(x < left) && !(x > right)) {
            ArrayList list = this.rows;
            int size = list.size();
            for (int index = 0; index < size; index++) {
                PointerState row = (PointerState) list.get(index);
                List rowItems = getRowItems(row);
                if (!rowItems.isEmpty() && !(this.getRowMaxScroll(row) <= 0.0F)) {
                    RectF bounds = ((OverlayItem2) rowItems.get(0)).bounds;
                    if (y >= bounds.top && y <= bounds.bottom) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    public final String getLabel(String key) {
        String lookup;
        // A null key is switched as "" because a switch on a null String throws
        // NullPointerException. The default still returns the original key, which is null in that
        // case.
        if (key == null) {
            lookup = "";
        } else {
            lookup = key;
        }
        switch (lookup) {
            case "capture_audio":
                return this.getContext().getString(2131690504);
            case "scan_line":
                return this.getContext().getString(2131690521);
            case "recipe132_ccd_noise_enabled":
                return this.getContext().getString(2131690724);
            case "perforation":
            case "hole_type":
                return this.getContext().getString(2131690702);
            case "border":
                return this.getContext().getString(2131690691);
            case "recipe132_capture_workflow":
                return this.getContext().getString(2131690722);
            case "timestamp_style":
                return this.getContext().getString(2131690525);
            case "pattern":
                return this.getContext().getString(2131690701);
            case "light_leak_percentage":
                return this.getContext().getString(2131690704);
            case "d3d_zoom_effect":
                return this.getContext().getString(2131690507);
            case "frame_mode":
            case "frame_type":
            case "frame":
            case "frame_style":
                return this.getContext().getString(2131690692);
            case "random_angle":
                return this.getContext().getString(2131690512);
            case "recipe132_black_mist_grade":
                return this.getContext().getString(2131690716);
            case "halation":
                return this.getContext().getString(2131690510);
            case "mask_type":
                return this.getContext().getString(2131690699);
            case "logo":
                return this.getContext().getString(2131690698);
            case "mode":
                return this.getContext().getString(2131690517);
            case "grain":
                return this.getContext().getString(2131690695);
            case "speed":
                return this.getContext().getString(2131690524);
            case "capture_fps":
                return this.getContext().getString(2131690509);
            case "recipe132_border":
                return this.getContext().getString(2131690719);
            case "recipe132_date_enabled":
                return this.getContext().getString(2131690726);
            case "recipe132_date_year":
                return this.getContext().getString(2131690727);
            case "lock_exposure":
                return this.getContext().getString(2131690696);
            case "lock_white_balance":
                return this.getContext().getString(2131690697);
            case "recipe132_date_format":
                return this.getContext().getString(2131690725);
            case "background_type":
                return this.getContext().getString(2131690689);
            case "capture_resolution":
                return this.getContext().getString(2131690519);
            case "speed_jitter":
                return this.getContext().getString(2131690707);
            case "borderless":
                return this.getContext().getString(2131690506);
            case "frame_spacing":
                return this.getContext().getString(2131690694);
            default:
                return key;
        }
    }

    /**
     * Lays items out in a grid and returns the y for the next content. Width 360dp with 3 columns
     * gives cells of (360-48-20)/3 = 97.3dp. Seven items at height 82 make 3 grid rows ending at
     * top + 3*82 + 2*10 = 266dp, and 18dp more is added for the return value.
     */
    public final float layoutGrid(PointerState row, float top, float left, float right, float visibleTop, float visibleBottom, int columns, float cellHeightDp) {
        float gap = this.dpToPx(10.0F);
        float cellWidth = (right - left - this.dpToPx(48.0F) - (columns - 1) * gap) / columns;
        float cellHeight = this.dpToPx(cellHeightDp);
        ArrayList points = row.points;
        for (int index = 0; index < points.size(); index++) {
            int gridRow = index / columns;
            float cellLeft = (cellWidth + gap) * (index % columns) + (this.dpToPx(24.0F) + left);
            float cellTop = (cellHeight + gap) * gridRow + top;
            this.layoutItem((OverlayItem2) points.get(index), cellLeft, cellTop, cellLeft + cellWidth, cellTop + cellHeight, visibleTop, visibleBottom);
        }
        // The row count is rounded up and is at least 1, so an empty row still reserves the height
        // of one cell.
        int rowCount = Math.max(1, (points.size() + columns - 1) / columns);
        float bottom = Math.max(0, rowCount - 1) * gap + (rowCount * cellHeight + top);
        return this.dpToPx(18.0F) + bottom;
    }

    /**
     * Positions the done button and every row from the current scrollOffset, writing row tops,
     * header positions, item bounds and visibility, and the strip limits. It then recomputes
     * maxScrollOffset from the total content height.
     */
    public final void layoutAll(boolean secondPass) {
        float left = this.paddingLeft;
        float right = this.getWidth() - this.paddingRight;
        float top = this.paddingTop;
        float visibleTop = top + this.dpToPx(72.0F);
        float visibleBottom = this.getHeight() - this.paddingBottom;
        RectF doneBounds = new RectF(right - this.dpToPx(78.0F), top + this.dpToPx(20.0F), right - this.dpToPx(12.0F), top + this.dpToPx(66.0F));
        this.setActionBounds(this.doneButton, doneBounds);
        // The info block starts at the top of the content band minus the scroll, and the first row
        // starts 112dp below it.
        float headerTop = this.sectionTop = visibleTop - this.scrollOffset;
        float y = headerTop + this.dpToPx(112.0F);
        this.lastRowTop = y;
        ArrayList rowList = this.rows;
        int rowCount = rowList.size();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            PointerState row = (PointerState) rowList.get(rowIndex);
            // Each row stores its top (for the divider) and its header baseline. The content
            // starts 56dp below the row top.
            row.scaleX = y;
            float headerY = y + this.dpToPx(22.0F);
            row.scaleY = headerY + this.dpToPx(16.0F);
            float contentY = headerY + this.dpToPx(34.0F);
            int kind = row.capacity;
            if (kind == 2) {
                // Filter rows use a 3-column grid with 82dp cells.
                y = this.layoutGrid(row, contentY, left, right, visibleTop, visibleBottom, 3, 82.0F);
                continue;
            }
            ArrayList points = row.points;
            if (kind == 3) {
                // Ratio items share the column width equally in one 44dp line. Math.max guards
                // against an empty row.
                float startX = left + this.dpToPx(24.0F);
                float cellWidth = (right - left - this.dpToPx(48.0F)) / Math.max(1, points.size());
                for (int index = 0; index < points.size(); index++) {
                    OverlayItem2 item = (OverlayItem2) points.get(index);
                    this.layoutItem(item, index * cellWidth + startX, contentY, (index + 1) * cellWidth + startX, contentY + this.dpToPx(44.0F), visibleTop, visibleBottom);
                }
                y = contentY + this.dpToPx(62.0F);
                continue;
            }
            SettingOptionModel cell = row.tracker;
            if (kind == 4) {
                String modelName = cell == null ? "" : cell.key;
                float bottom;
                if ("MMOptionAudioCellModel".equals(modelName)) {
                    bottom = this.layoutGrid(row, contentY, left, right, visibleTop, visibleBottom, 2, 68.0F);
                } else if ("MMOptionFpsCellModel".equals(modelName)) {
                    // Frame rates scroll sideways in one strip
                    float tileWidth = this.dpToPx(62.0F);
                    float gap = this.dpToPx(8.0F);
                    float startX = left + this.dpToPx(24.0F);
                    // The strip limit is recomputed on every layout from the available width, the
                    // tile width, the gap and the tile count.
                    float maxScroll = this.mainRowScrollMax = CameraPhotoUtils.computeStripGap(Math.max(1.0F, right - this.dpToPx(24.0F) - startX), tileWidth, gap, points.size());
                    // The stored offset is clamped again in case the new limit is smaller, for
                    // example after a rotation.
                    this.mainRowScroll = Math.max(0.0F, Math.min(Math.max(0.0F, maxScroll), this.mainRowScroll));
                    for (int index = 0; index < points.size(); index++) {
                        float tileLeft = (tileWidth + gap) * index + startX - this.mainRowScroll;
                        this.layoutItem((OverlayItem2) points.get(index), tileLeft, contentY, tileLeft + tileWidth, contentY + this.dpToPx(58.0F), visibleTop, visibleBottom);
                    }
                    bottom = contentY + this.dpToPx(76.0F);
                } else {
                    // Other capture rows use as many columns as items, up to 3.
                    bottom = this.layoutGrid(row, contentY, left, right, visibleTop, visibleBottom, Math.min(3, Math.max(1, points.size())), 58.0F);
                }
                y = bottom + this.dpToPx(18.0F);
            } else if (kind == 5) {
                // Keys are laid out in row.items order, each advancing contentY by its own height.
                // Keys without items are skipped.
                for (String key : (List<String>) row.items) {
                    ArrayList keyItems = getItemsWithKey(row, key);
                    if (keyItems.isEmpty()) {
                        continue;
                    }
                    int weight = CameraPhotoUtils.getOptionWeight(key);
                    if (weight == 3) {
                        OverlayItem2 item = (OverlayItem2) keyItems.get(0);
                        // Toggles have no separate key label because their switch draws the label
                        // itself, so labelY is cleared.
                        item.scale = 0.0F;
                        this.layoutItem(item, left + this.dpToPx(24.0F), contentY, right - this.dpToPx(24.0F), contentY + this.dpToPx(58.0F), visibleTop, visibleBottom);
                        contentY = contentY + this.dpToPx(62.0F);
                    } else if (weight == 4) {
                        OverlayItem2 item = (OverlayItem2) keyItems.get(0);
                        // Sliders put their label 18dp below the key's top and the track below it,
                        // taking 96dp in all.
                        item.scale = contentY + this.dpToPx(18.0F);
                        this.layoutItem(item, left + this.dpToPx(24.0F), contentY + this.dpToPx(26.0F), right - this.dpToPx(24.0F), contentY + this.dpToPx(80.0F), visibleTop, visibleBottom);
                        contentY = contentY + this.dpToPx(96.0F);
                    } else if ("timestamp_time_source".equals(key)) {
                        int size = keyItems.size();
                        for (int index = 0; index < size; index++) {
                            OverlayItem2 item = (OverlayItem2) keyItems.get(index);
                            item.scale = 0.0F;
                            this.layoutItem(item, left + this.dpToPx(24.0F), contentY, right - this.dpToPx(24.0F), contentY + this.dpToPx(44.0F), visibleTop, visibleBottom);
                            contentY += this.dpToPx(52.0F);
                        }
                        contentY = contentY + this.dpToPx(4.0F);
                    } else if (weight == 2) {
                        // Timestamp styles form a horizontal strip of 112dp tiles offset by
                        // timestampRowScroll, with its limit and clamp computed the same way as
                        // the frame-rate strip.
                        if ("timestamp_style".equals(key)) {
                            int size = keyItems.size();
                            for (int index = 0; index < size; index++) {
                                ((OverlayItem2) keyItems.get(index)).scale = 0.0F;
                            }
                            float startX = left + this.dpToPx(24.0F);
                            float endX = right - this.dpToPx(24.0F);
                            float tileWidth = this.dpToPx(112.0F);
                            float gap = this.dpToPx(14.0F);
                            float maxScroll = this.timestampRowScrollMax = CameraPhotoUtils.computeStripGap(Math.max(1.0F, endX - startX), tileWidth, gap, keyItems.size());
                            this.timestampRowScroll = Math.max(0.0F, Math.min(Math.max(0.0F, maxScroll), this.timestampRowScroll));
                            for (int index = 0; index < keyItems.size(); index++) {
                                float tileLeft = (tileWidth + gap) * index + startX - this.timestampRowScroll;
                                this.layoutItem((OverlayItem2) keyItems.get(index), tileLeft, contentY, tileLeft + tileWidth, contentY + this.dpToPx(78.0F), visibleTop, visibleBottom);
                            }
                            float tileHeight = this.dpToPx(78.0F);
                            contentY = this.dpToPx(18.0F) + tileHeight + contentY;
                        } else {
                            // Other weight-2 keys share the column width in one pill line under a
                            // key label.
                            int size = keyItems.size();
                            for (int index = 0; index < size; index++) {
                                ((OverlayItem2) keyItems.get(index)).scale = contentY + this.dpToPx(16.0F);
                            }
                            float itemsTop = contentY + this.dpToPx(28.0F);
                            float cellWidth = (right - left - this.dpToPx(48.0F)) / Math.max(1, keyItems.size());
                            for (int index = 0; index < keyItems.size(); index++) {
                                OverlayItem2 item = (OverlayItem2) keyItems.get(index);
                                float cellLeft = index * cellWidth + (this.dpToPx(24.0F) + left);
                                float startX = this.dpToPx(24.0F) + left;
                                this.layoutItem(item, cellLeft, itemsTop, (index + 1) * cellWidth + startX, itemsTop + this.dpToPx(42.0F), visibleTop, visibleBottom);
                            }
                            contentY = itemsTop + this.dpToPx(60.0F);
                        }
                    } else {
                        // Other keys become a grid under a label. A temporary row is built only so
                        // that layoutGrid can iterate just this key's items.
                        int size = keyItems.size();
                        for (int index = 0; index < size; index++) {
                            ((OverlayItem2) keyItems.get(index)).scale = contentY + this.dpToPx(16.0F);
                        }
                        float gridTop = contentY + this.dpToPx(28.0F);
                        PointerState gridRow = new PointerState(5, cell, null);
                        gridRow.points.addAll(keyItems);
                        String cameraId = this.options.id;
                        int columns;
                        // frame_style uses 4 columns, frame_type on mm_camera_135n uses 2, and
                        // everything else uses 3. Frame tiles are 110dp tall.
                        if ("frame_style".equals(key)) {
                            columns = 4;
                        } else if ("frame_type".equals(key) && "mm_camera_135n".equals(cameraId)) {
                            columns = 2;
                        } else {
                            columns = 3;
                        }
                        float cellHeight;
                        if ("background_type".equals(key)) {
                            cellHeight = 72.0F;
                        } else if ("pattern".equals(key)) {
                            cellHeight = 58.0F;
                        } else if ("frame_type".equals(key) || "frame_style".equals(key)) {
                            cellHeight = 110.0F;
                        } else {
                            cellHeight = 72.0F;
                        }
                        contentY = this.layoutGrid(gridRow, gridTop, left, right, visibleTop, visibleBottom, columns, cellHeight);
                    }
                }
                y = contentY + this.dpToPx(4.0F);
            } else if (kind == 8) {
                // The exposure row needs both items in index order: the slider band, and 78dp
                // below it the reset line.
                this.layoutItem((OverlayItem2) points.get(0), left + this.dpToPx(24.0F), contentY, right - this.dpToPx(24.0F), contentY + this.dpToPx(60.0F), visibleTop, visibleBottom);
                this.layoutItem((OverlayItem2) points.get(1), left + this.dpToPx(24.0F), contentY + this.dpToPx(78.0F), right - this.dpToPx(24.0F), contentY + this.dpToPx(102.0F), visibleTop, visibleBottom);
                y = contentY + this.dpToPx(126.0F);
            } else {
                // Rows of kinds 1, 6 and 7 hold a single full-width 58dp item.
                OverlayItem2 item = (OverlayItem2) points.get(0);
                float height = this.dpToPx(58.0F);
                this.layoutItem(item, left + this.dpToPx(24.0F), contentY, right - this.dpToPx(24.0F), contentY + height, visibleTop, visibleBottom);
                y = contentY + this.dpToPx(72.0F);
            }
        }

        // Adding scrollOffset back gives the unscrolled content bottom. The limit is that bottom
        // plus 34dp minus the visible bottom, floored at 0.
        float contentBottom = y + this.scrollOffset;
        float clamped = Math.max(0.0F, Math.min(this.maxScrollOffset = Math.max(0.0F, this.dpToPx(34.0F) + contentBottom - visibleBottom), this.scrollOffset));
        // When the limit shrinks below the current offset, one more pass runs with the clamped
        // offset. The secondPass flag stops the recursion after a single repeat.
        if (!secondPass && clamped != this.scrollOffset) {
            this.scrollOffset = clamped;
            this.layoutAll(true);
        }
    }
}
