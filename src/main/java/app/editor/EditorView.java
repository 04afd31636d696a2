/*
 * Hosts the full-screen design editor: a top bar, a centred image canvas and a bottom panel of
 * action buttons, a graphic catalog, a text field and four sliders, all positioned by hand in
 * onMeasure and onLayout. setDesign and updateDesign take a design from outside, while touches go
 * through CanvasGestureController and come back as ItemSpec updates that applyUpdate folds into
 * design, selectedLayerId and pendingEdit. After each change, syncControls copies the selected
 * layer into the text field and sliders, and updateButtonStates recomputes which controls are
 * enabled and visible. Changes are reported through listener, busy blocks all editing, and release
 * must be called to drop callbacks and bitmaps.
 */
package app.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import app.camera.ConstantLookups;

public final class EditorView extends ViewGroup {
    public static final int COLOR_INK = Color.rgb(12, 11, 13);
    public static final int COLOR_GLASS = Color.rgb(18, 17, 20);
    public static final int COLOR_ACCENT = Color.rgb(235, 87, 69);
    public static final int[] PALETTE = new int[] {
            0xff000000,
            0xffffffff,
            0xfff5574a,
            0xffffbd3e,
            0xff4fc7a6,
            0xff4d8dff,
            0xffef6194
    };

    /**
     * When true, this view recycles the current sourceBitmap each time it is replaced in setDesign
     * and in release; when false the caller keeps ownership.
     */
    public final boolean ownsBitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF imageBounds = new RectF();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the state of one drag between ACTION_DOWN and ACTION_UP/CANCEL; its active flag
     * decides whether move and up events are handled.
     */
    public final CanvasGestureController gesture = new CanvasGestureController(DesignRenderer.pathCache);
    /**
     * Dark panel behind the bottom controls, laid out over the lowest dp(410) of the view.
     */
    public final View scrim;
    public final TextView titleView;
    public final TextView closeButton;
    public final TextView undoButton;
    public final TextView redoButton;
    public final TextView exportButton;
    public final TextView cancelButton;
    public final TextView addTextButton;
    public final TextView addStickerButton;
    public final TextView addShapeButton;
    public final TextView deleteButton;
    public final TextView variantButton;
    public final TextView colorButton;
    public final TextView effectButton;
    public final TextView alignmentButton;
    public final TextView frameButton;
    public final TextView frontButton;
    public final HorizontalScrollView catalogScroll;
    public final LinearLayout catalogContainer;
    public final EditText textInput;
    public final SeekBar sizeBar;
    public final SeekBar rotationBar;
    public final SeekBar opacityBar;
    public final SeekBar spacingBar;
    public final TextView sizeLabel;
    public final TextView rotationLabel;
    public final TextView opacityLabel;
    public final TextView spacingLabel;
    public final TextView messageView;
    public final FrameLayout busyOverlay;
    public final TextView busyLabel;
    public final LoadingSpinnerView spinner;
    public final EditorAction2 refreshAction = new EditorAction2(this, 10);
    /**
     * Posted 3200 ms after each showMessage call; it is assigned here rather than inline because
     * it needs this, and it is removed again before every repost and in release.
     */
    public final EditorAction2 clearMessageAction;
    public Bitmap sourceBitmap;
    /**
     * Pre-rendered image of the design; when present it is drawn instead of a live render and its
     * size takes precedence over sourceBitmap for fitting imageBounds.
     */
    public Bitmap cachedBitmap;
    public DesignLayers design;
    public DesignLayers savedDesign;
    public StudioCallback listener;
    public String catalogType;
    public String selectedLayerId;
    public boolean canUndo;
    public boolean canRedo;
    public boolean busy;
    /**
     * True while a gesture has changed the design and the cached render no longer matches, which
     * forces onDraw to render live.
     */
    public boolean pendingEdit;
    /**
     * Raised only for the duration of syncControls, while the text field and sliders are set from
     * code rather than by the user.
     */
    public boolean updating;

