package app.camera;

import android.graphics.RectF;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

/**
 * This ViewGroup lays out the camera preview, its overlays and the controls around it. The
 * computed rects are kept as fields so they can be read after layout.
 */
public final class CameraOverlayView extends ViewGroup {
    public int topInset;
    public int rightInset;
    public int bottomInset;
    public ChannelMode mode;
    public boolean accessoryVisible;
    public boolean showFocusButton;
    public boolean hasThirdControl;
    public boolean useCustomButtons;
    public boolean hasSecondModeButton;
    public boolean overlayFlag;
    public ControlLayouts.CameraControlLayout callback;
    public int leftInset;
    public OverlayDelegate delegate;
    public final View[] extraButtons = new View[4];
    public final View[] controlViews = new View[5];
    public final View[] bottomRowButtons = new View[3];
    public final RectF previewBounds = new RectF();
    public final RectF aeLockRect = new RectF();
    public final RectF afLockRect = new RectF();
    public final RectF bottomBounds = new RectF();
    public final RectF flashRect = new RectF();
    public final RectF blurBounds = new RectF();
    public final RectF audioBounds = new RectF();
    public final RectF apertureRect = new RectF();
    public final RectF colorRect = new RectF();
    public final RectF antishakeRect = new RectF();
    public final RectF driveModeRect = new RectF();
    public final RectF[] buttonRects = new RectF[]{
            new RectF(), new RectF(), new RectF(), new RectF()
    };
    public final RectF formatRect = new RectF();
    public final RectF bottomBounds2 = new RectF();
    public final RectF leftIconRect = new RectF();
    public final RectF creatorHudBounds = new RectF();
    public final RectF captionRect = new RectF();
    public final RectF hintRect = new RectF();
    public final RectF centerControlRect = new RectF();
    public final RectF centerLeftRect = new RectF();
    public final RectF exposureBounds = new RectF();
    public final RectF accessoryBounds = new RectF();
    public final RectF accessoryBounds2 = new RectF();
    public final RectF bottomCenterRect = new RectF();
    public final RectF bottomRightRect = new RectF();
    public final RectF bottomExtraRect = new RectF();
    public final RectF bottomSecondRect = new RectF();
    public final RectF badgeBounds = new RectF();
    public final RectF contextBounds = new RectF();
    public final RectF bottomFourthRect = new RectF();
    public final RectF bottomFifthRect = new RectF();
    public float controlScale = 1f;
    public String captionText = "";
    public CameraAssistSettings buttons;
    public SlotSelection slotSelection;
    public List customButtons;
    public final TextureView previewTexture;
    public final PreviewOverlayView blurTargetView;
    public final GuideOverlayView iconProvider;
    public final PreviewView captureIndicator;
    public final TextView hintLabel;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView apertureButton;
    public final TextView countLabel;
    public final LinearLayout bottomRow;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView leftIconControl;
    public final PreviewOverlayView creatorHUDButton;
    public final PreviewOverlayView creatorControlsButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView hintControl;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView bottomFifthControl;
    public final View dividerView;
    public final View backgroundView;
    public final QuickControlsView contextMenuView;
    public final TextView captionView;
    public final View contextDismissAction;
    public final TextView contextSettingsAction;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        float unit = computeTextSize(width);
        PanelLayout panel = computePanelLayout(width, unit, height);

        // Only measured sizes are used here; the panel layout supplies the preview's position.
        int previewWidth = previewTexture.getMeasuredWidth();
        int previewHeight = previewTexture.getMeasuredHeight();
        int previewTop = panel.previewTop;
        int previewBottom = previewHeight + previewTop;
        int previewLeft = panel.previewLeft;
        int previewRight = previewLeft + previewWidth;

