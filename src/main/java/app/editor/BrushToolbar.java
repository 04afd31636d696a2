/*
 * Builds a two-row brush panel from a shared ChoiceState: the top row holds an optional colour
 * swatch, paint and erase buttons and a size slider with a readout, and the bottom row is a
 * horizontally scrolling list of effect chips for the current option. Clicks and slider drags go
 * to listener objects that receive this toolbar and the state; refresh then reads the state back
 * into every control, so the state is the single source the view redraws from. The constructor
 * selects the option on the state before building anything and calls refresh last, so the first
 * frame shows the stored mode, size and selection. Touch dispatch keeps a scrolling parent from
 * taking gestures that start inside the toolbar.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import app.camera.ClickHandler;
import app.camera.OptionClickListener;
import app.camera.PreviewView;
import app.camera.ProtectedResources;
import app.camera.ScrollChangeHandler;
import app.input.ClickActionListener;
import app.sheet.PageSwitchRunnable;
import app.strings.StringResources;

/**
 * The slim brush row: an optional colour swatch (for the brush mask option),
 * a draw-vs-erase toggle, a brush-size slider with a numeric readout, and a
 * horizontal row of effect thumbnails.
 */
public final class BrushToolbar extends LinearLayout {

    /** Size range: API value = UI value + STEP. */
    private static final double STEP = 8.0;

    public final ChoiceState state;
    public final int[] effectIds;        // indices into BrushEffects parallel to swatches
    public final float density;
    public final PreviewView colorSwatch;// null unless the option is the brush mask
    public final ClippedImageView paintButton;
    public final ClippedImageView eraseButton;
    public final SeekBar sizeSeekBar;
    public final TextView sizeValue;
    public final LinearLayout effectRow;

    /**
     * Raised only around refresh's setProgress call, marking slider changes that come from the
     * state rather than the user.
     */
    public boolean updating;

    /**
     * @param optionKey  current option
     * @param state      choice state with dirty = erase, start/end = size
     * @param host       receives taps on the colour swatch
     */
    public BrushToolbar(Context context, String optionKey, ChoiceState state,
                        PanelActionTask host) {
        super(context);
        this.state = state;
        // Done before any control is built, so the closing refresh reads the state for this
        // option.
        state.selectOption(optionKey);
        this.effectIds = BrushEffects.effectIdsFor(optionKey);

        density = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, dpToPx(4));

        // --- Row 1: colour swatch + (erase/paint toggle) | size control ---
        LinearLayout row1 = new LinearLayout(context);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        row1.setPadding(dpToPx(12), 0, dpToPx(12), 0);

        // Colour swatch for the brush mask option; shows the current brush colour.
        if ("brushMask".equals(optionKey)) {
            colorSwatch = new PreviewView(context);
            colorSwatch.setTag("imageStudio.brush.color");
            colorSwatch.setContentDescription(
                    StringResources.localize(getContext(), "image_studio.brush_color"));
            // The swatch only forwards taps to host; its colour comes from the state in refresh,
            // not from here.
            colorSwatch.setOnClickListener(new ClickActionListener(13, host));
            row1.addView(colorSwatch, new LayoutParams(dpToPx(44), dpToPx(44)));
        } else {
            colorSwatch = null;
        }

        // The second argument marks the erase button; the labels become accessibility
        // descriptions, not visible text.
        paintButton = createModeButton("\u6d82\u62b9", false);
        eraseButton = createModeButton("\u64e6\u9664", true);
        row1.addView(paintButton, new LayoutParams(dpToPx(48), dpToPx(44)));
        View pipe = new View(context);
        pipe.setBackgroundColor(0xFF666666);
        row1.addView(pipe, new LayoutParams(dpToPx(1), dpToPx(22)));
        row1.addView(eraseButton, new LayoutParams(dpToPx(48), dpToPx(44)));

