/*
 * Full-screen editor surface that draws the enhancement preview, hosts the EnhancementPanel
 * controls and a loading spinner, and lets the user drag perspective corners by touch. setState,
 * setPreviewBitmap and setOverlayMessage push new data in, and each calls refreshControls,
 * invalidate or both, so the buttons, slider and drawing follow the shared fields state, canUndo,
 * canRedo and overlayVisible. updateImageBounds computes imageBounds. onDraw, hitTest and
 * dragVertex all use it to convert between view pixels and the quad's 0..1 image coordinates, so
 * it must run after any size or bitmap change. A drag runs from onTouchEvent through hitTest and
 * dragVertex, then to listener.notifyResult on release.
 */
package app.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import app.camera.filter.ImageFilterHandler;
import ExportUtils.CoordMapper;
import app.camera.ViewTaskRunnable;

public final class EnhancementWorkspaceView extends ViewGroup {
    public static final int backgroundColor = Color.rgb(12, 11, 13);
    /**
     * Used for the dashed outline of the perspective quad in onDraw.
     */
    public static final int accentColor = Color.rgb(235, 87, 69);

    /**
     * Current edit chain. It is null until setState, and while it is null refreshControls keeps
     * the apply and tool buttons disabled.
     */
    public EnhancementChain state;
    public final EnhancementPanel controlPanel;
    /**
     * Unedited source image. It is shown when there is no preview and during manual perspective
     * editing, and this view never recycles it.
     */
    public Bitmap originalBitmap;
    /**
     * Processed result, replaced through setPreviewBitmap, which recycles the old one unless it is
     * the same object as originalBitmap.
     */
    public Bitmap previewBitmap;
    public EditorEventAdapter listener;
    public final LoadingSpinnerView loadingIndicator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF imageBounds = new RectF();
    /**
     * Undo availability supplied by setState. The button is enabled only when this is true and no
     * overlay is shown.
     */
    public boolean canUndo;
    public boolean canRedo;
    /**
     * True while the busy overlay is up. It disables every control and blocks corner dragging in
     * onTouchEvent.
     */
    public boolean overlayVisible;
    /**
     * Name of the corner being dragged, such as topLeft, or null when no drag is in progress.
     */
    public String activeVertex;
    /**
     * Chain snapshot taken when ACTION_DOWN lands on a corner, restored if the gesture is
     * cancelled.
     */
    public EnhancementChain dragStartState;
    /**
     * Set when a drag actually changed state, so the listener is told once on release rather than
     * on every move.
     */
    public boolean stateChanged;

