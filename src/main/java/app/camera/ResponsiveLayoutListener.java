/*
 * Re-sizes a ProBenefitsDialog's sheet, panels, buttons and four pager pages whenever the observed
 * view's size changes. Width and height are cached on the dialog's scrollX and autoAdvanceDelay
 * fields so repeated callbacks with the same size do nothing. Orientation comes from comparing
 * width to height, and a height class (compact below 740 dp, short below 610 dp) picks fractions,
 * paddings and button heights. Page widths are reset, and a DelayedAction posted, only when the
 * width itself changes, tracked separately in pageWidth.
 */
package app.camera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ResponsiveLayoutListener implements View.OnLayoutChangeListener {
    public final ProBenefitsDialog owner;
    public final Activity activity;
    public final FrameLayout frame;
    public final LinearLayout leftPanel;
    public final LinearLayout rightPanel;
    public final LinearLayout controlsRow;
    public final TextView primaryButton;
    public final TextView secondaryButton;

    public ResponsiveLayoutListener(
            ProBenefitsDialog owner,
            Activity activity,
            FrameLayout frame,
            LinearLayout leftPanel,
            LinearLayout rightPanel,
            LinearLayout controlsRow,
            TextView primaryButton,
            TextView secondaryButton) {
        this.owner = owner;
        this.activity = activity;
        this.frame = frame;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.controlsRow = controlsRow;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public final void onLayoutChange(
            View ignoredView,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        ProBenefitsDialog c = owner;
        int width = right - left;
        int height = bottom - top;
        // A zero width or height is ignored and not cached, so the next nonzero layout still runs
        // the full pass.
        if (width == 0 || height == 0) {
            return;
        }
        if (width == c.scrollX && height == c.autoAdvanceDelay) {
            return;
        }
        c.scrollX = width;
        c.autoAdvanceDelay = height;
        boolean horizontal = width > height;
        // Example: 2000 px at density 2.75 is about 727 dp, which is compact but not short.
        float screenHeightDp = height / activity.getResources().getDisplayMetrics().density;
        boolean compact = screenHeightDp < 740;
        boolean short_ = screenHeightDp < 610;
        Activity a = c.activity;
        int sheetHeight;
        if (horizontal) {
            sheetHeight = Math.round(height * 0.85f);
        } else {
            // Portrait sheets take 60%, 59% or 58% of height by class, capped at 510 dp; in the
            // 727 dp example, 2000 × 0.59 = 1180 px is below the cap of about 1400 px.
            int cap = UiHelpers.dpToPx(a, 510);
            float factor = short_ ? 0.6f : (compact ? 0.59f : 0.58f);
            sheetHeight = Math.min(cap, Math.round(height * factor));
        }
        android.view.ViewGroup.LayoutParams sheetParams = c.sheet.getLayoutParams();
        // setLayoutParams requests a new layout, so it is called only when the height actually
        // differs.
        if (sheetParams.height != sheetHeight) {
            sheetParams.height = sheetHeight;
            c.sheet.setLayoutParams(sheetParams);
        }
        int artFraction = horizontal ? 12 : (compact ? 15 : 19);
        c.setGroupHeight(frame, artFraction);
        int leftFraction = horizontal ? 34 : (short_ ? 34 : (compact ? 36 : 42));
        c.setGroupHeight(leftPanel, leftFraction);
        int rightFraction = horizontal ? 25 : (compact ? 30 : 37);
        c.setGroupHeight(rightPanel, rightFraction);
        LinearLayout controls = controlsRow;
        // 0 and 1 are LinearLayout.HORIZONTAL and VERTICAL; the controls row and every page share
        // this orientation.
        int orientation = horizontal ? 0 : 1;
        controls.setOrientation(orientation);
        int horizontalPadding = UiHelpers.dpToPx(a, compact ? 22f : 24f);
        int topPadding = UiHelpers.dpToPx(a, horizontal ? 0f : (compact ? 3f : 4f));
        // Bottom padding is never less than the dialog's pageCount value.
        int bottomPadding =
                Math.max(UiHelpers.dpToPx(a, compact ? 14f : 19f), c.pageCount);
        controls.setPadding(
                horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        // Landscape puts both buttons in one row, primary stretching by weight 1 beside a fixed
        // 115 dp secondary; portrait stacks them full width (-1 is MATCH_PARENT) with heights by
        // class.
        LinearLayout.LayoutParams primaryParams =
                horizontal
                        ? new LinearLayout.LayoutParams(
                                0, UiHelpers.dpToPx(a, 40f), 1f)
                        : new LinearLayout.LayoutParams(
                                -1,
                                UiHelpers.dpToPx(a, short_ ? 43f : (compact ? 46f : 51f)));
        primaryButton.setLayoutParams(primaryParams);
        LinearLayout.LayoutParams secondaryParams =
                horizontal
                        ? new LinearLayout.LayoutParams(
                                UiHelpers.dpToPx(a, 115f), UiHelpers.dpToPx(a, 40f))
                        : new LinearLayout.LayoutParams(
                                -1,
                                UiHelpers.dpToPx(a, short_ ? 31f : (compact ? 33f : 39f)));
        secondaryButton.setLayoutParams(secondaryParams);
        android.view.ViewGroup pagerRow = c.pagerRow;
        // Re-lay out each of the four pages for the current orientation and height class.
        for (int i = 0; i < 4; i++) {
            // Each page must be a LinearLayout whose child 0 is sized as the image and child 1 is
            // a LinearLayout of heading then body; other shapes fail the casts.
            LinearLayout page = (LinearLayout) pagerRow.getChildAt(i);
            page.setOrientation(orientation);
            LinearLayout textLayout = (LinearLayout) page.getChildAt(1);
            View firstChild = page.getChildAt(0);
            // In landscape the image and text split the width equally by weight; in portrait the
            // image takes the leftover height and the text wraps (-2 is WRAP_CONTENT).
            LinearLayout.LayoutParams imageParams =
                    horizontal
                            ? new LinearLayout.LayoutParams(0, -1, 1f)
                            : new LinearLayout.LayoutParams(-1, 0, 1f);
            firstChild.setLayoutParams(imageParams);
            LinearLayout.LayoutParams textParams =
                    horizontal
                            ? new LinearLayout.LayoutParams(0, -2, 1f)
                            : new LinearLayout.LayoutParams(-1, -2);
            // 16 is Gravity.CENTER_VERTICAL; the left margin separates text from image only when
            // they sit side by side.
            textParams.gravity = 16;
            textParams.leftMargin = horizontal ? UiHelpers.dpToPx(a, 23f) : 0;
            textLayout.setLayoutParams(textParams);
            TextView heading = (TextView) textLayout.getChildAt(0);
            heading.setMinHeight(UiHelpers.dpToPx(a, compact ? 31f : 34f));
            LinearLayout.LayoutParams headingParams2 =
                    (LinearLayout.LayoutParams) heading.getLayoutParams();
            headingParams2.topMargin =
                    UiHelpers.dpToPx(a, horizontal ? 0f : (compact ? 6f : 12f));
            heading.setLayoutParams(headingParams2);
            View body = textLayout.getChildAt(1);
            LinearLayout.LayoutParams bodyParams2 =
                    (LinearLayout.LayoutParams) body.getLayoutParams();
            bodyParams2.topMargin = UiHelpers.dpToPx(a, compact ? 6f : 9f);
            body.setLayoutParams(bodyParams2);
        }
        // Pages are as wide as the view; resize them and re-sync the scroll position on width change.
        if (c.pageWidth != width) {
            c.pageWidth = width;
            for (int i = 0; i < 4; i++) {
                View pageView = pagerRow.getChildAt(i);
                android.view.ViewGroup.LayoutParams pageParams = pageView.getLayoutParams();
                pageParams.width = width;
                pageView.setLayoutParams(pageParams);
            }
            // Posted to run on a later turn of the UI thread, after this callback and the layout
            // changes it requested.
            c.pagerScroll.post(new DelayedAction(c, 3));
        }
    }
}
