/*
 * Hosts the toolbox scene in a draggable bottom sheet over a dimming scrim. The constructor builds
 * the scrim and a rounded dark container holding the scene and a drag handle. It attaches a
 * hideable BottomSheetBehavior that skips the collapsed state and registers a SheetBinding to fade
 * the scrim and to notify the listener once the sheet is hidden. It then opens the sheet half
 * expanded. The sheet height and peek height are recomputed on every size change. dismiss hides
 * the sheet only once until showSheet runs again.
 */
package app.editor;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mm.camera.editor.ImageStudioActivity;

import app.input.ClickActionListener;

public final class ToolboxSheetView extends CoordinatorLayout {
    /**
     * The scrim is black at alpha 112 of 255; the 0.86 view alpha set in showSheet multiplies on
     * top of this.
     */
    public static final int SCRIM_COLOR = Color.argb(112, 0, 0, 0);
    public static final int SHEET_BACKGROUND = Color.rgb(14, 13, 16);
    public final BottomSheetBehavior behavior;
    public final View scrim;
    public final FrameLayout sheetContainer;
    public final CoordinatorLayout.LayoutParams sheetParams;
    public final Toolbox scene;
    public int peekHeight;
    public boolean dismissing;

    public ToolboxSheetView(ImageStudioActivity activity, Toolbox scene, ImportFinishedNotifier listener) {
        super(activity, null);

        // A null scene fails here, before any views are built.
        if (scene == null) {
            throw new NullPointerException("scene/onDismiss");
        }
        this.scene = scene;

        setTag("imageStudio.toolbox.bottomSheetHost");
        setBackgroundColor(Color.TRANSPARENT);

        scrim = new View(activity);
        scrim.setBackgroundColor(SCRIM_COLOR);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Tapping the scrim runs ClickActionListener action 22 with this view.
        scrim.setOnClickListener(new ClickActionListener(22, this));
        addView(scrim, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sheetContainer = new FrameLayout(activity);
        sheetContainer.setTag("imageStudio.toolbox.bottomSheet");
        float topCorner = dpToPx(18f);
        sheetContainer.setBackground(createRoundedBackground(SHEET_BACKGROUND, topCorner));
        // Clipping to the outline keeps the scene's content inside the container's rounded
        // corners.
        sheetContainer.setClipToOutline(true);
        sheetContainer.setElevation(dpToPx(18f));
        sheetContainer.addView(scene, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View dragHandle = new View(activity);
        dragHandle.setTag("imageStudio.toolbox.dragHandle");
        dragHandle.setBackground(createRoundedBackground(Color.argb(102, 255, 255, 255), dpToPx(3f)));
        dragHandle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(dpToPx(36f), dpToPx(5f), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        handleParams.topMargin = dpToPx(7f);
        sheetContainer.addView(dragHandle, handleParams);

        sheetParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        behavior = new BottomSheetBehavior<>();
        // With fitToContents off, the half-expanded state sits at 0.5 of the parent height. The
        // peek height starts at 0 and is set from peekHeight once the view has a size.
        behavior.setFitToContents(false);
        behavior.setHalfExpandedRatio(0.5f);
        behavior.setPeekHeight(0);
        behavior.setHideable(true);
        // skipCollapsed makes a downward drag from half expanded go straight to hidden.
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(true);
        SheetBinding callback = new SheetBinding(this, scene, listener);
        behavior.addBottomSheetCallback(callback);
        // Attach the bottom sheet behavior to the sheet's layout params.
        sheetParams.setBehavior(behavior);
        addView(sheetContainer, sheetParams);
        showSheet();
    }

    public static GradientDrawable createRoundedBackground(int color, float cornerRadius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(cornerRadius);
        return background;
    }

    public final void updateSheetHeight() {
        // The height is 0 before the first layout, so nothing is sized; onSizeChanged calls this
        // again once a height exists.
        if (getHeight() <= 0) {
            return;
        }
        // The sheet fills the view minus peekHeight, and is at least 1 px. For example, a height
        // of 2000 with a peekHeight of 300 gives a 1700 px sheet.
        int desiredHeight = Math.max(1, getHeight() - peekHeight);
        ViewGroup.MarginLayoutParams params = sheetParams;
        params.height = desiredHeight;
        int requestedPeek = peekHeight;
        // The peek height is capped just under half the view height. With a height of 2000 the cap
        // is 999, so a peekHeight of 300 stays 300 and 1200 becomes 999.
        int computedPeek = Math.max(0, getHeight() / 2 - 1);
        int actualPeek = Math.min(requestedPeek, computedPeek);
        behavior.setPeekHeight(actualPeek);
        sheetContainer.setLayoutParams(params);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateSheetHeight();
    }

    public final void dismiss() {
        // An active scene or a dismissal already under way makes this a no-op. State 5 is
        // STATE_HIDDEN, which reaches SheetBinding's hidden branch.
        if (!scene.active && !dismissing) {
            dismissing = true;
            behavior.setState(5);
        }
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void showSheet() {
        // Clearing dismissing lets a later dismiss run again.
        dismissing = false;
        scrim.setAlpha(0.86f);
        float topCorner = dpToPx(18f);
        GradientDrawable background = createRoundedBackground(SHEET_BACKGROUND, topCorner);
        sheetContainer.setBackground(background);
        // State 6 is STATE_HALF_EXPANDED, which uses the 0.5 ratio set in the constructor.
        behavior.setState(6);
    }
}