    public EnhancementWorkspaceView(Activity context, String title) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(backgroundColor);
        // The panel fills the whole view and is added before the spinner, so the spinner is drawn
        // above it.
        controlPanel = new EnhancementPanel(context, title, EnhancementActions.defaultActions(), new ImageFilterHandler(this, context, 13, false));
        addView(controlPanel);
        loadingIndicator = new LoadingSpinnerView(context);
        addView(loadingIndicator);
        setContentDescription(context.getString(R.string.enhancement_title));
        setTag("imageStudio.enhancement.workspace");
        // The first pass runs with state null and no overlay, which leaves the tool, apply and
        // slider controls disabled.
        refreshControls();
    }

    public final void setPreviewBitmap(Bitmap bitmap) {
        Bitmap oldBitmap = previewBitmap;
        previewBitmap = bitmap;
        // The old preview is recycled only when it is not the original, which may still be drawn,
        // and is not already recycled.
        if (oldBitmap != null && oldBitmap != originalBitmap && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        // Bounds are fitted to the new bitmap's aspect ratio before the redraw.
        updateImageBounds(getWidth(), getHeight());
        invalidate();
    }

    public final int dpToPx(float value) {
        // Rounds to whole pixels, e.g. 18dp at density 2.75 is 49.5, which rounds to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void dragVertex(float x, float y) {
        EnhancementStep perspectiveSetting = getPerspectiveSetting();
        // Does nothing unless a manual perspective quad is active and a corner was grabbed at
        // ACTION_DOWN.
        if (perspectiveSetting != null && perspectiveSetting.perspectiveQuad() != null && activeVertex != null) {
            RectF bounds = imageBounds;
            // Converts the touch to 0..1 image coordinates: with bounds left 50 and width 400, x
            // 250 gives 0.5 and x 500 gives 1.125, which is clamped to 1.0 below.
            double width = (x - bounds.left) / bounds.width();
            double height = (y - bounds.top) / bounds.height();
            DocumentQuad quad = perspectiveSetting.perspectiveQuad();
            String vertex = activeVertex;
            if (quad == null) {
                throw new NullPointerException("quad");
            } else {
                // Current corner position. It is the known-valid starting point for the bisection
                // below.
                PointValue cornerAt = quad.cornerAt(vertex);
                if (Double.isFinite(width)) {
                    width = Math.max(0.0d, Math.min(1.0d, width));
                    if (Double.isFinite(height)) {
                        height = Math.max(0.0d, Math.min(1.0d, height));

                        PointValue pointValue;
                        try {
                            // withCorner serves only as a validity check here: its result is
                            // discarded, and an IllegalArgumentException marks a rejected
                            // position.
                            quad.withCorner(width, height, vertex);
                            pointValue = new PointValue(width, height);
                        } catch (IllegalArgumentException e) {
                            // the target makes the quad invalid: bisect between the current corner and the target
                            double validX = cornerAt.x;
                            double validY = cornerAt.y;
                            // Each pass halves the gap between the last valid point and the last
                            // rejected point. Example: corner x 0.2, target 0.6 rejected; mid 0.4
                            // accepted makes valid 0.4, then mid 0.5 rejected makes the target
                            // 0.5. After 32 passes the gap is 2^-32 of its start.
                            for (int i = 0; i < 32; i++) {
                                double midX = (validX + width) * 0.5d;
                                double midY = (validY + height) * 0.5d;
                                try {
                                    quad.withCorner(midX, midY, vertex);
                                    validY = midY;
                                    validX = midX;
                                } catch (IllegalArgumentException e2) {
                                    width = midX;
                                    height = midY;
                                }
                            }
                            pointValue = new PointValue(validX, validY);
                        }
                        EnhancementChain enhancementChain = state;
                        String vertexName = activeVertex;
                        // Only the perspective step changes; replacePerspective receives the
                        // corner name and its final position.
                        EnhancementChain replacePerspective = enhancementChain.replacePerspective(new PerspectiveTransform(pointValue.x, pointValue.y, vertexName));
                        // An equal chain, such as a move clamped to the same point, skips the
                        // refresh and does not mark the drag as changed.
                        if (!replacePerspective.equals(state)) {
                            state = replacePerspective;
                            stateChanged = true;
                            refreshControls();
                            invalidate();
                        }
                    } else {
                        // NaN or infinite coordinates, for example from zero-size bounds, throw
                        // here rather than being clamped.
                        throw new IllegalArgumentException("point is not finite");
                    }
                } else {
                    throw new IllegalArgumentException("point is not finite");
                }
            }
        }
    }

    public final EnhancementStep getPerspectiveSetting() {
        if (state == null) {
            return null;
        } else {
            EnhancementStep activeStep = state.activeStep();
            // Only an enabled active step of kind perspective counts, so a disabled perspective
            // step yields null.
            return activeStep != null && activeStep.enabled && "perspective".equals(activeStep.kind) ? activeStep : null;
        }
    }

    public final void clearBitmaps() {
        loadingIndicator.hideSpinner();
        Bitmap bitmap = previewBitmap;
        if (bitmap != null && bitmap != originalBitmap && !bitmap.isRecycled()) {
            // Follows the same rule as setPreviewBitmap. Both references are then dropped, and the
            // original is never recycled.
            previewBitmap.recycle();
        }
        previewBitmap = null;
        originalBitmap = null;
    }

    public final void setOverlayMessage(String message, boolean busy) {
        // Showing the overlay hides the spinner, while hiding the overlay leaves the spinner as it
        // was.
        if (busy) {
            loadingIndicator.hideSpinner();
        }
        overlayVisible = busy;
        // refreshControls reads overlayVisible, so the flag is set first to disable every control
        // while busy.
        refreshControls();
        EnhancementPanel panel = controlPanel;
        panel.busyText.setText(message == null ? "" : message);
        View overlay = panel.busyOverlay;
        overlay.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            // Raised above the panel's other children so it covers them.
            overlay.bringToFront();
        }
    }

    public final void setState(EnhancementChain enhancementChain, boolean undoAvailable, boolean redoAvailable) {
        state = enhancementChain;
        canUndo = undoAvailable;
        canRedo = redoAvailable;
        refreshControls();
        // A new state can switch the displayed bitmap between original and preview, so bounds are
        // recomputed before layout and redraw.
        updateImageBounds(getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    public final void showHint(String message) {
        EnhancementPanel panel = controlPanel;
        ViewTaskRunnable hideTask = panel.actionHandler;
        // Removing any pending actionHandler post before reposting it restarts the 3200 ms delay
        // for each new hint.
        panel.removeCallbacks(hideTask);
        TextView label = panel.messageView;
        label.setText(message == null ? "" : message);
        label.setVisibility(View.VISIBLE);
        label.bringToFront();
        // The message is also spoken to accessibility services.
        panel.announceForAccessibility(message);
        panel.postDelayed(hideTask, 3200L);
    }

    public final void refreshControls() {
        EnhancementChain chain = state;
        boolean undo = canUndo;
        boolean redo = canRedo;
        boolean busy = overlayVisible;
        EnhancementPanel panel = controlPanel;
        panel.closeButton.setEnabled(!busy);
        panel.undoButton.setEnabled(!busy && undo);
        panel.redoButton.setEnabled(!busy && redo);
        TextView applyButton = panel.exportButton;
        applyButton.setEnabled(!busy && chain != null);
        // The background and text colour are rebuilt from the final enabled flag: accent when
        // enabled, translucent white otherwise.
        applyButton.setBackground(panel.createRoundedRipple(applyButton.isEnabled() ? EnhancementPanel.ACCENT_COLOR : Color.argb(46, 255, 255, 255), 7.0F));
        applyButton.setTextColor(applyButton.isEnabled() ? Color.WHITE : Color.argb(90, 255, 255, 255));
        EnhancementStep activeStep = chain == null ? null : chain.activeStep();
        // Applies the same test as getPerspectiveSetting, but to the local chain copy.
        EnhancementStep perspectiveStep = activeStep != null && activeStep.enabled && "perspective".equals(activeStep.kind) ? activeStep : null;

        // Every tool button is restyled on each call: it is selected when its step exists and is
        // enabled, and enabled only when not busy and a chain exists.
        for (Map.Entry<String, EnhancementItemView> entry : ((Map<String, EnhancementItemView>) panel.toolButtons).entrySet()) {
            EnhancementStep step = chain == null ? null : chain.findStep(entry.getKey());
            EnhancementItemView button = entry.getValue();
            boolean selected = step != null && step.enabled;
            boolean enabled = !busy && chain != null;
            button.setSelected(selected);
            button.setEnabled(enabled);
            // Alpha is 78 for unavailable tools, 255 for selected ones and 122 otherwise.
            int iconColor = Color.argb(button.unavailable ? 78 : selected ? 255 : 122, 255, 255, 255);
            button.label.setTextColor(iconColor);
            ImageView iconView = button.icon;
            Resources resources = button.getResources();
            EnhancementPanel owner = button.host;
            int size = owner.dp(24.0F);
            // A fresh 24dp icon bitmap is drawn for each button on every refresh, in the current
            // iconColor.
            Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            String kind = button.key;
            String symbol;
            // Step kinds map to symbol names for ImageOps.drawSymbol, and unknown kinds fall back
            // to wand.and.stars.
            if ("lowLight".equals(kind)) {
                symbol = "moon.stars";
            } else if ("backlight".equals(kind)) {
                symbol = "sun.max";
            } else if ("perspective".equals(kind)) {
                symbol = "viewfinder.rectangular";
            } else if ("superResolution".equals(kind)) {
                symbol = "arrow.up.left.and.arrow.down.right";
            } else if ("colorCorrection".equals(kind) || "colorize".equals(kind)) {
                symbol = "paintpalette";
            } else if ("textSharpen".equals(kind)) {
                symbol = "textformat";
            } else if ("oldPhotoRestore".equals(kind)) {
                symbol = "photo.artframe";
            } else if ("dehaze".equals(kind) || "clarity".equals(kind)) {
                symbol = "sparkles";
            } else {
                symbol = "wand.and.stars";
            }
            float center = size / 2.0F;
            Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            symbolPaint.setColor(iconColor);
            ImageOps.drawSymbol(canvas, symbol, center, center, owner.dp(18.0F), owner.getResources().getDisplayMetrics().density, symbolPaint);
            iconView.setImageDrawable(new BitmapDrawable(resources, icon));
            button.setBackground(owner.createRoundedRipple(selected ? Color.argb(38, 255, 255, 255) : Color.argb(13, 255, 255, 255), 7.0F));
        }

        boolean perspective = perspectiveStep != null;
        SeekBar slider = panel.intensitySeekBar;
        // Perspective uses corner controls instead of a strength value, so the slider and labels
        // become INVISIBLE and keep their layout space.
        slider.setVisibility(perspective ? View.INVISIBLE : View.VISIBLE);
        TextView titleLabel = panel.intensityLabel;
        titleLabel.setVisibility(perspective ? View.INVISIBLE : View.VISIBLE);
        TextView valueLabel = panel.intensityValue;
        valueLabel.setVisibility(perspective ? View.INVISIBLE : View.VISIBLE);
        slider.setEnabled(!busy && activeStep != null);
        // keeps the slider listener from reacting to this programmatic change
        panel.panelVisible = true;
        // Strength is scaled by 1000 for the slider, e.g. 0.35 gives progress 350 and a value
        // label of 35%.
        slider.setProgress(activeStep == null ? 0 : (int) Math.round(activeStep.strength * 1000.0));
        panel.panelVisible = false;
        titleLabel.setText(activeStep == null ? 2131689858 : EnhancementPanel.getTitleResId(activeStep.kind));
        // Locale.US keeps the digits ASCII on any device locale, and %% prints a literal percent
        // sign.
        valueLabel.setText(activeStep == null ? "" : String.format(Locale.US, "%.0f%%", activeStep.strength * 100.0));
        TextView autoButton = panel.automaticButton;
        autoButton.setVisibility(perspective ? View.VISIBLE : View.GONE);
        TextView manualButton = panel.manualButton;
        manualButton.setVisibility(perspective ? View.VISIBLE : View.GONE);
        // In manual mode the reset button shows and manual is selected; otherwise automatic is
        // selected while perspective is active.
        boolean manual = perspective && perspectiveStep.hasManualPerspective();
        ToolButton cornerControls = panel.resetButton;
        cornerControls.setVisibility(manual ? View.VISIBLE : View.GONE);
        autoButton.setEnabled(!busy && perspective);
        manualButton.setEnabled(!busy && perspective);
        cornerControls.setEnabled(!busy && manual);
        panel.setToolSelected(autoButton, perspective && !manual);
        panel.setToolSelected(manualButton, manual);
    }

    public final void updateImageBounds(int viewWidth, int viewHeight) {
        RectF bounds = imageBounds;
        bounds.setEmpty();

        // Must pick the same bitmap as onDraw, or the drawn image and the quad coordinates would
        // use different aspect ratios.
        Bitmap targetBitmap = previewBitmap != null ? previewBitmap : originalBitmap;
        if ((getPerspectiveSetting() != null && getPerspectiveSetting().hasManualPerspective()) && originalBitmap != null) {
            targetBitmap = originalBitmap;
        }

        // With no bitmap or no size, bounds stay empty, which turns off image drawing, hit testing
        // and dragging.
        if (targetBitmap != null && viewWidth > 0 && viewHeight > 0) {
            // Reserves 18dp at each side, 72dp at the top and 238dp at the bottom. onLayout reuses
            // 72 and 238 to place the spinner.
            int hp = dpToPx(18);
            int tp = dpToPx(72);
            int bp = dpToPx(238);
            RectF previewFrame = new RectF(hp, tp, viewWidth - hp, viewHeight - bp);
            // Fit-inside scale is the smaller ratio. At density 3 on 1080x2340 the frame is
            // 972x1410 px, so a 4000x3000 bitmap scales by min(0.243, 0.47) = 0.243 to 972x729,
            // centred in the frame.
            float aspectRatio = Math.min((float) previewFrame.width() / (float) targetBitmap.getWidth(), (float) previewFrame.height() / (float) targetBitmap.getHeight());
            float width = (float) targetBitmap.getWidth() * aspectRatio;
            float height = (float) targetBitmap.getHeight() * aspectRatio;
            bounds.set(previewFrame.centerX() - width / 2.0f, previewFrame.centerY() - height / 2.0f, previewFrame.centerX() + width / 2.0f, previewFrame.centerY() + height / 2.0f);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap base = previewBitmap != null ? previewBitmap : originalBitmap;
        if ((getPerspectiveSetting() != null && getPerspectiveSetting().hasManualPerspective()) && originalBitmap != null) {
            base = originalBitmap;
        }

        // The shared paint is left in FILL style by the handle loop below, so this rectangle fills
        // the background.
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // draw image
        if (base != null && !imageBounds.isEmpty()) {
            RectF previewFrame = imageBounds;
            // A null source rect scales the whole bitmap into imageBounds.
            canvas.drawBitmap(base, null, previewFrame, paint);
        }

        // draw perspective quad outline and corner handles
        EnhancementStep step = getPerspectiveSetting();
        if (step != null && step.hasManualPerspective() && !imageBounds.isEmpty()) {
            DocumentQuad quad = step.perspectiveQuad();
            if (quad != null) {
                // Clockwise order, so the path traces the quad's outline instead of crossing
                // itself.
                String[] corners = {"topLeft", "topRight", "bottomRight", "bottomLeft"};
                Path path = new Path();

                for (int i = 0; i < corners.length; ++i) {
                    PointValue pv = quad.cornerAt(corners[i]);

                    float pointX = CoordMapper.mapX((float) pv.x, imageBounds.left, imageBounds);
                    float pointY = CoordMapper.mapY((float) pv.y, imageBounds.top, imageBounds);
                    if (i == 0) {
                        path.moveTo(pointX, pointY);
                    } else {
                        path.lineTo(pointX, pointY);
                    }
                }

                path.close();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.5f));
                paint.setColor(accentColor);
                // Dashes are 5dp on and 3dp off. The effect is cleared straight after so that the
                // handles and the next frame's background are solid.
                paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(5), dpToPx(3)}, 0));
                canvas.drawPath(path, paint);
                paint.setPathEffect(null);

                paint.setStyle(Paint.Style.FILL);

                // Each handle is an 11dp white disc with a 1dp translucent black ring. FILL is
                // restored after the ring for the next handle and the next frame.
                for (int i = 0; i < corners.length; ++i) {
                    PointValue pv = quad.cornerAt(corners[i]);

                    float pointX = CoordMapper.mapX((float) pv.x, imageBounds.left, imageBounds);
                    float pointY = imageBounds.height() * (float) pv.y + imageBounds.top;
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(pointX, pointY, dpToPx(11.0f), paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(1.0f));
                    paint.setColor(Color.argb(140, 0, 0, 0));
                    canvas.drawCircle(pointX, pointY, dpToPx(11.0f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The panel takes the full view area; the image region is derived separately from margins.
        controlPanel.layout(0, 0, width, height);
        updateImageBounds(width, height);

        int panelHeightTop = dpToPx(72);
        int panelHeightBottom = dpToPx(238);
        int spinnerHalf = dpToPx(22);

        // The spinner is centred in the band between the 72dp top and 238dp bottom margins; e.g.
        // height 2340 at density 3 gives (216 + 2340 - 714) / 2 = 921.
        int spinnerCenterY = (panelHeightTop + height - panelHeightBottom) / 2;
        int spinnerCenterX = width / 2;

        loadingIndicator.layout(spinnerCenterX - spinnerHalf, spinnerCenterY - spinnerHalf,
                spinnerCenterX + spinnerHalf, spinnerCenterY + spinnerHalf);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so the view fills whatever its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        controlPanel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // 44dp matches the 22dp half-size used in onLayout.
        int spinnerSide = dpToPx(44);

        loadingIndicator.measure(MeasureSpec.makeMeasureSpec(spinnerSide, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(spinnerSide, MeasureSpec.EXACTLY));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        EnhancementStep step = getPerspectiveSetting();
        // Touches are handled here only while a manual quad is shown, no overlay is up and bounds
        // exist. Everything else goes to the default View handling.
        if (!overlayVisible && step != null && step.hasManualPerspective() && !imageBounds.isEmpty()) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    String hit = hitTest(event.getX(), event.getY());
                    activeVertex = hit;
                    // A snapshot is kept only when a corner was hit, so a cancel without a drag
                    // restores nothing.
                    dragStartState = hit == null ? null : state;
                    stateChanged = false;
                    if (hit == null) {
                        return super.onTouchEvent(event);
                    }
                    // Keeps a scrolling parent from taking over the gesture mid-drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (activeVertex == null) {
                        return super.onTouchEvent(event);
                    } else {
                        dragVertex(event.getX(), event.getY());
                        return true;
                    }
                case MotionEvent.ACTION_UP:
                    if (activeVertex == null) {
                        break;
                    }

                    // The release point is applied before the drag state is cleared.
                    dragVertex(event.getX(), event.getY());
                    getParent().requestDisallowInterceptTouchEvent(false);
                    activeVertex = null;
                    dragStartState = null;
                    // The listener is notified at most once per gesture, and only if some move
                    // changed the chain.
                    if (stateChanged && listener != null) {
                        listener.notifyResult(state, true);
                    }

                    stateChanged = false;
                    // Reports the gesture as a click for accessibility.
                    super.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Reverts to the chain from the start of the drag, discarding the moves made
                    // so far.
                    if (dragStartState != null) {
                        state = dragStartState;
                        refreshControls();
                        invalidate();
                    }

                    activeVertex = null;
                    dragStartState = null;
                    stateChanged = false;
                    return true;
                default:
                    // Other actions, such as extra pointers, are consumed while a corner is held.
                    return activeVertex != null || super.onTouchEvent(event);
            }

            // Reached by ACTION_UP when no corner was being dragged.
            return super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    private String hitTest(float x, float y) {
        EnhancementStep value = getPerspectiveSetting();
        if (value == null || value.perspectiveQuad() == null) {
            return null;
        }

        DocumentQuad quad = value.perspectiveQuad();
        double px = x;
        double py = y;
        double drawLeft = imageBounds.left;
        double drawTop = imageBounds.top;
        double width = imageBounds.width();
        double height = imageBounds.height();

        // maximum distance from a corner that still grabs it
        double threshold = dpToPx(32f);
        String[] array = new String[] { "topLeft", "topRight", "bottomRight", "bottomLeft" };
        if (quad == null || width<=0 || height<=0 || threshold<0) {
            return null;
        }

        String closest = null;
        double minScore = Double.MAX_VALUE;

        // Picks the nearest corner by straight-line distance. On a tie the earlier corner in this
        // order wins because the comparison is strict.
        for (int i = 0; i < array.length; ++i) {
            String key = array[i];
            PointValue cornerAt = quad.cornerAt(key);
            double imageX = drawLeft + width * cornerAt.x;
            double imageY = drawTop + height * cornerAt.y;

            double score = Math.hypot(px - imageX, py - imageY);

            if (score < minScore) {
                minScore = score;
                closest = key;
            }
        }

        // A nearest corner beyond the threshold counts as no hit, e.g. more than 96 px away at
        // density 3.
        closest = (minScore <= threshold) ? closest : null;
        return closest;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }


}