    public EditorView(Activity activity, String tool, boolean releaseBitmaps) {
        super(activity);
        ownsBitmap = releaseBitmaps;
        setWillNotDraw(false);
        setBackgroundColor(COLOR_INK);
        setClickable(true);
        scrim = new View(activity);
        scrim.setBackgroundColor(COLOR_GLASS);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(scrim);
        // Only the tool value "textDesign" selects the text title; any other value, including
        // null, gets the general design title.
        int titleRes = "textDesign".equals(tool) ? R.string.image_studio_action_text : R.string.image_studio_design;
        titleView = createTextView(16f, Color.WHITE, activity.getString(titleRes));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTag("imageStudio.design.title");
        addView(titleView);
        closeButton = createActionButton(R.string.image_studio_close, new EditorAction2(this, 1), "imageStudio.design.close");
        undoButton = createActionButton(R.string.image_studio_undo, new EditorAction2(this, 2), "imageStudio.design.undo");
        redoButton = createActionButton(R.string.image_studio_redo, new EditorAction2(this, 3), "imageStudio.design.redo");
        exportButton = createActionButton(R.string.image_studio_apply_design, new EditorAction2(this, 4), "imageStudio.design.export");
        cancelButton = createActionButton(R.string.image_studio_cancel, new EditorAction2(this, 5), "imageStudio.design.cancel");
        addTextButton = createActionButton(R.string.image_studio_add_text, new EditorAction2(this, 6), "imageStudio.design.addText");
        addStickerButton = createActionButton(R.string.image_studio_add_sticker, new EditorAction2(this, 7), "imageStudio.design.addSticker");
        addShapeButton = createActionButton(R.string.image_studio_add_shape, new EditorAction2(this, 8), "imageStudio.design.addShape");
        deleteButton = createActionButton(R.string.image_studio_delete, new EditorAction2(this, 9), "imageStudio.design.delete");
        variantButton = createActionButton(R.string.image_studio_variant, new EditorAction2(this, 12), "imageStudio.design.variant");
        colorButton = createActionButton(R.string.image_studio_color, new EditorAction2(this, 13), "imageStudio.design.color");
        effectButton = createActionButton(R.string.image_studio_effect, new EditorAction2(this, 14), "imageStudio.design.effect");
        alignmentButton = createActionButton(R.string.image_studio_alignment, new EditorAction2(this, 15), "imageStudio.design.alignment");
        frameButton = createActionButton(R.string.image_studio_button_frame, new EditorAction2(this, 16), "imageStudio.design.frame");
        frontButton = createActionButton(R.string.image_studio_button_front, new EditorAction2(this, 17), "imageStudio.design.front");
        catalogScroll = new HorizontalScrollView(activity);
        catalogScroll.setTag("imageStudio.design.graphicCatalog");
        catalogScroll.setContentDescription(activity.getString(R.string.image_studio_graphic));
        catalogScroll.setHorizontalScrollBarEnabled(false);
        catalogScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        catalogScroll.setFillViewport(false);
        catalogContainer = new LinearLayout(activity);
        catalogContainer.setOrientation(LinearLayout.HORIZONTAL);
        catalogContainer.setPadding(dp(8), dp(4), dp(8), dp(4));
        catalogScroll.addView(catalogContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Hidden until showCatalog sets catalogType; updateButtonStates then toggles it against
        // the action grid that occupies the same area.
        catalogScroll.setVisibility(INVISIBLE);
        addView(catalogScroll);
        textInput = new EditText(activity);
        textInput.setTag("imageStudio.design.textInput");
        textInput.setContentDescription(activity.getString(R.string.image_studio_text_design));
        textInput.setTextColor(Color.WHITE);
        textInput.setHintTextColor(0xff8e8b91);
        textInput.setTextSize(15f);
        textInput.setSingleLine(false);
        textInput.setMaxLines(2);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInput.setPadding(dp(12), 0, dp(12), 0);
        textInput.setBackgroundColor(0xff29272c);
        textInput.setHint(activity.getString(R.string.image_studio_text_hint));
        textInput.addTextChangedListener(new EditTextWatcher(this, 1));
        textInput.setOnEditorActionListener(new SearchSubmitListener(this, 1));
        addView(textInput);
        // The maxima set the slider scales that syncControls maps layer values onto: size and
        // opacity 0..1000, rotation 0..360 degrees, spacing 0..800.
        sizeBar = createSeekBar(R.string.image_studio_size, 1000, "imageStudio.design.size");
        rotationBar = createSeekBar(R.string.image_studio_rotation, 360, "imageStudio.design.rotation");
        opacityBar = createSeekBar(R.string.image_studio_opacity, 1000, "imageStudio.design.opacity");
        spacingBar = createSeekBar(R.string.image_studio_spacing, 800, "imageStudio.design.spacing");
        sizeLabel = createLabel(R.string.image_studio_size);
        rotationLabel = createLabel(R.string.image_studio_rotation);
        opacityLabel = createLabel(R.string.image_studio_opacity);
        spacingLabel = createLabel(R.string.image_studio_spacing);
        addView(sizeLabel);
        addView(rotationLabel);
        addView(opacityLabel);
        addView(spacingLabel);
        messageView = createTextView(12f, Color.WHITE, "");
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(createRoundedBackground(0xe6222025));
        messageView.setVisibility(GONE);
        messageView.setTag("imageStudio.design.message");
        addView(messageView);
        // Children added later draw on top, so the message sits above the panel controls but below
        // busyOverlay and the spinner.
        clearMessageAction = new EditorAction2(this, 18);
        busyOverlay = new FrameLayout(activity);
        busyOverlay.setBackgroundColor(0xd9000000);
        // Clickable and focusable so the dark overlay consumes taps while busy instead of passing
        // them to the buttons underneath.
        busyOverlay.setClickable(true);
        busyOverlay.setFocusable(true);
        busyOverlay.setVisibility(GONE);
        busyOverlay.setTag("imageStudio.design.busy");
        LinearLayout busyContent = new LinearLayout(activity);
        busyContent.setOrientation(LinearLayout.VERTICAL);
        busyContent.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(COLOR_ACCENT));
        busyContent.addView(progress, new LinearLayout.LayoutParams(dp(34), dp(34)));
        busyLabel = createTextView(14f, Color.WHITE, "");
        busyLabel.setGravity(Gravity.CENTER);
        busyContent.addView(busyLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(52)));
        busyOverlay.addView(busyContent, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addView(busyOverlay);
        spinner = new LoadingSpinnerView(activity);
        addView(spinner);
        // Moves the cancel button above busyOverlay, the only control left usable while busy,
        // since updateButtonStates shows it only then.
        bringChildToFront(cancelButton);
        setTag("imageStudio.design.workspace");
        setContentDescription(activity.getString(R.string.image_studio_design_layers));
        // Runs once with no design, so every design-dependent control starts disabled.
        updateButtonStates();
    }