        sizeSeekBar = new SeekBar(context);
        // Progress 0..88 maps to a brush size of 8..96 through STEP, so a size of 20 sits at
        // progress 12.
        sizeSeekBar.setMax(88);
        sizeSeekBar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        sizeSeekBar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        sizeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF555555));
        sizeSeekBar.setTag("imageStudio.brush.size");
        sizeSeekBar.setContentDescription(
                StringResources.localize(getContext(), "image_studio.brush_size"));
        LayoutParams sizeLp = new LayoutParams(0, dpToPx(44), 1);
        sizeLp.setMarginStart(dpToPx(16));
        row1.addView(sizeSeekBar, sizeLp);

        sizeValue = new TextView(context);
        sizeValue.setTextColor(0xFFFFFFFF);
        sizeValue.setTextSize(12f);
        sizeValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        sizeValue.setTag("imageStudio.brush.size.value");
        row1.addView(sizeValue, new LayoutParams(dpToPx(32), dpToPx(44)));

        sizeSeekBar.setOnSeekBarChangeListener(new SliderChangeListener2(this, state, 1));
        addView(row1, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(44)));

        // --- Row 2: effect swatch thumbnails ---
        InterceptHorizontalScrollView rowScroll = new InterceptHorizontalScrollView(context, 0);
        rowScroll.setHorizontalScrollBarEnabled(false);
        rowScroll.setOnScrollChangeListener(new ScrollChangeHandler(2, state));
        // The selected index is read now and the scroll restore is posted, so it runs on a later
        // pass of the UI loop, once the row and its chips exist.
        final int restore = state.selectedIndex;
        rowScroll.post(new PageSwitchRunnable(rowScroll, restore, 13));
        rowScroll.setClipToPadding(false);

        effectRow = new LinearLayout(context);
        effectRow.setGravity(Gravity.CENTER_VERTICAL);
        effectRow.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        rowScroll.addView(effectRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        for (int effectId : effectIds) {
            LinearLayout chip = new LinearLayout(context);
            chip.setOrientation(VERTICAL);
            chip.setGravity(Gravity.CENTER);
            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Thumbnails are cached per effect id; mosaic effects load from the
            // Mosaic folder, the others from Paint.
            Bitmap thumbnail;
            // The thumbnail cache is a static array shared by every toolbar, so reads and fills
            // happen under the BrushEffects class lock.
            synchronized (BrushEffects.class) {
                Bitmap[] cache = BrushEffects.effectBitmaps;
                Bitmap cached = cache[effectId];
                // A recycled bitmap is treated as absent and reloaded; a failed load stores
                // nothing, so the next toolbar tries again.
                if (cached != null && !cached.isRecycled()) {
                    thumbnail = cached;
                } else {
                    // Effect 0 loads the asset hard_blocks rather than its effect name; ids 0 and
                    // 3 and any id in the first eight mosaicIds load from the Mosaic folder, and
                    // every other id loads from Paint.
                    String assetName = effectId == 0 ? "hard_blocks" : BrushEffects.effectNames[effectId];
                    boolean mosaic = effectId == 0 || effectId == 3;
                    if (!mosaic) {
                        int[] mosaicIds = BrushEffects.mosaicEffectIds;
                        for (int j = 0; j < 8; j++) {
                            if (mosaicIds[j] == effectId) {
                                mosaic = true;
                                break;
                            }
                        }
                    }
                    String folder = mosaic ? "Mosaic" : "Paint";
                    try (InputStream stream = ProtectedResources.openResource(context,
                            "CCDCamera/Resources/UIAssets/ImageStudioToolbox/" + folder + "/" + assetName + ".png")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        thumbnail = BitmapFactory.decodeStream(stream, null, options);
                        cache[effectId] = thumbnail;
                    } catch (IOException | RuntimeException e) {
                        thumbnail = null;
                    }
                }
            }
            // A null thumbnail leaves the chip empty but still clickable.
            thumb.setImageBitmap(thumbnail);
            chip.addView(thumb, new LayoutParams(dpToPx(40), dpToPx(40)));
            chip.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));
            chip.setTag("imageStudio.brush.effect." + BrushEffects.effectNames[effectId]);
            chip.setContentDescription(
                    StringResources.localize(getContext(), BrushEffects.displayNames[effectId]));
            LayoutParams chipLp = new LayoutParams(dpToPx(54), dpToPx(54));
            // Only the chip whose id equals the last id gets no end margin, so there are 8 dp
            // between chips and none after the row.
            if (effectId != effectIds[effectIds.length - 1]) chipLp.setMarginEnd(dpToPx(8));
            effectRow.addView(chip, chipLp);
            // Each chip carries its effect id; its highlight is not set here but in refresh, by
            // matching effectNames against state.selectedOption.
            chip.setOnClickListener(new OptionClickListener(this, state, effectId));
        }
        addView(rowScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60)));

        refresh();
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel, so 4 dp at density 2.75 gives 11 px.
        return Math.round(dp * density);
    }

    /**
     * The bitmap flag means erase: it picks the eraser icon and the erase tag, and it is passed on
     * to ClickHandler.
     */
    public ClippedImageView createModeButton(String label, boolean bitmap) {
        ClippedImageView button = new ClippedImageView(getContext(), 0);
        button.setClickable(true);
        button.setFocusable(true);
        button.setImageBitmap(StudioIconPaths.loadIcon(
                getContext(), bitmap ? "studioCutout.eraser" : "studioCutout.brush"));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Resources resources = button.getResources();
        // Padding uses the button's own density rather than dpToPx; the 12 by 10 dp insets shrink
        // the icon inside its 48 by 44 dp slot.
        int horizontal = Math.round(12 * resources.getDisplayMetrics().density);
        int vertical = Math.round(10 * resources.getDisplayMetrics().density);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        button.setTag("imageStudio.brush.mode." + (bitmap ? "erase" : "draw"));
        button.setContentDescription(
                StringResources.localize(getContext(), label));
        button.setOnClickListener(new ClickHandler(this, bitmap, 1));
        return button;
    }

    /** Pulls all controls from {@link #state}. */
    public void refresh() {
        // dirty means erase mode: the active button is tinted white and the other grey, and SRC_IN
        // recolours only the icon's opaque pixels.
        paintButton.setColorFilter(state.dirty ? 0xFF808080 : 0xFFFFFFFF,
                PorterDuff.Mode.SRC_IN);
        eraseButton.setColorFilter(state.dirty ? 0xFFFFFFFF : 0xFF808080,
                PorterDuff.Mode.SRC_IN);
        paintButton.setSelected(!state.dirty);
        eraseButton.setSelected(state.dirty);

        updating = true;
        // Erase mode shows endValue and paint mode shows startValue; with a size of 40.4 the
        // slider goes to 32 and the readout shows 40.
        double api = state.dirty ? state.endValue : state.startValue;
        sizeSeekBar.setProgress((int) Math.round(api - STEP));
        updating = false;
        sizeValue.setText(String.valueOf(Math.round(api)));

        if (colorSwatch != null) {
            // The swatch shows state.mode only while state.locked is set, otherwise null, and it
            // is redrawn only when that value changes.
            Integer brushMode = state.locked ? state.mode : null;
            if (!Objects.equals(colorSwatch.value, brushMode)) {
                colorSwatch.value = brushMode;
                colorSwatch.invalidate();
            }
        }

        for (int i = 0; i < effectRow.getChildCount(); i++) {
            // Chip index i matches effectIds[i] because the chips were added in that order; a new
            // background is built for every chip on each refresh.
            boolean sel = BrushEffects.effectNames[effectIds[i]].equals(state.selectedOption);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(sel ? 0x33FFFFFF : 0x0EFFFFFF);
            bg.setCornerRadius(dpToPx(7));
            effectRow.getChildAt(i).setBackground(bg);
            effectRow.getChildAt(i).setSelected(sel);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Claiming the gesture on down keeps a scrolling parent from stealing slider drags or
            // chip taps; the claim is dropped on up or cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean result = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return result;
    }

}
