/*
 * Builds the whole collage editor screen in code: a top bar with close, undo, redo and save, a
 * bottom panel with mode chips, scrolling category chips, a template strip, margin and spacing
 * sliders and swap and page-number buttons, plus a hidden message bar and a busy overlay. Most
 * controls forward clicks to the supplied callback through small runnables that carry an integer
 * code, while category chips and the template strip also receive this view. The public fields
 * state, locked, sources and selectedCategory hold the screen's model. Callers set them and then
 * call refreshState to enable and style every control, or updateTemplates to rebuild the template
 * strip.
 */
package com.mm.camera.editor;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import com.mm.camera.R;

import app.camera.CaptureButton;
import app.camera.ConstantLookups;
import app.camera.MultiCallback;
import app.camera.TaskDispatcher;
import app.camera.ViewTaskRunnable;

import app.editor.ActionRunnable;
import app.editor.CollageTemplates;
import app.editor.DeferredClick;
import app.editor.EditorActionTask2;
import app.editor.EditorEventAdapter;
import app.editor.EnabledClickListener;
import editor.SliderAction;
import app.editor.TemplateInfo;

public final class CollageEditorView2 extends FrameLayout {
    public static final int BACKGROUND_COLOR = Color.rgb(18, 17, 20);

    public static final int ACCENT_COLOR = Color.rgb(235, 87, 69);

    /**
     * Order matters: modeViews[i] is built from MODE_NAMES[i], and refreshState matches a
     * template's mode against the same index to pick the highlighted chip.
     */
    public static final String[] MODE_NAMES = {"smartGrid", "freeform", "poster", "longStitch"};

    public final ImageButton closeButton;
    public final ImageButton undoButton;
    public final ImageButton redoButton;
    public final TextView saveButton;
    public final ImageStudioStripView templateStrip;
    public final TextView[] modeViews = new TextView[MODE_NAMES.length];
    /**
     * Index 0 is the "all" chip and indices 1 to 7 map to CollageTemplates.styleNames[i - 1], so
     * styleNames needs at least seven entries or the loops here and in refreshState throw.
     */
    public final TextView[] categoryViews = new TextView[8];
    public final SeekBar marginSeekBar;
    public final SeekBar spacingSeekBar;
    public final TextView marginValue;
    public final TextView spacingValue;
    public final TextView swapButton;
    public final TextView pageNumbersButton;
    public final TextView messageView;
    public final ViewTaskRunnable updater;
    public final FrameLayout busyOverlay;
    public final TextView busyText;

    /**
     * Null means no project is loaded, so every control except close stays disabled and the slider
     * values show blank.
     */
    public ImageStudioCollageProject.State state;
    /**
     * Holds ImageStudioCollageProject.Source items; updateTemplates uses their count to filter
     * templates and their aspect ratios to feed the strip.
     */
    public ArrayList sources = new ArrayList();
    /**
     * Null selects the "all" category chip.
     */
    public String selectedCategory;
    /**
     * When true, even the close button is disabled, unlike a null state, which leaves close
     * usable.
     */
    public boolean locked;
    public boolean pendingRefresh;