    public final void setDesign(Bitmap bitmap, DesignLayers loadedDesign, boolean undoAvailable, boolean redoAvailable) {
        // Drops the cached render first so nothing can draw a cache made from the previous image;
        // the old source is recycled only when this view owns it.
        recycleBitmap();
        if (ownsBitmap && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = bitmap;
        design = loadedDesign;
        canUndo = undoAvailable;
        canRedo = redoAvailable;
        List<Layer> layers = loadedDesign.layers;
        // Selection starts on the layer returned by ConstantLookups.getFromEnd, or none when the
        // design has no layers.
        selectedLayerId = layers.isEmpty() ? null : ((Layer) ConstantLookups.getFromEnd(layers, 1)).layerId;
        pendingEdit = false;
        syncControls();
        updateButtonStates();
        // requestLayout is needed because imageBounds is computed in onLayout from the new
        // bitmap's dimensions.
        requestLayout();
        invalidate();
    }

    public final void updateDesign(DesignLayers updatedDesign, boolean undoAvailable, boolean redoAvailable) {
        recycleBitmap();
        design = updatedDesign;
        canUndo = undoAvailable;
        canRedo = redoAvailable;
        // The current selection survives an update as long as the layer with that id still exists;
        // otherwise it falls back the same way setDesign chooses one.
        if (selectedLayerId != null && updatedDesign.findLayer(selectedLayerId) == null) {
            List<Layer> layers = updatedDesign.layers;
            selectedLayerId = layers.isEmpty() ? null : ((Layer) ConstantLookups.getFromEnd(layers, 1)).layerId;
        }
        syncControls();
        updateButtonStates();
        invalidate();
    }

    public final void setBusy(String message, boolean processing) {
        if (processing) {
            // The spinner is hidden when the busy overlay comes up, so the two indicators are not
            // shown together.
            spinner.hideSpinner();
        }
        busy = processing;
        busyLabel.setText(message == null ? "" : message);
        busyOverlay.setVisibility(processing ? VISIBLE : GONE);
        // busy feeds into every enabled state, so buttons are refreshed immediately; onTouchEvent
        // also rejects all touches while it is set.
        updateButtonStates();
        invalidate();
    }

    public final void showMessage(String message) {
        // Cancelling the pending clear first means only the most recent message gets its full 3.2
        // s, even when messages arrive in quick succession.
        removeCallbacks(clearMessageAction);
        messageView.setText(message == null ? "" : message);
        messageView.setVisibility(VISIBLE);
        announceForAccessibility(message);
        postDelayed(clearMessageAction, 3200L);
    }

    public final void release() {
        spinner.hideSpinner();
        // refreshAction is posted through mainHandler, not through the view, so it must be removed
        // from that handler specifically.
        mainHandler.removeCallbacks(refreshAction);
        removeCallbacks(clearMessageAction);
        recycleBitmap();
        if (ownsBitmap && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        // Cleared even when not owned, so no later draw touches a bitmap the caller may have
        // recycled.
        sourceBitmap = null;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // All vertical positions are offsets from the top or bottom edge; the bottom panel
        // reserves dp(410), the canvas ends dp(420) above the bottom and the top bar uses dp(62).
        scrim.layout(0, height - dp(410), width, height);
        titleView.layout(dp(64), dp(8), width - dp(120), dp(56));
        closeButton.layout(0, 0, dp(56), dp(62));
        undoButton.layout(width - dp(112), 0, width - dp(56), dp(62));
        redoButton.layout(width - dp(56), 0, width, dp(62));
        int gridTop = height - dp(350);
        View[] buttons = new View[] {
                addTextButton, addStickerButton, addShapeButton, deleteButton, variantButton,
                colorButton, effectButton, alignmentButton, frameButton, frontButton
        };
        // Two rows of five equally wide action buttons
        for (int index = 0; index < buttons.length; index++) {
            if (index < 0 || index >= 10) {
                throw new IllegalArgumentException("Design action index is out of range");
            }
            // Indexes 0-4 fill the first row and 5-9 the second; e.g. index 7 gives row 1, column
            // 2, so at width 1000 the cell spans x 400..600 and starts dp(48) below gridTop.
            int row = index / 5;
            if (index < 0 || index >= 10) {
                throw new IllegalArgumentException("Design action index is out of range");
            }
            int column = index % 5;
            // Multiplying before dividing spreads the rounding so the five cells together cover
            // the full width with no gap at the right edge.
            int cellLeft = width * column / 5;
            int cellRight = width * (column + 1) / 5;
            int cellTop = gridTop + row * dp(48);
            buttons[index].layout(cellLeft, cellTop, cellRight, cellTop + dp(48));
        }
        // The catalog is exactly two button rows tall (dp(96) = 2 × dp(48)) at the same top, so it
        // fully replaces the action grid when shown.
        catalogScroll.layout(0, gridTop, width, gridTop + dp(96));
        textInput.layout(dp(16), height - dp(400), width - dp(16), height - dp(358));
        layoutSeekBar(sizeBar, height - dp(246), width);
        layoutSeekBar(rotationBar, height - dp(208), width);
        layoutSeekBar(opacityBar, height - dp(170), width);
        layoutSeekBar(spacingBar, height - dp(132), width);
        sizeLabel.layout(dp(18), height - dp(246), dp(102), height - dp(212));
        rotationLabel.layout(dp(18), height - dp(208), dp(102), height - dp(174));
        opacityLabel.layout(dp(18), height - dp(170), dp(102), height - dp(136));
        spacingLabel.layout(dp(18), height - dp(132), dp(102), height - dp(98));
        exportButton.layout(dp(16), height - dp(58), width - dp(16), height - dp(8));
        messageView.layout(dp(24), dp(76), width - dp(24), dp(122));
        busyOverlay.layout(0, 0, width, height);
        cancelButton.layout(width / 2 - dp(66), height / 2 + dp(28), width / 2 + dp(66), height / 2 + dp(76));
        // Cleared on every layout so that, with no bitmap, onDraw and onTouchEvent see an empty
        // image area and skip rendering and gestures.
        imageBounds.setEmpty();
        Bitmap displayBitmap = cachedBitmap != null ? cachedBitmap : sourceBitmap;
        if (displayBitmap != null) {
            // Fit the bitmap into the canvas area, keeping its aspect ratio
            RectF canvasBounds = new RectF(dp(18), dp(72), width - dp(18), height - dp(420));
            // Takes the smaller of the two axis scales so the whole image fits; e.g. a 1044×1000
            // canvas and a 2000×1000 bitmap give min(0.522, 1.0) = 0.522, a 1044×522 image centred
            // vertically.
            float scale = Math.min(canvasBounds.width() / displayBitmap.getWidth(), canvasBounds.height() / displayBitmap.getHeight());
            float drawWidth = displayBitmap.getWidth() * scale;
            float drawHeight = displayBitmap.getHeight() * scale;
            imageBounds.set(canvasBounds.centerX() - drawWidth / 2f,
                    canvasBounds.centerY() - drawHeight / 2f,
                    canvasBounds.centerX() + drawWidth / 2f,
                    canvasBounds.centerY() + drawHeight / 2f);
        }
        // Centres the spinner in the canvas area; at density 1 and height 2000 this is (72 + 1580)
        // / 2 = 826.
        int spinnerCenterY = (dp(72) + height - dp(420)) / 2;
        spinner.layout(width / 2 - dp(22), spinnerCenterY - dp(22), width / 2 + dp(22), spinnerCenterY + dp(22));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent in both modes, then measures each child
        // EXACTLY to the size onLayout will give it, so children never size themselves.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureExactly(scrim, width, dp(410));
        // Math.max(1, …) keeps the spec positive when the view is narrower than the fixed margins;
        // width - dp(184) matches the dp(64)..width-dp(120) span used in onLayout.
        measureExactly(titleView, Math.max(1, width - dp(184)), dp(48));
        measureExactly(closeButton, dp(56), dp(62));
        measureExactly(undoButton, dp(56), dp(62));
        measureExactly(redoButton, dp(56), dp(62));
        View[] buttons = new View[] {
                addTextButton, addStickerButton, addShapeButton, deleteButton, variantButton,
                colorButton, effectButton, alignmentButton, frameButton, frontButton
        };
        int buttonHeight = dp(48);
        int buttonWidth = Math.max(1, width / 5);
        for (View button : buttons) {
            measureExactly(button, buttonWidth, buttonHeight);
        }
        measureExactly(catalogScroll, width, dp(96));
        measureExactly(textInput, Math.max(1, width - dp(32)), dp(42));
        int controlsWidth = Math.max(1, width - dp(122));
        measureExactly(sizeBar, controlsWidth, dp(34));
        measureExactly(rotationBar, controlsWidth, dp(34));
        measureExactly(opacityBar, controlsWidth, dp(34));
        measureExactly(spacingBar, controlsWidth, dp(34));
        measureExactly(sizeLabel, dp(84), dp(34));
        measureExactly(rotationLabel, dp(84), dp(34));
        measureExactly(opacityLabel, dp(84), dp(34));
        measureExactly(spacingLabel, dp(84), dp(34));
        measureExactly(exportButton, Math.max(1, width - dp(32)), dp(50));
        measureExactly(messageView, Math.max(1, width - dp(48)), dp(46));
        measureExactly(busyOverlay, width, height);
        measureExactly(spinner, dp(44), dp(44));
        measureExactly(cancelButton, dp(132), dp(48));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_INK);
        canvas.drawRect(0, 0, width, height, paint);
        // Nothing is drawn over the background until a bitmap, a design and a non-empty fitted
        // area all exist.
        if (sourceBitmap != null && design != null && !imageBounds.isEmpty()) {
            // While editing, or without a cached render, draw the design live
            if (pendingEdit || cachedBitmap == null || cachedBitmap.isRecycled()) {
                try {
                    DesignRenderer.drawDesign(getContext(), canvas, sourceBitmap, design,
                            design.baseLayer == null ? null : design.baseLayer.assetId, null,
                            imageBounds, null, false);
                } catch (IOException ignored) {
                    // A render failure leaves only the background in the image area and shows a
                    // timed message instead of propagating the exception.
                    showMessage(getContext().getString(R.string.image_studio_unable_apply_design));
                }
            } else {
                canvas.drawBitmap(cachedBitmap, null, imageBounds, paint);
            }
            Layer selectedLayer = findSelectedLayer();
            if (selectedLayer != null) {
                // The selection frame is drawn after the image so it always sits on top; the three
                // flags tell SelectionOverlay whether there are multiple layers, whether any layer
                // matches YOrderPredicate for the selected layer, and whether the total layer
                // count is below 100.
                SelectionOverlay.drawSelection(getContext(), canvas, paint, selectedLayer, imageBounds,
                        getResources().getDisplayMetrics().density,
                        CanvasGestureController.hasMultipleLayers(design),
                        design.allLayers().stream().anyMatch(new YOrderPredicate(selectedLayer, 1)),
                        design.allLayers().size() < 100);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returns true so the view still consumes the touch stream while editing is impossible,
        // keeping touches from reaching views behind it.
        if (busy || design == null || sourceBitmap == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A gesture starts either inside the image or on a selection handle outside it
            // (hitHandle not returning 1); coordinates passed on are relative to the image's
            // top-left corner.
            if (imageBounds.contains(x, y)
                    || CanvasGestureController.hitHandle(findSelectedLayer(), x - imageBounds.left, y - imageBounds.top,
                    imageBounds.width(), imageBounds.height(), getResources().getDisplayMetrics().density,
                    CanvasGestureController.hasMultipleLayers(design)) != 1) {
                applyUpdate(gesture.beginGesture(design, selectedLayerId, x - imageBounds.left, y - imageBounds.top,
                        imageBounds.width(), imageBounds.height(), getResources().getDisplayMetrics().density), false);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag; the flag is cleared
                    // again when the gesture ends or is cancelled.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Move and up events are ignored unless ACTION_DOWN started a gesture, so drags that
            // began outside the image fall through.
            if (!gesture.active) {
                return false;
            }
            applyUpdate(gesture.updateGesture(x - imageBounds.left, y - imageBounds.top), false);
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!gesture.active) {
                return false;
            }
            // Only the final update passes finished = true, which is what syncs controls, reports
            // the result and may open the text editor in applyUpdate.
            applyUpdate(gesture.endGesture(event.getActionMasked() == MotionEvent.ACTION_CANCEL), true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        return false;
    }

    public final void layoutSeekBar(SeekBar bar, int top, int width) {
        // Sliders start at dp(106), just right of the dp(18)..dp(102) labels on the same row.
        bar.layout(dp(106), top, width - dp(16), top + dp(34));
    }

    public static void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public final SeekBar createSeekBar(int labelRes, int max, String tag) {
        SeekBar bar = new SeekBar(getContext());
        bar.setTag(tag);
        bar.setContentDescription(getContext().getString(labelRes));
        bar.setMax(max);
        bar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        bar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x38ffffff));
        // The listener is created for every bar with the same arguments and gets no reference to
        // the specific bar.
        bar.setOnSeekBarChangeListener(new SeekBarListener(4, this));
        addView(bar);
        return bar;
    }

    public final TextView createLabel(int labelRes) {
        TextView label = createTextView(11f, 0xffc9c6cc, getContext().getString(labelRes));
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        return label;
    }

    public final TextView createActionButton(int labelRes, Runnable action, String tag) {
        // The on-screen label is a glyph or short string chosen by tag, while the content
        // description always uses the full labelRes string, so accessibility text stays
        // descriptive.
        String label = switch (tag) {
            case "imageStudio.design.close" -> "\u00d7";
            case "imageStudio.design.undo" -> "\u21b6";
            case "imageStudio.design.redo" -> "\u21b7";
            case "imageStudio.design.addText" -> getContext().getString(R.string.image_studio_button_text);
            case "imageStudio.design.addSticker" -> getContext().getString(R.string.image_studio_button_sticker);
            case "imageStudio.design.addShape" -> getContext().getString(R.string.image_studio_button_shape);
            case "imageStudio.design.delete" -> getContext().getString(R.string.image_studio_button_delete);
            case "imageStudio.design.variant" -> getContext().getString(R.string.image_studio_button_variant);
            case "imageStudio.design.color" -> getContext().getString(R.string.image_studio_button_color);
            case "imageStudio.design.effect" -> getContext().getString(R.string.image_studio_button_effect);
            case "imageStudio.design.alignment" -> getContext().getString(R.string.image_studio_button_alignment);
            case "imageStudio.design.frame" -> getContext().getString(R.string.image_studio_button_model);
            case "imageStudio.design.front" -> getContext().getString(R.string.image_studio_button_level);
            default -> getContext().getString(labelRes);
        };
        // Only the close button uses the larger size because its label is a single glyph.
        TextView button = createTextView(tag.endsWith(".close") ? 22f : 10f, Color.WHITE, label);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setContentDescription(getContext().getString(labelRes));
        GradientDrawable fallback = createRoundedBackground(0x16ffffff);
        GradientDrawable mask = createRoundedBackground(Color.WHITE);
        // The mask shape limits the ripple to the same rounded outline as the fallback background.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), fallback, mask));
        button.setClickable(true);
        button.setFocusable(true);
        // The created button adds itself to this view, so callers only keep the returned
        // reference.
        button.setOnClickListener(new ViewClickAction(button, action, 5));
        addView(button);
        return button;
    }

    public final TextView createTextView(float textSize, int color, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(textSize);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        return view;
    }

    public final GradientDrawable createRoundedBackground(int color) {
        GradientDrawable background = Messages.ShapeFactory.create(color);
        background.setCornerRadius(dp(7));
        return background;
    }

    public final void syncControls() {
        updating = true;
        Layer selectedLayer = findSelectedLayer();
        // The text field and spacing slider apply only to layers whose kind is "text"; other
        // layers hide them and clear the field.
        boolean showText = selectedLayer != null && "text".equals(selectedLayer.kind);
        textInput.setVisibility(showText ? VISIBLE : INVISIBLE);
        textInput.setText(showText ? selectedLayer.text : "");
        if (showText) {
            // Moves the caret to the end of the freshly set text.
            textInput.setSelection(textInput.length());
        }
        // With no selection the sliders keep their previous positions; updateButtonStates disables
        // them instead.
        if (selectedLayer != null) {
            // Text layers map font size 24..160 onto 0..1000 (e.g. 92 gives 500); other layers map
            // width 0.08..0.90 onto the same range (e.g. 0.49 gives 500).
            sizeBar.setProgress((int) Math.round(showText
                    ? (selectedLayer.fontSize - 24d) * 1000d / 136d
                    : (selectedLayer.width - 0.08d) * 1000d / 0.82d));
            // Rotation is shifted by 180, so -180°..180° becomes 0..360 and 0° sits mid-bar.
            rotationBar.setProgress((int) Math.round(selectedLayer.rotationDegrees + 180d));
            opacityBar.setProgress((int) Math.round(selectedLayer.opacity * 1000d));
            // Line spacing is stored as progress × 10, so the 800 maximum corresponds to a spacing
            // of 80.
            spacingBar.setProgress(showText ? (int) Math.round(selectedLayer.lineSpacing * 10d) : 0);
        }
        spacingBar.setVisibility(showText ? VISIBLE : INVISIBLE);
        spacingLabel.setVisibility(showText ? VISIBLE : INVISIBLE);
        updating = false;
    }

    public final Layer findSelectedLayer() {
        // Returns null when there is no design, no selection, or the id is no longer present in
        // the design.
        return design == null || selectedLayerId == null ? null : design.findLayer(selectedLayerId);
    }

    public final void replaceDesign(DesignLayers updatedDesign) {
        design = updatedDesign;
        syncControls();
        updateButtonStates();
        if (listener != null) {
            // onEvent reports every replacement, while notifyDesignChanged additionally reports
            // onResult for changes that should be committed.
            listener.onEvent(updatedDesign);
        }
        invalidate();
    }

    public final void notifyDesignChanged(DesignLayers updatedDesign) {
        replaceDesign(updatedDesign);
        if (listener != null) {
            listener.onResult(updatedDesign);
        }
    }

    public final void addGraphic(String type) {
        if (busy || design == null) {
            return;
        }
        List<GraphicItem> items = GraphicShapes.itemsForKind(type);
        // The first catalog entry is the default graphic for a new layer; this relies on
        // itemsForKind returning a non-empty list.
        String graphicId = items.get(0).id;
        if (busy || design == null) {
            showCatalog(type);
            return;
        }
        // The new layer is created from design.maxDepth(), then selected before the listener is
        // notified, so controls sync to it.
        Layer graphic = Layer.createGraphic(design.maxDepth(), type, graphicId);
        selectedLayerId = graphic.layerId;
        notifyDesignChanged(design.withLayer(graphic));
        showCatalog(type);
    }

    public final void showCatalog(String type) {
        // Only "sticker" and "shape" have catalogs; for any other type the layer is still added by
        // addGraphic but no catalog opens.
        if (!"sticker".equals(type) && !"shape".equals(type)) {
            return;
        }
        catalogType = type;
        // Rebuilds the strip from scratch each time, with the close button always at child index 0
        // and one IconButton per catalog item after it.
        catalogContainer.removeAllViews();
        IconButton backButton = new IconButton(getContext(), null, new EditorAction2(this, 11));
        backButton.setTag("imageStudio.design.graphicCatalog.close");
        backButton.setContentDescription(getContext().getString(R.string.image_studio_close));
        catalogContainer.addView(backButton, new LinearLayout.LayoutParams(dp(64), dp(88)));
        List<GraphicItem> items = GraphicShapes.itemsForKind(type);
        for (GraphicItem item : items) {
            IconButton button = new IconButton(getContext(), item, new ActionRunnable(17, this, item));
            button.setTag("imageStudio.design.graphic." + item.id);
            button.setContentDescription(getContext().getString(item.labelRes));
            catalogContainer.addView(button, new LinearLayout.LayoutParams(dp(64), dp(88)));
        }
        // Setting catalogType before this call is what makes updateButtonStates show the catalog
        // and hide the action grid.
        updateButtonStates();
        updateCatalogSelection();
        catalogScroll.post(new ActionRunnable(18, this, type));
    }

    public final void applyUpdate(ItemSpec update, boolean finished) {
        // The update carries the selected layer id in title and the resulting design in owner;
        // controls are resynced only when the selection changes or the gesture ends, not on every
        // move.
        boolean selectionChanged = !java.util.Objects.equals(selectedLayerId, update.title);
        selectedLayerId = update.title;
        design = update.owner;
        if (update.visible) {
            pendingEdit = true;
        }
        // visible marks the design as edited; a finished update that is not visible clears
        // pendingEdit, so onDraw can return to the cached render.
        if (finished && !update.visible) {
            pendingEdit = false;
        }
        if (selectionChanged || finished) {
            syncControls();
            updateButtonStates();
        }
        invalidate();
        // Intermediate updates stop here after a redraw; only the finished update notifies the
        // listener and may open text editing.
        if (!finished) {
            return;
        }
        // enabled on the update decides whether the final design is reported through onResult; a
        // gesture that changed nothing can end without a callback.
        if (update.enabled && listener != null) {
            listener.onResult(update.owner);
        }
        // checked requests text editing for the selected layer, and locked layers are skipped.
        if (update.checked) {
            Layer selectedLayer = findSelectedLayer();
            // For a text layer that is not locked, this opens the text input with
            // the caret at the end.
            if (selectedLayer != null && "text".equals(selectedLayer.kind) && !selectedLayer.isLocked) {
                textInput.setVisibility(VISIBLE);
                textInput.requestFocus();
                textInput.setSelection(textInput.length());
                post(new EditorAction2(this, 0));
            }
        }
    }

    public final void updateButtonStates() {
        Layer selectedLayer = findSelectedLayer();
        // When layerActive is false, the && short-circuit keeps the selectedLayer.kind checks
        // below from running on a null layer.
        boolean layerActive = !busy && selectedLayer != null;
        boolean catalogActive = catalogType != null && !busy;
        closeButton.setEnabled(!busy);
        undoButton.setEnabled(!busy && canUndo);
        redoButton.setEnabled(!busy && canRedo);
        exportButton.setEnabled(!busy && design != null);
        addTextButton.setEnabled(!busy && design != null);
        addStickerButton.setEnabled(!busy && design != null);
        addShapeButton.setEnabled(!busy && design != null);
        deleteButton.setEnabled(layerActive);
        variantButton.setEnabled(layerActive);
        colorButton.setEnabled(layerActive);
        // Effect, alignment, text input and spacing apply only to text layers; the other layer
        // actions apply to any selected layer.
        effectButton.setEnabled(layerActive && "text".equals(selectedLayer.kind));
        alignmentButton.setEnabled(layerActive && "text".equals(selectedLayer.kind));
        frameButton.setEnabled(!busy && design != null);
        frontButton.setEnabled(layerActive);
        textInput.setEnabled(layerActive && "text".equals(selectedLayer.kind));
        sizeBar.setEnabled(layerActive);
        rotationBar.setEnabled(layerActive);
        opacityBar.setEnabled(layerActive);
        spacingBar.setEnabled(layerActive && "text".equals(selectedLayer.kind));
        cancelButton.setVisibility(busy ? VISIBLE : INVISIBLE);
        // The catalog and the action grid share the same area, so exactly one of them is visible
        // at a time.
        catalogScroll.setVisibility(catalogActive ? VISIBLE : INVISIBLE);
        View[] actionButtons = new View[] {
                addTextButton, addStickerButton, addShapeButton, deleteButton, variantButton,
                colorButton, effectButton, alignmentButton, frameButton, frontButton
        };
        for (View button : actionButtons) {
            button.setVisibility(catalogActive ? INVISIBLE : VISIBLE);
            // Disabled buttons are faded to 34% so their state is visible without a separate
            // style.
            button.setAlpha(!button.isEnabled() ? 0.34f : 1f);
        }
        exportButton.setAlpha(exportButton.isEnabled() ? 1f : 0.45f);
        // Builds a new background on every call so the export button turns accent-coloured when
        // enabled and grey otherwise.
        exportButton.setBackground(createRoundedBackground(exportButton.isEnabled() ? COLOR_ACCENT : 0xff423f44));
        undoButton.setAlpha(undoButton.isEnabled() ? 1f : 0.34f);
        redoButton.setAlpha(redoButton.isEnabled() ? 1f : 0.34f);
        updateCatalogSelection();
    }

    public final void updateCatalogSelection() {
        Layer selectedLayer = findSelectedLayer();
        // A catalog item is highlighted only when the open catalog matches the selected layer's
        // kind, e.g. a shape layer's contentIdentifier is ignored while the sticker catalog is
        // open.
        String selectedGraphicId = selectedLayer != null && catalogType != null
                && catalogType.equals(selectedLayer.kind) ? selectedLayer.contentIdentifier : null;
        // Index 0 is the catalog's close button
        for (int index = 1; index < catalogContainer.getChildCount(); index++) {
            View child = catalogContainer.getChildAt(index);
            if (child instanceof IconButton) {
                GraphicItem item = ((IconButton) child).item;
                child.setSelected(item != null && item.id.equals(selectedGraphicId));
            }
        }
    }

    /**
     * Releases the pre-rendered image and requests a layout, because imageBounds may then be
     * fitted to sourceBitmap instead.
     */
    public final void recycleBitmap() {
        if (cachedBitmap != null) {
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        }
        cachedBitmap = null;
        requestLayout();
    }

    public final int dp(float value) {
        // Converts density-independent units to pixels with rounding; e.g. at density 2.75, dp(48)
        // is 132 and dp(7) is 19.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