        previewTexture.layout(previewLeft, previewTop, previewRight, previewBottom);
        blurTargetView.layout(previewLeft, previewTop, previewRight, previewBottom);
        iconProvider.layout(previewLeft, previewTop, previewRight, previewBottom);
        captureIndicator.layout(previewLeft, previewTop, previewRight, previewBottom);
        // visibleRect is in the overlay's own coordinates, so it starts at 0,0 rather than at the
        // preview origin.
        iconProvider.visibleRect.set(0f, 0f, previewWidth, (float) previewTexture.getMeasuredHeight());
        iconProvider.invalidate();

        previewBounds.set(previewLeft, previewTop, previewRight, previewBottom);
        // The control layout is rebuilt on every pass from the pro control count and the preview's
        // top edge.
        callback = CameraPhotoUtils.computeLayout(
                buttons.getSelectedProControls().size(),
                previewBounds.left,
                previewBounds.top,
                previewBounds.right,
                unit
        );

        float sideMargin = unit * 14f;
        hintLabel.layout(
                Math.round(sideMargin) + previewLeft,
                previewBottom - Math.round(unit * 82f),
                previewRight - Math.round(sideMargin),
                previewBottom - Math.round(52f * unit)
        );

        float scale = computeTextSize(width);
        float buttonSizePixels = scale * 44f;
        int controlBarTop = panel.controlBarTop;
        float controlBarCenterY = panel.controlBarHeight / 2f + controlBarTop;
        if (!Float.isFinite(controlBarCenterY)) {
            throw new IllegalArgumentException("centerYPixels must be finite");
        }
        // This 20 is subtracted in raw pixels, not multiplied by scale. The shutter row below does
        // the same.
        float controlRowY = controlBarCenterY - 20f;
        int contentWidthPixels = availableWidth(width);
        float contentUnit = computeTextSize(width);
        if (contentWidthPixels <= 0) {
            throw new IllegalArgumentException("contentWidthPixels must be positive");
        }
        if (!Float.isFinite(contentUnit) || contentUnit <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        // This converts pixels to points. For example, 1080 px at a unit of 3 is 360 points.
        float contentWidthPoints = contentWidthPixels / contentUnit;

        // The two branches below each fill only some of these rects. Clearing them all first stops
        // a previous layout's positions from surviving a mode change.
        flashRect.setEmpty();
        blurBounds.setEmpty();
        audioBounds.setEmpty();
        apertureRect.setEmpty();
        colorRect.setEmpty();
        antishakeRect.setEmpty();
        driveModeRect.setEmpty();
        for (RectF rect : buttonRects) {
            rect.setEmpty();
        }
        formatRect.setEmpty();
        bottomBounds2.setEmpty();

        int secondaryButtonCount;
        if (useCustomButtons) {
            int buttonCount = customButtons.size();
            if (!Float.isFinite(contentWidthPoints) || contentWidthPoints <= 0f) {
                throw new IllegalArgumentException("contentWidthPoints must be finite and positive");
            }
            if (buttonCount < 0) {
                throw new IllegalArgumentException("buttonCount must not be negative");
            }
            float[] centers;
            if (buttonCount == 0) {
                centers = new float[0];
            } else {
                // Custom buttons split the content width, less a 34-point margin on each side,
                // into equal slices and sit at each slice's middle. With 360 points and 4 buttons
                // the spacing is 73 and the centers are 70.5, 143.5, 216.5 and 289.5. The max(0,
                // ...) makes every center 34 when the content is narrower than 68 points.
                float spacing = Math.max(0f, contentWidthPoints - 68f) / buttonCount;
                centers = new float[buttonCount];
                for (int index = 0; index < buttonCount; index++) {
                    centers[index] = (index + 0.5f) * spacing + 34f;
                }
            }
            for (int index = 0; index < customButtons.size(); index++) {
                CustomButton button = (CustomButton) customButtons.get(index);
                // Each custom button kind owns one fixed slot rect.
                RectF target;
                if (button == null) {
                    target = null;
                } else {
                    // This switch follows the CustomButton declaration order, so reordering that
                    // enum changes which rect each kind fills. Null or unmatched entries still use
                    // up their center. If two entries share a kind, the later one overwrites the
                    // rect.
                    switch (button.ordinal()) {
                        case 0:
                            target = colorRect;
                            break;
                        case 1:
                            target = antishakeRect;
                            break;
                        case 2:
                            target = driveModeRect;
                            break;
                        case 3:
                            target = apertureRect;
                            break;
                        case 4:
                            target = formatRect;
                            break;
                        case 5:
                            target = bottomBounds2;
                            break;
                        default:
                            target = null;
                            break;
                    }
                }
                if (target != null) {
                    // Centers are in points, so they are multiplied by scale and offset by
                    // leftInset to get view pixels.
                    target.set(squareAround(centers[index] * scale + leftInset, controlRowY, buttonSizePixels));
                }
            }
            // Slot buttons form one group centered in the content width, with a 10-point gap
            // between them. Slot values outside buttonRects are skipped, and a repeated slot value
            // keeps the later position.
            List slots = slotSelection.slots;
            float slotsWidth = slots.size() * buttonSizePixels;
            int slotCount = slots.size();
            float slotGap = 10f * scale;
            float groupWidth = Math.max(0, slotCount - 1) * slotGap + slotsWidth;
            // Example at scale 3 with 2 slots: buttons are 132 px and the gap is 30 px, so the
            // group is 294 px wide. In a 360-point content width the group centers at 540 px and
            // starts at 393 px, both plus leftInset.
            float groupLeft = contentWidthPoints * scale / 2f + leftInset - groupWidth / 2f;
            for (int index = 0; index < slots.size(); index++) {
                int slot = (Integer) slots.get(index);
                if (slot >= 0 && slot < buttonRects.length) {
                    buttonRects[slot].set(squareAround((buttonSizePixels + slotGap) * index + (buttonSizePixels / 2f + groupLeft), controlRowY, buttonSizePixels));
                }
            }
            secondaryButtonCount = 4;
        } else {
            int buttonCount = hasSecondModeButton ? 6 : 5;
            if (!Float.isFinite(contentWidthPoints) || contentWidthPoints <= 0f) {
                throw new IllegalArgumentException("contentWidthPoints must be finite and positive");
            }
            if (buttonCount < 0) {
                throw new IllegalArgumentException("buttonCount must not be negative");
            }
            float[] centers;
            if (buttonCount == 0) {
                centers = new float[0];
            } else if (buttonCount == 1) {
                centers = new float[]{contentWidthPoints / 2f};
            } else {
                // The first and last of the fixed buttons are centered 56 points in from each
                // edge, and the rest are spaced evenly between them. With 360 points and 5 buttons
                // the spacing is 62, giving centers 56, 118, 180, 242 and 304.
                float spacing = (contentWidthPoints - 56f - 56f) / (buttonCount - 1);
                centers = new float[buttonCount];
                for (int index = 0; index < buttonCount; index++) {
                    centers[index] = index * spacing + 56f;
                }
            }
            flashRect.set(squareAround(centers[0] * scale + leftInset, controlRowY, buttonSizePixels));
            // When the second mode button takes center 1, every later button moves one center to
            // the right. centers[offset + 4] is therefore always the last center.
            int offset = hasSecondModeButton ? 1 : 0;
            if (offset != 0) {
                blurBounds.set(squareAround(centers[1] * scale + leftInset, controlRowY, buttonSizePixels));
            }
            audioBounds.set(squareAround(centers[offset + 1] * scale + leftInset, controlRowY, buttonSizePixels));
            apertureRect.set(squareAround(centers[offset + 2] * scale + leftInset, controlRowY, buttonSizePixels));
            formatRect.set(squareAround(centers[offset + 3] * scale + leftInset, controlRowY, buttonSizePixels));
            secondaryButtonCount = 4;
            bottomBounds2.set(squareAround(centers[offset + 4] * scale + leftInset, controlRowY, buttonSizePixels));
        }

        float shutterBarCenterY = panel.shutterBarHeight / 2f + panel.shutterBarTop;
        if (!Float.isFinite(shutterBarCenterY)) {
            throw new IllegalArgumentException("centerYPixels must be finite");
        }
        float shutterRowY = shutterBarCenterY - 20f;
        // The AE lock button is an 82-point square centered in the available width on the shutter
        // row.
        aeLockRect.set(squareAround(availableWidth(width) / 2f + leftInset, shutterRowY, scale * 82f));
        float sideButtonHeightPixels = 54f * scale;
        // The AF lock button is centered 55 points from the left inset.
        afLockRect.set(squareAround(55f * scale + leftInset, shutterRowY, sideButtonHeightPixels));
        bottomBounds.set(rectAround(LayoutMath.endOffset(contentWidthPoints, 58f, scale, leftInset), shutterRowY, 60f * scale, sideButtonHeightPixels));

        float topLeft = previewBounds.left;
        float topEdge = previewBounds.top;
        float topRight = previewBounds.right;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        // This rect sits at the preview's top-right corner. It starts 70 points in from the right
        // edge and is 56 points wide, which leaves a 14-point margin.
        float leftIconLeftPixels = topRight - 70f * scale;
        float leftIconTopPixels = scale * 18f + topEdge;
        float edgeMargin = scale * 14f;
        float captionLeftPixels = edgeMargin + topLeft;
        float captionTopPixels = 23f * scale + topEdge;
        leftIconRect.set(leftIconLeftPixels, leftIconTopPixels, leftIconLeftPixels + 56f * scale, leftIconTopPixels + 48f * scale);
        // The creator HUD rect sits 2 points left of leftIconRect, spans 44 points and shares its
        // height.
        creatorHudBounds.set(leftIconRect.left - 46f * scale, leftIconRect.top, leftIconRect.left - scale * 2f, leftIconRect.bottom);
        captionRect.set(captionLeftPixels, captionTopPixels, captionLeftPixels + 86f * scale, captionTopPixels + 38f * scale);
        // hintRect is always cleared here, so hintControl is given an empty rect.
        hintRect.setEmpty();

        float newScale;
        if (hasVisiblePanelItems()) {
            newScale = 1f;
        } else {
            float previewWidthPoints = previewBounds.width() / scale;
            if (!Float.isFinite(previewWidthPoints) || previewWidthPoints <= 0f) {
                throw new IllegalArgumentException("previewWidthPoints must be finite and positive");
            }
            float preferredWidth;
            if (showFocusButton) {
                preferredWidth = 240f;
            } else {
                preferredWidth = 196f;
                // When the focus button is hidden, the count restarts from 3 instead of the 4 set
                // by either button branch above.
                secondaryButtonCount = 3;
            }
            if (hasThirdControl) {
                preferredWidth += 44f;
                secondaryButtonCount++;
            }
            if (accessoryVisible) {
                preferredWidth += 42f;
                secondaryButtonCount++;
            }
            // Without panel items, the bottom controls shrink to fit the preview width, less 14
            // points on each side. Each button adds a 7-point gap. The result is clamped to
            // between 0.82 and 1. Example with the focus button only: 4 × 7 + 240 = 268, so a
            // 250-point preview gives 222 / 268 ≈ 0.83, and a 200-point preview clamps to 0.82.
            newScale = Math.max(0.82f, Math.min(1f, Math.max(1f, previewWidthPoints - 28f) / (secondaryButtonCount * 7f + preferredWidth)));
        }
        controlScale = newScale;

        float firstLeftEdge = previewBounds.left;
        float firstBottomEdge = previewBounds.bottom;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (!Float.isFinite(newScale) || newScale <= 0f) {
            throw new IllegalArgumentException("controlScale must be finite and positive");
        }
        float firstSizePoints = newScale * 44f;
        float firstLeft = edgeMargin + firstLeftEdge;
        float firstTop = firstBottomEdge - (firstSizePoints + 14f) * scale;
        float firstSize = firstSizePoints * scale;
        // This square sits 14 points in from the preview's bottom-left corner, and its size scales
        // with controlScale.
        accessoryBounds2.set(firstLeft, firstTop, firstLeft + firstSize, firstSize + firstTop);
        ensureMinimumSide(bottomFourthRect, accessoryBounds2, buttonSizePixels);

        float secondLeftEdge = previewBounds.left;
        float secondBottomEdge = previewBounds.bottom;
        boolean focusShown = showFocusButton;
        float currentScale = controlScale;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (!Float.isFinite(currentScale) || currentScale <= 0f) {
            throw new IllegalArgumentException("controlScale must be finite and positive");
        }
        float secondSizePoints = currentScale * 44f;
        float secondLeft = edgeMargin + secondLeftEdge;
        // Only when the focus button is shown is the second square shifted right by
        // LayoutMath.scaledAdd, using 51 points times controlScale.
        if (focusShown) {
            secondLeft = LayoutMath.scaledAdd(currentScale, 51f, scale, secondLeft);
        }
        float secondTop = secondBottomEdge - (secondSizePoints + 14f) * scale;
        float secondSize = secondSizePoints * scale;
        bottomCenterRect.set(secondLeft, secondTop, secondLeft + secondSize, secondTop + secondSize);
        ensureMinimumSide(bottomFifthRect, bottomCenterRect, buttonSizePixels);

        // In the fixed row, the row center is half a 42-point button plus 14 points above the
        // preview bottom. This puts the row's bottom edge exactly 14 × scale above the preview.
        float rowCenterY = previewBounds.bottom - (controlScale * 21f + 14f) * scale;
        if (hasVisiblePanelItems()) {
            accessoryBounds.setEmpty();
            // Panel mode uses three equal columns, each at most 94 points and together no wider
            // than the preview minus 36 points. The outer columns sit 12 points in from the
            // preview edges, and the middle one is centered.
            float columnWidth = Math.min(scale * 94f, (previewBounds.width() - 36f * scale) / 3f);
            float leftEdge = previewBounds.left;
            float columnGap = scale * 12f;
            float halfColumn = columnWidth / 2f;
            float rowHeight = scale * 42f;
            centerControlRect.set(rectAround(leftEdge + columnGap + halfColumn, rowCenterY, columnWidth, rowHeight));
            centerLeftRect.set(rectAround(previewBounds.centerX(), rowCenterY, columnWidth, rowHeight));
            exposureBounds.set(rectAround(previewBounds.right - columnGap - halfColumn, rowCenterY, columnWidth, rowHeight));
        } else {
            // Otherwise the row packs from right to left. It places the accessory button if
            // visible, then the wide exposure control at 112 points, then two 42-point squares.
            // Every width and gap scales with controlScale.
            float rowRight = previewBounds.right - edgeMargin;
            float rowScale = controlScale;
            float rowButtonWidth = rowScale * 42f * scale;
            float halfButton = rowButtonWidth / 2f;
            float rowGap = rowScale * 7f * scale;
            if (accessoryVisible) {
                accessoryBounds.set(rowRight - rowButtonWidth, rowCenterY - halfButton, rowRight, rowCenterY + halfButton);
                rowRight = accessoryBounds.left - rowGap;
            } else {
                accessoryBounds.setEmpty();
            }
            float wideLeft = rowRight - controlScale * 112f * scale;
            float rowTop = rowCenterY - halfButton;
            float rowBottom = rowCenterY + halfButton;
            exposureBounds.set(wideLeft, rowTop, rowRight, rowBottom);
            float middleRight = exposureBounds.left - rowGap;
            centerLeftRect.set(middleRight - rowButtonWidth, rowTop, middleRight, rowBottom);
            float firstRight = centerLeftRect.left - rowGap;
            centerControlRect.set(firstRight - rowButtonWidth, rowTop, firstRight, rowBottom);
        }
        ensureMinimumSide(bottomExtraRect, centerControlRect, buttonSizePixels);
        ensureMinimumSide(bottomSecondRect, centerLeftRect, buttonSizePixels);
        ensureMinimumSide(badgeBounds, exposureBounds, buttonSizePixels);
        // contextBounds stays empty whenever accessoryBounds is empty, which is always the case in
        // panel mode.
        if (accessoryBounds.isEmpty()) {
            contextBounds.setEmpty();
        } else {
            ensureMinimumSide(contextBounds, accessoryBounds, buttonSizePixels);
        }

        layoutInRect(aeLockButton, aeLockRect);
        layoutInRect(afLockButton, afLockRect);
        layoutInRect(cameraPickerButton, bottomBounds);
        layoutInRect(flashButton, flashRect);
        layoutInRect(doubleExposureButton, blurBounds);
        layoutInRect(audioButton2, audioBounds);
        layoutInRect(apertureButton, apertureRect);
        layoutInRect(colorButton, colorRect);
        layoutInRect(antishakeButton, antishakeRect);
        layoutInRect(driveModeButton, driveModeRect);
        for (int buttonRectIndex = 0; buttonRectIndex < extraButtons.length; buttonRectIndex++) {
            layoutInRect(extraButtons[buttonRectIndex], buttonRects[buttonRectIndex]);
        }
        layoutInRect(formatButton, formatRect);
        layoutInRect(flipButton, bottomBounds2);
        layoutInRect(leftIconControl, leftIconRect);
        layoutInRect(creatorHUDButton, creatorHudBounds);
        ControlLayouts.CameraControlLayout layout = callback;
        // With no computed layout, the control views, the creator controls button and the bottom
        // row buttons are not laid out in this pass.
        if (layout != null) {
            // primaryRects must hold at least controlViews.length + 1 entries, because the extra
            // slot is read below. A shorter array throws ArrayIndexOutOfBoundsException.
            // secondaryRects may be shorter than bottomRowButtons.
            RectSpec[] primaryRects = (RectSpec[]) layout.primaryRects;
            for (int i = 0; i < controlViews.length; i++) {
                layoutInRect(controlViews[i], toRectF(primaryRects[i]));
            }
            // The slot after the control views belongs to the creator controls button.
            layoutInRect(creatorControlsButton, toRectF(primaryRects[controlViews.length]));
            for (int j = 0; j < bottomRowButtons.length; j++) {
                RectSpec[] secondaryRects = (RectSpec[]) layout.secondaryRects;
                if (j < secondaryRects.length) {
                    layoutInRect(bottomRowButtons[j], toRectF(secondaryRects[j]));
                } else {
                    // Bottom row buttons with no matching rect are collapsed to zero size.
                    bottomRowButtons[j].layout(0, 0, 0, 0);
                }
            }
        }
        layoutInRect(audioButton, captionRect);
        layoutInRect(hintControl, hintRect);
        layoutInRect(temperatureButton, bottomExtraRect);
        layoutInRect(bottomSecondControl, bottomSecondRect);
        layoutInRect(exposureButton, badgeBounds);
        layoutInRect(accessoryButton, contextBounds);
        layoutInRect(flipButton2, bottomFourthRect);
        layoutInRect(bottomFifthControl, bottomFifthRect);

        int countLeft = Math.round(sideMargin) + previewLeft;
        float labelGap = unit * 8f;
        // The count label sits 8 units above centerControlRect. It must therefore be laid out
        // after the bottom row rects are computed.
        int countBottom = Math.round(centerControlRect.top - labelGap);
        countLabel.layout(
                countLeft,
                countBottom - countLabel.getMeasuredHeight(),
                previewRight - Math.round(sideMargin),
                countBottom
        );

        int bottomRowLeft = leftInset + (availableWidth(width) - bottomRow.getMeasuredWidth()) / 2;
        // The bottom row's vertical position comes from blurBounds.top, so it depends on the
        // control row computed above.
        int bottomRowBottom = Math.round(blurBounds.top - labelGap);
        bottomRow.layout(
                bottomRowLeft,
                bottomRowBottom - bottomRow.getMeasuredHeight(),
                bottomRowLeft + bottomRow.getMeasuredWidth(),
                bottomRowBottom
        );

        if (dividerView.getVisibility() == View.VISIBLE) {
            int dividerLeft = Math.round(previewBounds.left + sideMargin);
            int dividerBottom = Math.round(previewBounds.bottom - unit * 72f);
            dividerView.layout(
                    dividerLeft,
                    dividerBottom - dividerView.getMeasuredHeight(),
                    dividerLeft + dividerView.getMeasuredWidth(),
                    dividerBottom
            );
            // This rect is read back from the divider's laid-out frame, so it matches the rounded
            // pixel positions.
            bottomRightRect.set(
                    (float) dividerView.getLeft(),
                    (float) dividerView.getTop(),
                    (float) dividerView.getRight(),
                    (float) dividerView.getBottom()
            );
        } else {
            dividerView.layout(0, 0, 0, 0);
            bottomRightRect.setEmpty();
        }

        backgroundView.layout(0, 0, width, height);

        int menuWidth = contextMenuView.getMeasuredWidth();
        int menuHeight = contextMenuView.getMeasuredHeight();
        // The menu's horizontal position depends on the mode. QUICK centers it in the available
        // width, readout modes place it flush with the left inset, and all other modes center it
        // over the preview.
        boolean quickMode = mode == ChannelMode.QUICK;
        boolean sideSheetMode = isReadoutMode(mode);
        int menuLeft;
        if (quickMode) {
            menuLeft = leftInset + (availableWidth(width) - menuWidth) / 2;
        } else if (sideSheetMode) {
            menuLeft = leftInset;
        } else {
            menuLeft = previewLeft + (previewWidth - menuWidth) / 2;
        }
        int menuTop;
        if (quickMode) {
            menuTop = (previewTexture.getMeasuredHeight() - menuHeight) / 2 + previewTop;
        } else if (mode == ChannelMode.OUTPUT) {
            menuTop = previewTop + Math.round(unit * 66f);
        } else {
            int adjust = 0;
            // These three modes raise the menu by 20 raw pixels above the control bar top.
            if (mode == ChannelMode.TEMPERATURE
                    || mode == ChannelMode.FOCAL_LENGTH
                    || mode == ChannelMode.EXPOSURE) {
                adjust = 20;
            }
            menuTop = controlBarTop - adjust;
        }
        contextMenuView.layout(menuLeft, menuTop, menuLeft + menuWidth, menuTop + menuHeight);

        // The caption is never wider than 320 units, even when it measures wider.
        int captionWidth = Math.min(captionView.getMeasuredWidth(), Math.round(unit * 320f));
        int captionHeight = captionView.getMeasuredHeight();
        // The caption is centered between the top and bottom insets. The available height is held
        // at 1 or more even when the insets exceed the view.
        int availableHeight = Math.max(1, height - topInset - bottomInset);
        int captionLeft = leftInset + (availableWidth(width) - captionWidth) / 2;
        int captionTop = topInset + (availableHeight - captionHeight) / 2;
        captionView.layout(captionLeft, captionTop, captionLeft + captionWidth, captionTop + captionHeight);

        contextDismissAction.layout(0, 0, width, height);

        int settingsWidth = contextSettingsAction.getMeasuredWidth();
        int settingsHeight = contextSettingsAction.getMeasuredHeight();
        // The settings action's right edge is the smaller of 24 units in from the right inset and
        // the preview's right edge.
        int settingsRight = Math.round(Math.min(width - rightInset - unit * 24f, previewBounds.right));
        int settingsBottomLimit = Math.round(bottomBounds.top - unit * 18f);
        // The action aims to end 18 units above bottomBounds. Its top is still never placed above
        // topInset plus 12 units, so it can extend past that limit.
        int settingsTop = Math.max(Math.round(unit * 12f) + topInset, settingsBottomLimit - settingsHeight);
        contextSettingsAction.layout(settingsRight - settingsWidth, settingsTop, settingsRight, settingsHeight + settingsTop);
    }
}