    public CollageEditorView2(Activity activity, EditorEventAdapter callback) {
        super(activity);
        // The container draws nothing itself and only hosts children, so Android can skip its
        // onDraw.
        setWillNotDraw(true);
        setClipChildren(false);
        setClipToPadding(false);

        FrameLayout topBar = new FrameLayout(activity);
        // -1 is MATCH_PARENT, so the bar spans the full width and is pinned 64dp high at the top.
        addView(topBar, new FrameLayout.LayoutParams(-1, dp(64), Gravity.TOP));

        closeButton = createIconButton(
                android.R.drawable.ic_menu_close_clear_cancel,
                activity.getString(R.string.image_collage_close),
                "imageStudio.collage.close",
                new EditorActionTask2(callback, 0));
        topBar.addView(closeButton, new FrameLayout.LayoutParams(dp(52), dp(56), Gravity.START | Gravity.CENTER_VERTICAL));

        TextView title = createText(17, Color.WHITE, activity.getString(R.string.image_collage_title), true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, dp(44), Gravity.CENTER);
        // The margins keep the centred title clear of the buttons: the left side is close (52)
        // plus undo at 54 (50 wide) plus redo at 104 (50 wide), which ends at 154dp, so 156 leaves
        // 2dp; 76 on the right covers the 72dp save chip and its 4dp margin.
        titleParams.leftMargin = dp(156);
        titleParams.rightMargin = dp(76);
        topBar.addView(title, titleParams);

        undoButton = createIconButton(
                android.R.drawable.ic_media_previous,
                activity.getString(R.string.common_undo),
                "imageStudio.collage.undo",
                new EditorActionTask2(callback, 4));
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(dp(50), dp(56), Gravity.START | Gravity.CENTER_VERTICAL);
        // 54dp places undo just after the 52dp close button, and redo at 104 follows undo's 50dp
        // width the same way.
        undoParams.leftMargin = dp(54);
        topBar.addView(undoButton, undoParams);

        redoButton = createIconButton(
                android.R.drawable.ic_media_next,
                activity.getString(R.string.common_redo),
                "imageStudio.collage.redo",
                new EditorActionTask2(callback, 5));
        FrameLayout.LayoutParams redoParams = new FrameLayout.LayoutParams(dp(50), dp(56), Gravity.START | Gravity.CENTER_VERTICAL);
        redoParams.leftMargin = dp(104);
        topBar.addView(redoButton, redoParams);

        // The callback receives code 6 for save, while close, undo and redo pass 0, 4 and 5.
        saveButton = createChip(
                activity.getString(R.string.common_save),
                "imageStudio.collage.save",
                new EditorActionTask2(callback, 6));
        saveButton.setTextColor(ACCENT_COLOR);
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(dp(72), dp(52), Gravity.END | Gravity.CENTER_VERTICAL);
        saveParams.rightMargin = dp(4);
        topBar.addView(saveButton, saveParams);

        FrameLayout panel = new FrameLayout(activity);
        panel.setBackgroundColor(BACKGROUND_COLOR);
        panel.setTag("imageStudio.collage.panel");
        // The panel is 252dp tall and holds four rows: modes at 4dp, categories at 46dp, templates
        // at 80dp and the slider controls pinned to its bottom 70dp.
        addView(panel, new FrameLayout.LayoutParams(-1, dp(252), Gravity.BOTTOM));

        LinearLayout modes = new LinearLayout(activity);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        modes.setPadding(dp(12), 0, dp(12), 0);
        FrameLayout.LayoutParams modesParams = new FrameLayout.LayoutParams(-1, dp(44), Gravity.TOP);
        modesParams.topMargin = dp(4);
        panel.addView(modes, modesParams);

        for (int i = 0; i < MODE_NAMES.length; i++) {
            String mode = MODE_NAMES[i];
            // Any name other than freeform, poster or longStitch falls through to the grid label,
            // which covers smartGrid.
            String label = "freeform".equals(mode)
                    ? getContext().getString(R.string.image_collage_mode_free)
                    : "poster".equals(mode)
                    ? getContext().getString(R.string.image_collage_mode_poster)
                    : "longStitch".equals(mode)
                    ? getContext().getString(R.string.image_collage_mode_long)
                    : getContext().getString(R.string.image_collage_mode_grid);
            TextView view = createChip(label, ConstantLookups.concatStrings("imageStudio.collage.mode.", mode), new TaskDispatcher(12, callback, mode));
            // Width 0 with weight 1 splits the row equally among the chips, with a 3dp gap before
            // every chip but the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(38), 1);
            if (i > 0) {
                params.leftMargin = dp(3);
            }
            modes.addView(view, params);
            modeViews[i] = view;
        }

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setTag("imageStudio.collage.categories");
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        scroll.setFillViewport(false);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, dp(34), Gravity.TOP);
        scrollParams.topMargin = dp(46);
        panel.addView(scroll, scrollParams);

        LinearLayout categories = new LinearLayout(activity);
        categories.setOrientation(LinearLayout.HORIZONTAL);
        categories.setGravity(Gravity.CENTER_VERTICAL);
        categories.setPadding(dp(12), 0, dp(12), 0);
        scroll.addView(categories, new FrameLayout.LayoutParams(-2, -1));

