/*
 * Provides a draggable bottom sheet of aspect-ratio tabs above a ViewPager2 of collage template
 * pages. Its height, sheetHeight, stays between minHeight and maxHeight; setSheetHeight stores it
 * and asks the host studio to relayout. dispatchTouchEvent decides for each gesture whether a
 * vertical drag resizes the sheet, and onTouchEvent follows the finger while dragging. On release,
 * a 220 ms animator settles the sheet at the expanded or collapsed height. scrollViews is looked
 * up by the pager's current item, so a drag is not taken while an expanded page is scrolled down.
 */
package com.mm.camera.editor;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import app.camera.ClickActionListener;
import app.camera.MultiModeView;
import app.camera.TaskDispatcher;

import app.editor.CollageCategoryPagerAdapter;
import app.editor.TemplateRegistry;

import ui.overlay.IconView;

import androidx.viewpager2.widget.ViewPager2;

public final class FilterSheetLayout extends LinearLayout {

    public final HorizontalScrollView tabScroll;
    public final LinearLayout tabRow;
    public final ViewPager2 pager;
    /**
     * The ratio whose tab rebuildTabs highlights; it must equal one of
     * TemplateRegistry.ASPECT_RATIOS to match a tab.
     */
    public String aspectRatio = "3:4";
    public String selectedFilter = "";
    public String pendingFilter = "";
    public int selectedIndex = -1;
    /**
     * Template kind whose template count sets maxHeight.
     */
    public int selectedTemplateIndex;
    /**
     * Raw screen coordinates of the gesture's down event, plus the clamped height at that moment;
     * a drag resizes relative to these.
     */
    public float downX;
    public float downY;
    public float dragStartHeight;
    public int sheetHeight;
    public boolean dragging;
    /**
     * Whether the sheet settles at maxHeight rather than minHeight; it changes only when a drag
     * ends.
     */
    public boolean expanded;
    public boolean touchOnHeader;
    /**
     * Decided at each down event; while false, move events never start a drag.
     */
    public boolean intercepting;
    public ValueAnimator settleAnimator;
    /**
     * External cap on both heights; unlimited by default.
     */
    public int maxHeightPx = Integer.MAX_VALUE;
    public StudioHandle sheetHost;
    /**
     * Keyed by pager position; its values are cast to ScrollView.
     */
    public final HashMap scrollViews = new HashMap();

