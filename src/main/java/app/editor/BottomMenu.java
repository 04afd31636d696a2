/*
 * Lays out a dark bottom bar with an optional back button on the left, a horizontally scrolling
 * toolbar of menu items in the middle, and an optional more button on the right. The mode picks
 * the bar height (48dp PRIMARY, 72dp SECONDARY) and whether the side buttons can appear, since
 * PRIMARY always hides them. Setters that change items, mode, selection or restored state only
 * record pending scroll work in flags and in pendingScrollX, and onLayout carries it out once
 * child widths are known. Every scroll goes through scrollToX, which cancels any running scroll
 * animation first. Mode, selection and scroll offset are saved and restored through
 * GradientSliderSavedState.
 */
package app.editor;

import com.mm.camera.R;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.camera.BitmapLruCache;
import app.camera.CaptureButton;
import app.camera.GuardedScrollView;
import app.input.AnimatorUpdateDispatcher;

public final class BottomMenu extends ViewGroup {
    public static final BitmapLruCache BACK_ACTION = new BitmapLruCache(4096, 3);
    public static final BitmapLruCache MORE_ACTION = new BitmapLruCache(4096, 4);
    public final CaptureButton backButton;
    public final ToolbarView toolbarView;
    public final GuardedScrollView scrollView;
    public final CaptureButton moreButton;
    /**
     * Replaced wholesale by setItems, which copies the elements it is given and never keeps the
     * caller's list.
     */
    public final ArrayList<EditorMenuItem> items = new ArrayList<>();
    public StudioActions listener;

    /**
     * Matched against EditorMenuItem.identifier; null means nothing is selected.
     */
    public String selectedIdentifier;
    public String accessibilityPrefix;
    public boolean actionsEnabled;
    public boolean backVisible;
    public String backAccessibilityTag;
    /**
     * The one running scroll animation, if any; scrollToX and onDetachedFromWindow clear the field
     * before cancelling it.
     */
    public ValueAnimator scrollAnimator;
    public ColorSlot mode;
    public boolean fixedItems;
    /**
     * Set when centering was asked for before the selected child had a width; onLayout retries it
     * and lets it take precedence over scrollToSelectedPending.
     */
    public boolean centerSelectedPending;
    public float indicatorWidthFraction;
    public String moreAccessibilityTag;
    public boolean moreVisible;
    /**
     * A value of -1 means no pending offset; applyPendingScroll consumes it and resets it to -1 so
     * it is applied once.
     */
    public int pendingScrollX;
    public boolean scrollToSelectedPending;

    public BottomMenu(Activity activity) {
        super(activity);
        this.actionsEnabled = true;
        this.backVisible = true;
        this.moreVisible = true;
        this.mode = ColorSlot.PRIMARY;
        this.indicatorWidthFraction = 1f;
        // Starts at -1 so the first layout does not force a scroll.
        this.pendingScrollX = -1;
        this.accessibilityPrefix = "mm.editor.bottomMenu";

        setWillNotDraw(true);
        setClipChildren(false);
        setSaveEnabled(true);
        setBackgroundColor(Color.rgb(0x0f, 0x0f, 0x11));

        backButton = new CaptureButton(activity, 1);
        backButton.setContentDescription(activity.getString(R.string.modern_widget_expand));
        backButton.setOnClickListener(new ClickDispatcher(this, 0));
        addView(backButton);

        toolbarView = new ToolbarView(this, activity);

        scrollView = new GuardedScrollView(this, activity, 1);
        scrollView.setFillViewport(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        // The value 2 is View.OVER_SCROLL_NEVER.
        scrollView.setOverScrollMode(2);
        // The scroll offset is saved by this view in onSaveInstanceState instead, so the inner
        // view keeps no state of its own.
        scrollView.setSaveEnabled(false);
        // The toolbar wraps its content width and matches the height, so it can be wider than the
        // viewport; the difference is the scroll range used by every clamp below.
        scrollView.addView(toolbarView, new FrameLayout.LayoutParams(-2, -1));
        addView(scrollView);

        moreButton = new CaptureButton(activity, 2);
        moreButton.setContentDescription(activity.getString(R.string.modern_widget_previous_frame));
        moreButton.setOnClickListener(new ClickDispatcher(this, 1));
        addView(moreButton);

        // Both calls touch the buttons, so they run only after all children are added.
        updateAccessibilityTags();
        updateButtons();
    }

    public void setAccessibilityPrefix(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) {
            throw new IllegalArgumentException("accessibilityPrefix must not be blank");
        }
        // One trailing dot is stripped, so "app.menu." gives default tags "app.menu.back" and
        // "app.menu.more".
        accessibilityPrefix = prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
        updateAccessibilityTags();
        toolbarView.rebuildButtons();
    }