        for (int i = 0; i < categoryViews.length; i++) {
            // Index 0 has no style and stands for "all"; the rest read styleNames offset by one.
            final String style = i == 0 ? null : CollageTemplates.styleNames[i - 1];
            // A style that matches none of the listed names falls through to the family label.
            String label = style == null
                    ? getContext().getString(R.string.image_collage_category_all)
                    : "japanese".equals(style)
                    ? getContext().getString(R.string.image_collage_category_japanese)
                    : "retroFilm".equals(style)
                    ? getContext().getString(R.string.image_collage_category_retro)
                    : "magazine".equals(style)
                    ? getContext().getString(R.string.image_collage_category_magazine)
                    : "travel".equals(style)
                    ? getContext().getString(R.string.image_collage_category_travel)
                    : "food".equals(style)
                    ? getContext().getString(R.string.image_collage_category_food)
                    : "festival".equals(style)
                    ? getContext().getString(R.string.image_collage_category_festival)
                    : getContext().getString(R.string.image_collage_category_family);
            // Clicks go to a TaskDispatcher built with this view rather than the callback. The tag
            // uses "all" when the style is null.
            TextView chip = createChip(label, "imageStudio.collage.category." + (style == null ? "all" : style), new TaskDispatcher(11, this, style));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(30));
            params.leftMargin = params.rightMargin = dp(3);
            categories.addView(chip, params);
            categoryViews[i] = chip;
        }

        HorizontalScrollView templates = new HorizontalScrollView(activity);
        templates.setTag("imageStudio.collage.templates");
        templates.setHorizontalScrollBarEnabled(false);
        templates.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        templates.setFillViewport(false);
        // Without padding clipping, strip items can draw into the scroll view's padding.
        templates.setClipToPadding(false);
        FrameLayout.LayoutParams templatesParams = new FrameLayout.LayoutParams(-1, dp(54), Gravity.TOP);
        templatesParams.topMargin = dp(80);
        panel.addView(templates, templatesParams);
        // The strip gets both this view and the callback through a MultiCallback with code 8, and
        // it is added with wrap-content width so it can grow wider than the screen and scroll.
        templateStrip = new ImageStudioStripView(activity, new MultiCallback(8, this, callback));
        templates.addView(templateStrip, new FrameLayout.LayoutParams(-2, -1));

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(12), 0, dp(12), 0);
        panel.addView(controls, new FrameLayout.LayoutParams(-1, dp(70), Gravity.BOTTOM));

        CollageEditorControls.SliderRow margin = createSliderRow(R.string.image_collage_frame_margin, activity, "imageStudio.collage.margin");
        // SliderRow packs three views: first is the whole column, second the value label and third
        // the SeekBar.
        marginValue = (TextView) margin.second;
        marginSeekBar = (SeekBar) margin.third;
        SliderAction marginProgress = new SliderAction(callback, 0);
        SliderAction marginReset = new SliderAction(callback, 1);
        // The margin handler gets SliderAction codes 0 and 1 and the spacing handler codes 2 and
        // 3, so the callback tells the two sliders apart by code.
        marginSeekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this, marginProgress, marginReset));
        // Both slider columns use weight 1, so they share equally the width left after the two
        // fixed 48dp buttons.
        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(0, -1, 1);
        controls.addView((LinearLayout) margin.first, marginParams);

        CollageEditorControls.SliderRow spacing = createSliderRow(R.string.image_collage_spacing, activity, "imageStudio.collage.spacing");
        spacingValue = (TextView) spacing.second;
        spacingSeekBar = (SeekBar) spacing.third;
        SliderAction spacingProgress = new SliderAction(callback, 2);
        SliderAction spacingReset = new SliderAction(callback, 3);
        spacingSeekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this, spacingProgress, spacingReset));
        LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(0, -1, 1);
        spacingParams.leftMargin = dp(4);
        controls.addView((LinearLayout) spacing.first, spacingParams);

        swapButton = createChip("⇄", "imageStudio.collage.swap", new EditorActionTask2(callback, 1));
        // This overrides the content description that createChip set from the text, so screen
        // readers announce the string resource and not the bare arrow symbol; the "#" chip below
        // does the same.
        swapButton.setContentDescription(activity.getString(R.string.image_collage_swap));
        LinearLayout.LayoutParams swapParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        swapParams.leftMargin = dp(5);
        controls.addView(swapButton, swapParams);

        pageNumbersButton = createChip("#", "imageStudio.collage.pageNumbers", new EditorActionTask2(callback, 2));
        pageNumbersButton.setContentDescription(activity.getString(R.string.image_collage_page_numbers));
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        pageParams.leftMargin = dp(4);
        controls.addView(pageNumbersButton, pageParams);

        messageView = createText(11, Color.WHITE, "", true);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(roundedBackground(Color.argb(238, 40, 39, 43), 7f, this));
        // The message bar starts hidden and sits 10dp above the bottom edge, over the panel.
        messageView.setVisibility(GONE);
        messageView.setTag("imageStudio.collage.message");
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(-1, dp(48), Gravity.BOTTOM);
        messageParams.leftMargin = dp(20);
        messageParams.rightMargin = dp(20);
        messageParams.bottomMargin = dp(10);
        addView(messageView, messageParams);
        updater = new ViewTaskRunnable(11, this);

        FrameLayout busy = new FrameLayout(activity);
        busy.setBackgroundColor(Color.argb(184, 0, 0, 0));
        // A clickable, focusable full-screen layer consumes touches, so controls beneath it do not
        // react while it is visible.
        busy.setClickable(true);
        busy.setFocusable(true);
        busy.setVisibility(GONE);
        busy.setTag("imageStudio.collage.busy");

        LinearLayout busyContent = new LinearLayout(activity);
        busyContent.setOrientation(LinearLayout.VERTICAL);
        busyContent.setGravity(Gravity.CENTER);
        busyContent.setPadding(dp(22), dp(14), dp(22), dp(14));
        busyContent.setBackground(roundedBackground(Color.rgb(41, 40, 44), 8f, this));

        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT_COLOR));
        busyContent.addView(progress, new LinearLayout.LayoutParams(dp(30), dp(30)));

        busyText = createText(12, Color.WHITE, "", true);
        busyText.setGravity(Gravity.CENTER);
        busyContent.addView(busyText, new LinearLayout.LayoutParams(-2, dp(42)));

        // Cancel sends code 3 to the callback from inside the overlay, so it stays reachable while
        // the rest of the screen is covered.
        TextView cancel = createChip(activity.getString(R.string.editor_cancel), "imageStudio.collage.cancel", new EditorActionTask2(callback, 3));
        busyContent.addView(cancel, new LinearLayout.LayoutParams(dp(120), dp(44)));
        busy.addView(busyContent, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // The overlay is added after every other child, so it is drawn on top in this FrameLayout.
        addView(busy, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        busyOverlay = busy;
        // This must run last because it touches every control field. With the initial null state
        // and locked false, only close ends up enabled.
        refreshState();
    }

    /**
     * Selected wins over enabled: a selected chip is white with black text even when disabled.
     * Otherwise enabled chips get white text and disabled ones text at alpha 70, on the same faint
     * background. Each call allocates a new drawable.
     */
    public static void styleChip(TextView view, boolean selected, boolean enabled) {
        view.setEnabled(enabled);
        view.setSelected(selected);
        view.setTextColor(selected ? Color.BLACK : enabled ? Color.WHITE : Color.argb(70, 255, 255, 255));
        view.setBackground(roundedBackground(selected ? Color.WHITE : enabled ? Color.argb(22, 255, 255, 255) : Color.argb(22, 255, 255, 255), 6f, view));
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding; at density 2.75, dp(52)
     * is 143.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final ImageButton createIconButton(int resId, String description, String tag, Runnable callback) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(resId);
        button.setColorFilter(Color.WHITE);
        button.setScaleType(ImageView.ScaleType.CENTER);
        // The ripple uses the faint fill as its content and the opaque white rounded shape as its
        // mask, which keeps the ripple inside the rounded corners.
        GradientDrawable background = roundedBackground(Color.argb(22, 255, 255, 255), 8f, this);
        GradientDrawable mask = roundedBackground(Color.WHITE, 8f, this);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(46, 255, 255, 255)), background, mask));
        button.setContentDescription(description);
        button.setTag(tag);
        button.setClickable(true);
        button.setFocusable(true);
        // Clicks are routed through an EnabledClickListener that wraps the button and the
        // runnable.
        button.setOnClickListener(new EnabledClickListener(button, callback, 0));
        return button;
    }

    /**
     * The radius is given in dp and scaled by the view's density, so 8f at density 3 becomes 24
     * pixels. The method is static and takes a view only to reach its resources.
     */
    public static GradientDrawable roundedBackground(int color, float radius, View view) {
        GradientDrawable drawable = Messages.ShapeFactory.solid(color);
        drawable.setCornerRadius(radius * view.getResources().getDisplayMetrics().density);
        return drawable;
    }

    public final void refreshState() {
        ImageStudioCollageProject.State currentState = state;
        // Editing controls need both a loaded state and no lock, while close only needs no lock.
        boolean enabled = currentState != null && !locked;
        closeButton.setEnabled(!locked);
        saveButton.setEnabled(enabled);
        saveButton.setTextColor(enabled ? ACCENT_COLOR : Color.argb(80, 235, 87, 69));
        // An unknown template id yields null, which leaves every mode chip unselected and disables
        // page numbers.
        TemplateInfo layout = currentState == null ? null : CollageTemplates.findTemplateById(currentState.templateIdentifier);

        for (int i = 0; i < modeViews.length; i++) {
            boolean selected = layout != null && MODE_NAMES[i].equals(layout.mode);
            styleChip(modeViews[i], selected, enabled);
        }

        for (int i = 0; i < categoryViews.length; i++) {
            String category = i == 0 ? null : CollageTemplates.styleNames[i - 1];
            // Category chip 0 is selected when selectedCategory is null; the others when their
            // style equals it.
            styleChip(categoryViews[i], category == null ? selectedCategory == null : category.equals(selectedCategory), enabled);
        }

        ImageStudioStripView strip = templateStrip;
        // needsRedraw doubles as the strip's enabled flag, and the item views are only touched and
        // the strip only invalidated when that flag flips, so repeated refreshes cost nothing
        // here.
        if (strip.needsRedraw != enabled) {
            strip.needsRedraw = enabled;
            ArrayList views = strip.itemViews;
            for (int i = 0; i < views.size(); i++) {
                ((View) views.get(i)).setEnabled(enabled);
            }
            strip.invalidate();
        }
        marginSeekBar.setEnabled(enabled);
        spacingSeekBar.setEnabled(enabled);
        // The fractions are shown as percentages rounded half-up, so an outerMargin of 0.125 reads
        // "13%"; Locale.US keeps ASCII digits whatever the device locale is.
        marginValue.setText(currentState == null ? "" : String.format(Locale.US, "%.0f%%", currentState.outerMargin * 100.0));
        spacingValue.setText(currentState == null ? "" : String.format(Locale.US, "%.0f%%", currentState.spacing * 100.0));
        // Short-circuiting keeps this from dereferencing a null state, because enabled is true
        // only when state is non-null. Swap pairs the selected photo with the next, so it waits
        // for a photo to be selected.
        swapButton.setEnabled(enabled && currentState.layers.size() > 1 && currentState.selectedLayer >= 0);
        // Page numbers apply only to longStitch templates. Because longStitch implies enabled and
        // so a non-null state, the showsPageNumbers read below cannot hit null.
        boolean longStitch = enabled && layout != null && "longStitch".equals(layout.mode);
        pageNumbersButton.setEnabled(longStitch);
        styleChip(pageNumbersButton, longStitch && currentState.showsPageNumbers, longStitch);
    }

    public final void updateTemplates() {
        // The list stays empty when no state is loaded or its template id is unknown, which clears
        // the strip.
        ArrayList templates = new ArrayList();
        ImageStudioCollageProject.State currentState = state;
        if (currentState != null) {
            TemplateInfo current = CollageTemplates.findTemplateById(currentState.templateIdentifier);
            if (current != null) {
                int count = sources.size();
                String category = selectedCategory;
                // Templates are filtered by the number of sources, the current template's mode and
                // the selected category, where null means all.
                templates.addAll(CollageTemplates.availableTemplates(count, current.mode, category));
            }
        }

        // The selected key is an oriented id derived from the canvas width and height, and it is
        // compared against item ids below.
        String selectedId = currentState == null ? null : CollageTemplates.orientedId(currentState.canvasWidth, currentState.canvasHeight, currentState.templateIdentifier);
        ImageStudioStripView strip = templateStrip;
        ArrayList ratios = sources;
        ArrayList currentItems = new ArrayList(templates);
        // The item views are rebuilt only when the template ids differ from the shown ones
        boolean itemsChanged = strip.items.size() != currentItems.size();
        if (!itemsChanged) {
            for (int i = 0; i < strip.items.size(); i++) {
                if (!((TemplateInfo)strip.items.get(i)).id.equals(((TemplateInfo)currentItems.get(i)).id)) {
                    itemsChanged = true;
                    break;
                }
            }
        }
        // This must be computed before selectedKey is overwritten a few lines down, or a changed
        // selection would never be seen.
        boolean selectionChanged = selectedId == null
                ? strip.selectedKey != null
                : !selectedId.equals(strip.selectedKey);
        strip.items = currentItems;
        strip.layerStrokes = new ArrayList();
        // One aspect ratio is stored per source, in source order; a null sources list leaves
        // layerStrokes empty.
        if (ratios != null) {
            Iterator iterator = ratios.iterator();
            while (iterator.hasNext()) {
                strip.layerStrokes.add(Double.valueOf(((ImageStudioCollageProject.Source)iterator.next()).aspectRatio()));
            }
        }
        strip.selectedKey = selectedId;
        if (itemsChanged) {
            strip.removeAllViews();
            strip.itemViews.clear();
            Iterator iterator = strip.items.iterator();
            while (iterator.hasNext()) {
                TemplateInfo template = (TemplateInfo)iterator.next();
                // Each item click runs an ActionRunnable with code 16 that carries the strip and
                // its template.
                CaptureButton item = new CaptureButton(strip.getContext(), new ActionRunnable(16, strip, template));
                item.setTag("imageStudio.collage.template." + template.id);
                item.setContentDescription(strip.getResources().getString(R.string.image_collage_template) + " " + template.title);
                item.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                item.setClickable(true);
                item.setFocusable(true);
                // New items take the enabled flag that refreshState last stored, so a rebuild does
                // not re-enable a locked strip.
                item.setEnabled(strip.needsRedraw);
                strip.itemViews.add(item);
                strip.addView(item);
            }
        }

        // This runs even without a rebuild. The old views still line up with items by index then,
        // because itemsChanged is false only when every id matches position by position.
        for (int i = 0; i < strip.itemViews.size(); i++) {
            ((View)strip.itemViews.get(i)).setSelected(((TemplateInfo)strip.items.get(i)).id.equals(strip.selectedKey));
        }
        // OR-ing keeps a layout that is already pending from being cleared by a call that changes
        // nothing.
        strip.layoutPending |= itemsChanged || selectionChanged;
        strip.requestLayout();
        strip.invalidate();
        strip.invalidateLayout();
    }

    public final CollageEditorControls.SliderRow createSliderRow(int title, Activity activity, String tag) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = createText(10, Color.argb(185, 255, 255, 255), activity.getString(title), true);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the label take whatever the fixed 52dp value label beside it
        // leaves over.
        head.addView(label, new LinearLayout.LayoutParams(0, dp(22), 1));

        TextView value = createText(9, Color.argb(135, 255, 255, 255), "", false);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        head.addView(value, new LinearLayout.LayoutParams(dp(52), dp(22)));
        column.addView(head, new LinearLayout.LayoutParams(-1, dp(22)));

        SeekBar bar = new SeekBar(activity);
        bar.setTag(tag);
        // The bar carries the row title as its content description, because the visible label is a
        // separate view.
        bar.setContentDescription(activity.getString(title));
        // Progress runs over 1001 integer steps from 0 to 1000.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        bar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)));
        column.addView(bar, new LinearLayout.LayoutParams(-1, dp(40)));
        return new CollageEditorControls.SliderRow(column, value, bar, 15);
    }

    public final TextView createText(float sp, int color, String text, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        // The plain setTextSize(float) overload treats the size as sp, so labels follow the user's
        // font scale.
        view.setTextSize(sp);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Dropping the font padding lets bold text fit the tight fixed heights used here, such as
        // the 22dp slider header.
        view.setIncludeFontPadding(false);
        return view;
    }

    public final TextView createChip(String text, String tag, Runnable callback) {
        TextView view = createText(11, Color.WHITE, text, true);
        view.setGravity(Gravity.CENTER);
        view.setTag(tag);
        // The visible text doubles as the accessibility label unless a caller replaces it, as the
        // swap and page-number chips do.
        view.setContentDescription(text);
        GradientDrawable background = roundedBackground(Color.argb(22, 255, 255, 255), 7f, this);
        GradientDrawable mask = roundedBackground(Color.WHITE, 7f, this);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(46, 255, 255, 255)), background, mask));
        view.setClickable(true);
        view.setFocusable(true);
        // Clicks reach the runnable through a DeferredClick that wraps the chip.
        view.setOnClickListener(new DeferredClick(view, callback, 0));
        return view;
    }
}
