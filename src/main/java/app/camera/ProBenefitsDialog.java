/*
 * Builds a full-screen bottom sheet that pages through four benefit cards in a horizontal
 * scroller, with page indicators, previous and next buttons, a buy button and a keep-free button.
 * Every page change ends in selectPage. It resizes the indicators, activates only the current card
 * and reschedules auto-advance for 5.5 s later, unless the dialog is paused, the user has
 * navigated, animations are off or it was dismissed. The dialog's own fields hold this state, and
 * the listeners and DelayedAction objects built with this dialog share it. dismiss tears down the
 * pending callbacks, animators and card assets exactly once.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.Animations.OptionTouchListener;
import app.camera.Animations.WindowOps;
import app.compat.ui.ApiHelper;
import app.strings.StringResources;
import com.mm.camera.R;

import java.util.ArrayList;

public final class ProBenefitsDialog extends Dialog {
    /**
     * This throttle is static and shared by every instance; onStart writes to it while holding its
     * lock.
     */
    public static final PromptThrottle store = new PromptThrottle();
    public final Activity activity;
    public final FrameLayout root;
    public final LinearLayout sheet;
    public final GuardedScrollView pagerScroll;
    public final LinearLayout pagerRow;
    public final ArrayList<OnboardingView> pageCards = new ArrayList<>();
    public final ArrayList<View> pageIndicators = new ArrayList<>();
    /**
     * Each task is a single instance, so removeCallbacks can cancel whatever copy of it is
     * pending.
     */
    public final DelayedAction autoAdvanceTask = new DelayedAction(this, 4);
    public final DelayedAction scrollSettleTask = new DelayedAction(this, 6);
    public final DelayedAction scrollIdleTask = new DelayedAction(this, 0);
    public int currentPage;
    /** The window's bottom inset, as the edge-to-edge listener (CallbackDispatcher 20) last applied it. */
    public int bottomInset;
    /**
     * Scroll targets are pageWidth times the page index, so while this is 0, goToPage scrolls to 0
     * for every page but still selects the page.
     */
    public int pageWidth;
    public boolean paused;
    public boolean userInteracted;
    public int autoAdvanceDelay;
    public int pageCount;
    public int scrollX;
    /**
     * Set per instance, so if onStart runs again the show time is not recorded a second time.
     */
    public boolean shownThisSession;
    /**
     * Guards dismiss against running twice and stops scheduleAutoAdvance from posting after
     * teardown.
     */
    public boolean dismissed;

    public ProBenefitsDialog(Activity activity, ActionTask3 buy) {
        super(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        this.activity = activity;
        // Back presses and touches outside do not cancel the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        root = new FrameLayout(activity);
        root.setBackgroundColor(0x77000000);
        root.setOnClickListener(new EditorClickListener());

        sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(0xff1b1b1b);
        float r = UiHelpers.dpToPx(activity, 27);
        // GradientDrawable takes the radii as x,y pairs for the top-left, top-right, bottom-right
        // and bottom-left corners, so only the top two corners are rounded.
        sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(sheetBg);
        sheet.setOnClickListener(new EditorClickListener());
        sheet.setTag("proBenefits.sheet");
        root.addView(sheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        FrameLayout handleWrap = new FrameLayout(activity);
        View handle = new View(activity);
        handle.setBackground(UiHelpers.createRoundedBackground(activity, 0xff626262, 4, 0));
        handleWrap.addView(handle, new FrameLayout.LayoutParams(UiHelpers.dpToPx(activity, 33), UiHelpers.dpToPx(activity, 4), Gravity.CENTER));
        sheet.addView(handleWrap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(activity, 19)));

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(UiHelpers.dpToPx(activity, 24), 0, UiHelpers.dpToPx(activity, 16), 0);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        logo.setBackground(UiHelpers.createRoundedBackground(activity, 0xff000000, 7, 0));
        logo.setClipToOutline(true);
        topRow.addView(logo, new LinearLayout.LayoutParams(UiHelpers.dpToPx(activity, 25), UiHelpers.dpToPx(activity, 25)));
        TextView wordmark = UiHelpers.createTextView(activity, "MM ", 17, 0xffffffff, true);
        SpannableString mark = new SpannableString("MM Pro");
        // Indices 3 to 6 color the last three characters of the six-character label. This spanned
        // text replaces the text passed to createTextView.
        mark.setSpan(new ForegroundColorSpan(UiHelpers.accentColor), 3, 6, 0);
        wordmark.setText(mark);
        wordmark.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Zero width with weight 1 lets the wordmark fill the spare width, which pushes the close
        // button to the end of the row.
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        markParams.leftMargin = UiHelpers.dpToPx(activity, 9);
        topRow.addView(wordmark, markParams);
        ToolIconView close = new ToolIconView(this, activity, 0);
        close.setFocusable(true);
        close.setOnClickListener(new ClickAction(new DelayedAction(this, 5), 4));
        // The close button's description reuses the keep-free label, and its click runs the same
        // DelayedAction kind 5 as the keep-free button.
        close.setContentDescription(localize("onboarding.free"));
        close.setTag("proBenefits.close");
        topRow.addView(close, new LinearLayout.LayoutParams(UiHelpers.dpToPx(activity, 44), LinearLayout.LayoutParams.MATCH_PARENT));
        sheet.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(activity, 42)));

        pagerScroll = new GuardedScrollView(this, activity, 0);
        pagerScroll.setHorizontalScrollBarEnabled(false);
        pagerScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pagerScroll.setFillViewport(true);
        // The scroller is forced left-to-right so that offset pageWidth × index always lands on
        // page index. Each page sets the configured direction back on itself.
        pagerScroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        pagerRow = new LinearLayout(activity);
        pagerRow.setOrientation(LinearLayout.HORIZONTAL);
        pagerScroll.addView(pagerRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 makes the pager take the height left over by the fixed-height
        // rows.
        sheet.addView(pagerScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Four pages: the clamp to 3 in goToPage and selectPage and the indicator loop all rely on
        // this count.
        for (int i = 0; i < 4; i++) {
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(UiHelpers.dpToPx(this.activity, 24), UiHelpers.dpToPx(this.activity, 7), UiHelpers.dpToPx(this.activity, 24), 0);
            page.setLayoutDirection(activity.getResources().getConfiguration().getLayoutDirection());
            OnboardingView onboardingView = new OnboardingView(activity, i, new DelayedAction(this, 1));
            pageCards.add(onboardingView);
            page.addView(onboardingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout copy = new LinearLayout(activity);
            copy.setOrientation(LinearLayout.VERTICAL);
            page.addView(copy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView title = UiHelpers.createTextView(activity, localize("pro.benefits." + i + ".title"), 24, 0xffffffff, true);
            if (i == 0) {
                SpannableString attributed = new SpannableString(title.getText());
                String[] lenses = {"50+", "100+"};
                for (int l = 0; l < 2; l++) {
                    // Only the first occurrence of each marker is colored, and a marker that is
                    // not found (indexOf returns -1) is skipped. Flag 33 is
                    // SPAN_EXCLUSIVE_EXCLUSIVE.
                    int at = attributed.toString().indexOf(lenses[l]);
                    if (at >= 0) {
                        attributed.setSpan(new ForegroundColorSpan(UiHelpers.accentColor), at, at + lenses[l].length(), 33);
                    }
                }
                title.setText(attributed);
            }
            title.setIncludeFontPadding(false);
            title.setMaxLines(2);
            title.setMinHeight(UiHelpers.dpToPx(this.activity, 34));
            ApiHelper.applyAutoSizeLarge(title);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = UiHelpers.dpToPx(this.activity, 12);
            copy.addView(title, titleParams);
            TextView body = UiHelpers.createTextView(activity, localize("pro.benefits." + i + ".description"), 12, 0xffb6b6b6, false);
            body.setIncludeFontPadding(false);
            body.setMaxLines(2);
            ApiHelper.applyAutoSizeSmall(body);
            // The description has a fixed height of 23 dp and auto-sizes to fit inside it.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(this.activity, 23));
            textParams.topMargin = UiHelpers.dpToPx(this.activity, 9);
            copy.addView(body, textParams);
            // Each page starts 1 px wide, while goToPage assumes every page is pageWidth wide.
            pagerRow.addView(page, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        pagerScroll.setOnTouchListener(new OptionTouchListener(7, this));
        pagerScroll.setOnScrollChangeListener(new ScrollChangeHandler(1, this));

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        controls.addView(createNavButton(true), new LinearLayout.LayoutParams(UiHelpers.dpToPx(this.activity, 36), UiHelpers.dpToPx(this.activity, 37)));
        for (int i = 0; i < 4; i++) {
            FrameLayout indicator = new FrameLayout(activity);
            indicator.setContentDescription(localize("pro.benefits." + i + ".title"));
            indicator.setFocusable(true);
            indicator.setTag("proBenefits.page." + i);
            View capsule = new View(activity);
            pageIndicators.add(capsule);
            // These starting widths match what selectPage sets for page 0: 21 dp for the active
            // capsule and 5 dp for the rest.
            indicator.addView(capsule, new FrameLayout.LayoutParams(UiHelpers.dpToPx(this.activity, i == 0 ? 21 : 5), UiHelpers.dpToPx(this.activity, 5), Gravity.CENTER));
            indicator.setOnClickListener(new ClickAction2(this, i, 1));
            controls.addView(indicator, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this.activity, 29), UiHelpers.dpToPx(this.activity, 37)));
        }
        controls.addView(createNavButton(false), new LinearLayout.LayoutParams(UiHelpers.dpToPx(this.activity, 36), UiHelpers.dpToPx(this.activity, 37)));
        sheet.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(this.activity, 37)));

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(UiHelpers.dpToPx(this.activity, 24), UiHelpers.dpToPx(this.activity, 4), UiHelpers.dpToPx(this.activity, 24), UiHelpers.dpToPx(this.activity, 19));
        TextView buyButton = UiHelpers.createButton(activity, localize("pro.continue").concat("   →"), new ActionRunnable(20, this, buy));
        buyButton.setTextColor(0xff000000);
        buyButton.setTextSize(15);
        buyButton.setBackground(UiHelpers.createRoundedBackground(activity, 0xffffffff, 30, 0));
        buyButton.setTag("proBenefits.unlock");
        bottom.addView(buyButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(this.activity, 51)));
        // Kind 5 is the same action the close button wraps.
        TextView keepFree = UiHelpers.createButton(activity, localize("onboarding.free"), new DelayedAction(this, 5));
        keepFree.setTextSize(12);
        keepFree.setTypeface(Typeface.DEFAULT);
        keepFree.setTextColor(0xffb4b4b4);
        keepFree.setTag("proBenefits.free");
        // Clearing the minimum height lets the 39 dp row height decide the button's size.
        keepFree.setMinHeight(0);
        bottom.addView(keepFree, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelpers.dpToPx(this.activity, 39)));
        sheet.addView(bottom);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // The window is transparent and undimmed because the root view paints its own
            // translucent scrim.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            CameraPhotoUtils.applyImmersiveWindow(window, false);
        }
        root.addOnLayoutChangeListener(new ResponsiveLayoutListener(this, activity, handleWrap, topRow, controls, bottom, buyButton, keepFree));
    }

    public final ToolIconView createNavButton(boolean previous) {
        // Variant 1 is the previous arrow and 2 is the next arrow; the close button uses 0.
        ToolIconView button = new ToolIconView(this, activity, previous ? 1 : 2);
        button.setFocusable(true);
        button.setOnClickListener(new ClickAction(new DeferredAction(this, previous, 1), 4));
        button.setContentDescription(localize(previous ? "pro.benefits.previous" : "pro.benefits.next"));
        return button;
    }

    public final void cancelAutoAdvance() {
        // Nothing in this class clears userInteracted, so after any manual navigation,
        // auto-advance stays off for this instance.
        userInteracted = true;
        root.removeCallbacks(autoAdvanceTask);
    }

    public final void scheduleAutoAdvance() {
        // Removing the task first keeps at most one auto-advance pending.
        root.removeCallbacks(autoAdvanceTask);
        if (!paused && !userInteracted && !UiHelpers.areAnimationsDisabled(activity) && !dismissed) {
            root.postDelayed(autoAdvanceTask, 5500L);
        }
    }

    public final void goToPage(int index, boolean manual) {
        if (manual) {
            cancelAutoAdvance();
        }
        // The index is clamped, so -1 becomes 0 and 4 becomes 3. Pressing next on the last page
        // scrolls back to that same page.
        int bounded = Math.max(0, Math.min(3, index));
        // With animations disabled, the pager jumps straight to the page instead of
        // smooth-scrolling.
        if (UiHelpers.areAnimationsDisabled(activity)) {
            pagerScroll.scrollTo(pageWidth * bounded, 0);
        } else {
            pagerScroll.smoothScrollTo(pageWidth * bounded, 0);
        }
        selectPage(bounded);
    }

    @Override
    public final void dismiss() {
        if (dismissed) return;
        // The flag is set first, so any scheduleAutoAdvance call made during teardown does not
        // repost.
        dismissed = true;
        root.removeCallbacks(autoAdvanceTask);
        pagerScroll.removeCallbacks(scrollSettleTask);
        pagerScroll.removeCallbacks(scrollIdleTask);
        sheet.animate().cancel();
        for (int i = 0, n = pageCards.size(); i < n; i++) {
            OnboardingView card = pageCards.get(i);
            // Each card is marked detached, its animator is cancelled and its asset source is
            // released before the window goes away.
            card.detached = true;
            ValueAnimator animator = card.animator;
            if (animator != null) {
                animator.cancel();
            }
            card.assetSource.release();
        }
        super.dismiss();
    }

    public final void setGroupHeight(ViewGroup group, int height) {
        ViewGroup.LayoutParams params = group.getLayoutParams();
        // The height is given in dp. Layout params are only reassigned when the pixel value
        // changes, which avoids a relayout when it has not.
        if (params.height != UiHelpers.dpToPx(activity, height)) {
            params.height = UiHelpers.dpToPx(activity, height);
            group.setLayoutParams(params);
        }
    }

    public final void setPaused(boolean value) {
        paused = value;
        for (int i = 0, n = pageCards.size(); i < n; i++) {
            // While paused, no card is active; otherwise only the current card is. The reschedule
            // then cancels or restarts the timer to match.
            pageCards.get(i).setActive(!value && i == currentPage);
        }
        scheduleAutoAdvance();
    }

    public final String localize(String key) {
        // Loads UiHelpers before the lookup.
        int accent = UiHelpers.accentColor;
        return StringResources.get(activity, key);
    }

    public final void selectPage(int index) {
        // The index is clamped again, so direct calls such as an indicator tap cannot pass 0 to 3.
        currentPage = Math.max(0, Math.min(3, index));
        for (int i = 0; i < 4; i++) {
            View capsule = pageIndicators.get(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) capsule.getLayoutParams();
            params.width = UiHelpers.dpToPx(activity, i == currentPage ? 21 : 5);
            capsule.setLayoutParams(params);
            capsule.setBackground(UiHelpers.createRoundedBackground(activity, i == currentPage ? UiHelpers.accentColor : 0xff656565, 8, 0));
            pageCards.get(i).setActive(i == currentPage && !paused);
            ((View) capsule.getParent()).setSelected(i == currentPage);
        }
        scheduleAutoAdvance();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!shownThisSession) {
            shownThisSession = true;
            long now = System.currentTimeMillis();
            // The lock is the shared static throttle, so concurrent writers see a consistent
            // lastShownMillis.
            synchronized (store) {
                store.lastShownMillis = now;
            }
            // The same time is also saved to preferences; apply writes it asynchronously.
            activity.getSharedPreferences("mm-pro-benefits", 0).edit().putLong("lastShownAtMillis", now).apply();
        }
    }

    @Override
    public final void show() {
        super.show();
        // -1 is MATCH_PARENT for both width and height, so the window covers the whole screen.
        getWindow().setLayout(-1, -1);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), new app.input.CallbackDispatcher(20, this), false);
        // Posted to the root's queue, so it runs after show has returned.
        root.post(new DelayedAction(this, 2));
    }

}