    /**
     * Acts only on a change. Every toolbar child is cast to OptionItemView, so the toolbar must
     * hold nothing else.
     */
    public void setActionsEnabled(boolean enabled) {
        if (actionsEnabled != enabled) {
            actionsEnabled = enabled;
            backButton.setEnabled(enabled);
            moreButton.setEnabled(enabled);
            for (int i = 0; i < toolbarView.getChildCount(); i++) {
                OptionItemView optionItemView = (OptionItemView) toolbarView.getChildAt(i);
                optionItemView.setEnabled(toolbarView.owner.actionsEnabled);
                optionItemView.updateAppearance();
            }
        }
    }

    public void setBackAccessibilityTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("accessibility tag must not be blank");
        }
        backAccessibilityTag = tag;
        updateAccessibilityTags();
    }

    public void setBackVisible(boolean visible) {
        if (backVisible != visible) {
            backVisible = visible;
            // The flag is stored in any mode, but the button shows only in SECONDARY; in PRIMARY
            // it is applied later by updateButtons when the mode changes.
            backButton.setVisibility(mode == ColorSlot.SECONDARY && visible ? VISIBLE : GONE);
            requestLayout();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // May run before the child views exist.
        if (backButton == null || moreButton == null || toolbarView == null) {
            actionsEnabled = enabled;
        } else {
            setActionsEnabled(enabled);
        }
    }

    public void setFixedItems(boolean fixedItems) {
        this.fixedItems = fixedItems;
        if (fixedItems) {
            // Fixed items start at the origin, so any earlier scroll offset is dropped.
            scrollView.scrollTo(0, 0);
        }
        toolbarView.requestLayout();
        requestLayout();
    }

    public void setItems(List<EditorMenuItem> newItems) {
        // The list is cleared first, so a null element throws after the earlier elements were
        // already added; a null list leaves the menu empty.
        items.clear();
        if (newItems != null) {
            for (EditorMenuItem item : newItems) {
                if (item == null) {
                    throw new IllegalArgumentException("items must not contain null");
                }
                items.add(item);
            }
        }

        // Drop the selection when the selected item is no longer present.
        if (selectedIdentifier != null) {
            boolean selectedStillExists = false;
            for (EditorMenuItem item : items) {
                if (selectedIdentifier.equals(item.identifier)) {
                    selectedStillExists = true;
                    break;
                }
            }
            if (!selectedStillExists) {
                selectedIdentifier = null;
            }
        }

        // A scroll is queued only when a selection survived the new list.
        scrollToSelectedPending = selectedIdentifier != null;
        toolbarView.rebuildButtons();
        requestLayout();
    }

    public void setListener(StudioActions listener) {
        this.listener = listener;
    }

    public void setMode(ColorSlot mode) {
        if (mode == null) {
            throw new NullPointerException("mode");
        }
        if (this.mode != mode) {
            this.mode = mode;
            // Resetting to 0 returns the toolbar to its start on the next layout. The selection
            // scroll queued next runs after it in onLayout and moves to the selected item when one
            // exists.
            pendingScrollX = 0;
            scrollToSelectedPending = selectedIdentifier != null;
            toolbarView.rebuildButtons();
            updateButtons();
            requestLayout();
        }
    }

    public void setMoreAccessibilityTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("accessibility tag must not be blank");
        }
        moreAccessibilityTag = tag;
        updateAccessibilityTags();
    }

    public void setMoreVisible(boolean visible) {
        if (moreVisible != visible) {
            moreVisible = visible;
            moreButton.setVisibility(mode == ColorSlot.SECONDARY && visible ? VISIBLE : GONE);
            requestLayout();
        }
    }

    public void setPrimarySelectionIndicatorWidthFraction(float fraction) {
        // For example 1.5 becomes 1 and -0.2 becomes 0; the toolbar is laid out again only when
        // the clamped value differs.
        float clamped = Math.max(0f, Math.min(1f, fraction));
        if (indicatorWidthFraction != clamped) {
            indicatorWidthFraction = clamped;
            toolbarView.requestLayout();
        }
    }

    public void setSelectedIdentifier(String identifier) {
        selectedIdentifier = identifier;
        toolbarView.updateSelection();
        // The scroll is always queued first. If the view is laid out and the selected child
        // already has a width, it runs right away with animation; otherwise onLayout runs it later
        // without animation.
        scrollToSelectedPending = true;
        if (isLaidOut() && toolbarView.findSelectedChild() != null && toolbarView.findSelectedChild().getWidth() > 0) {
            scrollToSelectedPending = false;
            scrollToSelected(true);
        }
    }

    public final void applyPendingScroll() {
        // Both widths must be positive, or the offset stays pending for a later layout. Example:
        // toolbar 1000px, viewport 400px gives a maximum of 600, so a pending 800 scrolls to 600.
        if (pendingScrollX >= 0 && scrollView.getWidth() > 0 && toolbarView.getWidth() > 0) {
            int maxScroll = Math.max(0, toolbarView.getWidth() - Math.max(0, scrollView.getWidth()));
            int clamped = Math.max(0, Math.min(pendingScrollX, maxScroll));
            pendingScrollX = -1;
            scrollView.scrollTo(clamped, 0);
        }
    }

    public final void centerSelected() {
        View selected = toolbarView.findSelectedChild();
        // With no selected child or no widths yet, centering is deferred to the next onLayout.
        if (selected == null || selected.getWidth() <= 0 || scrollView.getWidth() <= 0) {
            centerSelectedPending = true;
            return;
        }
        centerSelectedPending = false;
        scrollToSelectedPending = false;
        // Example: child 500–600 has its center at 550; a 400px viewport gives 350, and with a
        // 1000px toolbar (maximum 600) the jump, without animation, is to 350.
        int desired = selected.getLeft() + (selected.getRight() - selected.getLeft()) / 2
                - Math.max(0, scrollView.getWidth()) / 2;
        int maxScroll = Math.max(0, toolbarView.getWidth() - Math.max(0, scrollView.getWidth()));
        scrollToX(Math.max(0, Math.min(desired, maxScroll)), false);
    }

    /** White with the given alpha, clamped to [0, 1]. */
    public static int whiteWithAlpha(BottomMenu menu, float alpha) {
        // An alpha of 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f), 255, 255, 255);
    }

    public static int dpToPixels(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 48dp at density 2.75 gives 132px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static int exactMeasureSpec(int size) {
        // Negative sizes become 0, so a viewport narrower than the side buttons still yields a
        // valid EXACTLY spec.
        return MeasureSpec.makeMeasureSpec(Math.max(0, size), MeasureSpec.EXACTLY);
    }

    @Override
    public final void onDetachedFromWindow() {
        if (scrollAnimator != null) {
            // Cancelling calls the animator's listeners synchronously, so the field is already
            // null when they run.
            ValueAnimator animator = scrollAnimator;
            scrollAnimator = null;
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int inset = mode == ColorSlot.SECONDARY ? dpToPx(0f) : 0;
        int scrollLeft = inset;
        if (backButton.getVisibility() != GONE) {
            backButton.layout(inset, 0, inset + backButton.getMeasuredWidth(), getHeight());
            scrollLeft = inset + backButton.getMeasuredWidth();
        } else {
            // A hidden back button gets an empty rect, and the scroll view then starts at the
            // inset.
            backButton.layout(inset, 0, inset, 0);
        }

        int rightActionWidth = moreButton.getVisibility() == GONE ? 0 : moreButton.getMeasuredWidth();
        int scrollRight = getWidth() - inset - rightActionWidth;
        // The scroll view fills the gap between the two side buttons.
        scrollView.layout(scrollLeft, 0, scrollRight, getHeight());
        if (rightActionWidth > 0) {
            moreButton.layout(getWidth() - inset - rightActionWidth, 0, getWidth() - inset, getHeight());
        } else {
            moreButton.layout(getWidth() - inset, 0, getWidth() - inset, 0);
        }

        // Widen the back button's touch area to at least 48dp.
        if (mode == ColorSlot.SECONDARY && backButton.getVisibility() == VISIBLE) {
            Rect touchArea = new Rect();
            backButton.getHitRect(touchArea);
            int minTouchWidth = dpToPx(48f);
            // The hit area grows only to the right. Example at density 2: an 88px button is short
            // of 96px, so 8px is added.
            int expansion = Math.max(0, minTouchWidth - touchArea.width());
            touchArea.right += expansion;
            setTouchDelegate(new TouchDelegate(touchArea, backButton));
        } else {
            setTouchDelegate(null);
        }

        // Restored or reset offsets go first, then selection scrolling may override them.
        // Centering wins over minimal scrolling, and scrolls started here are never animated.
        applyPendingScroll();
        if (centerSelectedPending) {
            centerSelected();
        } else if (scrollToSelectedPending) {
            scrollToSelectedPending = false;
            scrollToSelected(false);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // resolveSize lets the parent's spec cap or override the 48dp or 72dp height.
        int desiredHeight = dpToPx(mode == ColorSlot.PRIMARY ? 48f : 72f);
        int height = View.resolveSize(desiredHeight, heightSpec);
        int width = View.resolveSize(View.MeasureSpec.getSize(widthSpec), widthSpec);

        // Side buttons get fixed widths of 44dp and 48dp. Example at density 1 with both visible:
        // a 360px bar leaves 268px for scrolling.
        int leftWidth = backButton.getVisibility() == GONE ? 0 : dpToPx(44);
        int rightWidth = moreButton.getVisibility() == GONE ? 0 : dpToPx(48);
        int padding = mode == ColorSlot.SECONDARY ? dpToPx(0f) * 2 : 0;
        int scrollWidth = Math.max(0, width - padding - leftWidth - rightWidth);

        backButton.measure(exactMeasureSpec(leftWidth), exactMeasureSpec(height));
        moreButton.measure(exactMeasureSpec(rightWidth), exactMeasureSpec(height));
        scrollView.measure(exactMeasureSpec(scrollWidth), exactMeasureSpec(height));

        setMeasuredDimension(width, height);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Any other state is handed straight to the superclass.
        if (!(state instanceof GradientSliderSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        GradientSliderSavedState saved = (GradientSliderSavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // An out-of-range ordinal keeps the current mode instead of throwing.
        if (saved.offset >= 0 && saved.offset < ColorSlot.values().length) {
            mode = ColorSlot.values()[saved.offset];
        }
        selectedIdentifier = saved.tag;
        // The saved offset becomes pending and is clamped at the next layout, after the toolbar
        // has its restored width.
        pendingScrollX = saved.selection;
        toolbarView.rebuildButtons();
        updateButtons();
        requestLayout();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        GradientSliderSavedState saved = new GradientSliderSavedState(super.onSaveInstanceState());
        // The scroll offset, selection and mode ordinal are kept in the state's selection, tag and
        // offset fields.
        saved.selection = scrollView.getScrollX();
        saved.tag = selectedIdentifier;
        saved.offset = mode.ordinal();
        return saved;
    }

    /** Scrolls just enough to bring the selected item, plus a margin, into view. */
    public final void scrollToSelected(boolean animate) {
        // Example with 8px margin: scrollX 100, viewport 400, child 450–520. The left edge 442 is
        // visible, but the right edge 528 exceeds 500, so the target is 128. A child already in
        // view with its margins keeps the target at scrollX.
        View selected = toolbarView.findSelectedChild();
        if (selected == null || scrollView.getWidth() <= 0) {
            return;
        }
        int scrollX = scrollView.getScrollX();
        int childLeft = selected.getLeft();
        int childRight = selected.getRight();
        int containerWidth = toolbarView.getWidth();
        int viewportWidth = scrollView.getWidth();

        // The margin is 8dp in PRIMARY mode and 4dp in SECONDARY.
        int margin = dpToPx(mode == ColorSlot.PRIMARY ? 8f : 4f);
        int safeWidth = Math.max(0, viewportWidth);
        int safeMargin = Math.max(0, margin);
        int target = scrollX;
        int visibleLeft = childLeft - safeMargin;
        if (visibleLeft < scrollX) {
            target = visibleLeft;
        } else {
            int visibleRight = childRight + safeMargin;
            if (visibleRight > scrollX + safeWidth) {
                target = visibleRight - safeWidth;
            }
        }
        int maxScroll = Math.max(0, containerWidth - Math.max(0, viewportWidth));
        scrollToX(Math.max(0, Math.min(target, maxScroll)), animate);
    }

    public final void scrollToX(int targetX, boolean animate) {
        ValueAnimator animator = scrollAnimator;
        if (animator != null) {
            scrollAnimator = null;
            animator.cancel();
        }

        int startX = scrollView.getScrollX();
        // The scroll jumps at once when animation is off, when animators are disabled system-wide
        // (API 26+), or when there is no distance to cover.
        if (!animate || (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) || startX == targetX) {
            scrollView.scrollTo(targetX, 0);
            return;
        }

        ValueAnimator newAnimator = ValueAnimator.ofInt(startX, targetX);
        // Stored so a later scroll or a detach can cancel it.
        this.scrollAnimator = newAnimator;
        newAnimator.setDuration(200L);
        // A cubic Bézier of (0.42, 0, 0.58, 1) is the standard ease-in-out curve.
        newAnimator.setInterpolator(new PathInterpolator(0.42f, 0f, 0.58f, 1f));
        newAnimator.addUpdateListener(new AnimatorUpdateDispatcher(9, this));
        newAnimator.addListener(new imageStudioButton.AnimatorEndListener(8, this, newAnimator));
        newAnimator.start();
    }

    public final void updateAccessibilityTags() {
        // An explicit tag overrides the prefix default, e.g. "mm.editor.bottomMenu.back".
        String backTag = backAccessibilityTag == null ? accessibilityPrefix + ".back" : backAccessibilityTag;
        backButton.setTag(backTag);
        String moreTag = moreAccessibilityTag == null ? accessibilityPrefix + ".more" : moreAccessibilityTag;
        moreButton.setTag(moreTag);
    }

    public final void updateButtons() {
        // PRIMARY hides both buttons whatever backVisible and moreVisible say.
        if (mode == ColorSlot.PRIMARY) {
            backButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
            return;
        }
        backButton.setVisibility(backVisible ? VISIBLE : GONE);
        moreButton.setVisibility(moreVisible ? VISIBLE : GONE);
    }
}