    public FilterSheetLayout(ImageStudioActivity context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0C0B0F);
        // Starts collapsed at 204 dp, which equals minHeight when no cap applies.
        sheetHeight = dpToPx(204);
        GradientDrawable background = Messages.ShapeFactory.filled(0xFF0C0B0F);
        // The radii list four top values, then four zeros, so the top corners are rounded by 24 dp
        // and the bottom corners stay square.
        background.setCornerRadii(new float[]{dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24), 0, 0, 0, 0});
        setBackground(background);

        MultiModeView grabber = new MultiModeView(this, context, 2);
        addView(grabber, new LinearLayout.LayoutParams(-1, dpToPx(24)));

        tabScroll = new HorizontalScrollView(context);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        // The row is 352 dp wide, room for eight 44 dp tabs, so it scrolls horizontally on
        // narrower screens.
        tabScroll.addView(tabRow, new FrameLayout.LayoutParams(dpToPx(352), dpToPx(44)));
        addView(tabScroll, new LinearLayout.LayoutParams(-1, dpToPx(44)));
        rebuildTabs();

        pager = new ViewPager2(context);
        // Zero height with weight 1 gives the pager whatever sheet height is left after the
        // grabber and the tabs.
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        pagerParams.bottomMargin = dpToPx(8);
        addView(pager, pagerParams);
        pager.setAdapter(new CollageCategoryPagerAdapter(this, context));
        i0.PageChangeCallback pageChangeListener = new i0.PageChangeCallback(this, 1);
        pager.registerOnPageChangeCallback(pageChangeListener);
    }

    public final int minHeight() {
        return Math.min(dpToPx(204), maxHeightPx);
    }

    /**
     * Rows are count/5 rounded up, with at least two, plus 76 dp for the header. For example, 12
     * templates give (12+4)/5 = 3 rows, 76+192 = 268 dp; up to 10 templates give 2 rows, 204 dp,
     * which equals minHeight.
     */
    public final int maxHeight() {
        int rows = Math.max(2, (TemplateRegistry.templatesOfKind(selectedTemplateIndex).size() + 4) / 5);
        return Math.min(maxHeightPx, dpToPx(76 + rows * 64));
    }

    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * maxHeight is never below minHeight, because two rows already give 204 dp, so this clamp
     * always has a valid range.
     */
    public final void setSheetHeight(float requestedHeight) {
        sheetHeight = Math.round(Math.max(minHeight(), Math.min(maxHeight(), requestedHeight)));
        if (sheetHost != null) {
            sheetHost.studio.requestLayout();
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (settleAnimator != null) {
                settleAnimator.cancel();
                settleAnimator = null;
            }
            downX = event.getRawX();
            downY = event.getRawY();
            dragStartHeight = Math.max(minHeight(), Math.min(maxHeight(), sheetHeight));
            dragging = false;
            View current = (ScrollView) scrollViews.get(pager.getCurrentItem());
            touchOnHeader = event.getY() < dpToPx(68);
            // A drag may be taken when the touch starts in the top 68 dp, when the sheet is
            // collapsed, when no scroll view is known for the page, or when the page is scrolled
            // to the top; otherwise the page keeps the gesture.
            intercepting = touchOnHeader || !expanded || current == null || current.getScrollY() == 0;
        }

        if (action == MotionEvent.ACTION_MOVE && intercepting) {
            float deltaY = event.getRawY() - downY;
            float deltaX = event.getRawX() - downX;
            // A drag needs at least 8 dp of vertical travel that also exceeds 1.2 times the
            // horizontal travel; 30 px down with 20 px sideways qualifies, but 30 with 26 does
            // not, since 26 × 1.2 = 31.2. Outside the header, only upward movement on a collapsed
            // sheet or downward movement on an expanded one counts.
            if (!dragging && Math.abs(deltaY) >= dpToPx(8) && Math.abs(deltaY) > Math.abs(deltaX) * 1.2f) {
                if (touchOnHeader || (!expanded && deltaY < 0f) || (expanded && deltaY > 0f)) {
                    dragging = true;
                    requestDisallowInterceptTouchEvent(false);
                    // The parent is told not to intercept, so it cannot steal the drag, and from
                    // then on onInterceptTouchEvent takes the gesture from the children.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }

        // Children still receive the event first; once dragging is set, onInterceptTouchEvent
        // diverts the rest of the gesture to onTouchEvent.
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                float deltaY = event.getRawY() - downY;
                // Release expands the sheet if the finger ended more than 8 dp above the start,
                // keeps the previous state if it moved 8 dp or less, and otherwise collapses it;
                // cancel keeps the previous state.
                expanded = action == MotionEvent.ACTION_CANCEL ? expanded
                        : deltaY < -dpToPx(8) || (Math.abs(deltaY) <= dpToPx(8) && expanded);
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                }
                final int target = expanded ? maxHeight() : minHeight();
                settleAnimator = ValueAnimator.ofFloat(sheetHeight, target);
                settleAnimator.setDuration(220);
                settleAnimator.addUpdateListener(new app.input.AnimatorUpdateDispatcher(10, this));
                settleAnimator.addListener(new app.input.AnimatorListenerDispatcher(10, this));
                settleAnimator.start();
            }
            dragging = false;
            // Releases the parent's intercept lock at the end of every gesture, whether or not a
            // drag happened.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning true while intercepting keeps the rest of the gesture coming to this view even
        // if no child handled it.
        return handled || intercepting;
    }

    /**
     * When all eight tabs exist, the tabs are only redrawn, and a task is posted for the one
     * matching aspectRatio; otherwise all eight are rebuilt from ASPECT_RATIOS, which must hold at
     * least eight entries.
     */
    public final void rebuildTabs() {
        if (tabRow.getChildCount() == 8) {
            for (int index = 0; index < tabRow.getChildCount(); index++) {
                View child = tabRow.getChildAt(index);
                child.invalidate();
                if (TemplateRegistry.ASPECT_RATIOS[index].equals(aspectRatio)) {
                    child.post(new TaskDispatcher(21, this, child));
                }
            }
            return;
        }

        tabRow.removeAllViews();
        for (int index = 0; index < 8; index++) {
            final String ratio = TemplateRegistry.ASPECT_RATIOS[index];
            IconView tab = new IconView(this, getContext(), ratio, 2);
            tab.setContentDescription(ratio);
            tab.setOnClickListener(new ClickActionListener(18, this, ratio));
            tabRow.addView(tab, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
            if (ratio.equals(aspectRatio)) {
                tab.post(new TaskDispatcher(22, this, tab));
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moving up lowers rawY, so the height grows; starting at 600 px, a finger 100 px
            // higher requests 700 px before clamping.
            setSheetHeight(dragStartHeight - (event.getRawY() - downY));
        }
        // Always consumes the event, so a gesture that falls through to the sheet stays with it.
        return true;
    }
}
