/*
 * Runs a five-step onboarding walkthrough that rebuilds its whole view tree for each step and lets
 * the user try looks, lenses and effects on a live preview card. rebuildPage lays out the page for
 * the current step and calls addTabs, which calls updatePreview to apply the chosen tab's style
 * and refresh the views that belong to that step. The step, selection and card fields are the
 * shared state between these methods, and they survive recreation only within the same process,
 * checked through SESSION_TOKEN. The last step opens ProActivity for a result, and a finished
 * result stores the completed version in preferences and closes with RESULT_OK. Lifecycle
 * callbacks pause, resume and cancel every animator the page tracks.
 */
package com.mm.camera;

import app.sheet.DispatchRunnable;

import app.input.AnimatorUpdateDispatcher;
import app.input.CallbackDispatcher;
import app.input.ClickActionListener;

import app.motion.Anchor2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import app.camera.ActionTask;
import app.camera.AnimatedPreviewView;
import app.camera.CameraMediaUtils;
import app.camera.CameraPhotoUtils;
import app.camera.LoadingDotsView;
import app.camera.LocalizedActivity;
import app.camera.OptionClickListener;
import app.camera.PreviewView;
import app.camera.ProBenefitsDialog;
import app.camera.PromptThrottle;
import app.camera.ResultCallback3;
import app.camera.UiHelpers;

import app.strings.StringResources;

import app.activation.Telemetry;

import app.compat.ui.ApiHelper;

public final class MMOnboardingActivity extends LocalizedActivity {

    /**
     * Name of the boolean extra that ProActivity's result must carry as true before
     * onActivityResult completes onboarding.
     */
    public static final String RESULT_ONBOARDING_FINISHED = "com.mm.camera.extra.ONBOARDING_FINISHED";
    /**
     * Written under KEY_VERSION in the PREFS file by finishOnboarding once the flow is completed.
     */
    public static final int VERSION = 1;
    private static final String PREFS = "mm-onboarding";
    private static final String KEY_VERSION = "completedVersion";
    private static final String KEY_STEP = "step";
    private static final String KEY_SELECTION = "selection";
    private static final String KEY_CARD = "card";
    private static final String KEY_PROCESS = "processSession";
    /**
     * Random token created once per class initialization, so once per process. A saved Bundle
     * restored after the process was killed holds a different token, and onCreate then starts
     * again from step 0 instead of restoring the old step.
     */
    public static final String SESSION_TOKEN = UUID.randomUUID().toString();

    /**
     * Indexed by step, so step must stay in 0..4. Each key builds the "onboarding.<key>.kicker",
     * ".title" and "onboarding.next.<key>" string keys in rebuildPage.
     */
    public final String[] stepKeys = {"collection", "color", "creative", "lens", "negative"};
    public FrameLayout rootFrame;
    /**
     * Every animator on the page goes through this helper, either created by it or passed to
     * track, so cancelAll, setPaused and the target scan in updatePreview reach all of them.
     */
    public Anchor2 animations;
    public LoadingDotsView backgroundView;
    public AnimatedPreviewView previewCard;
    public PreviewView overlayIcon;
    public PreviewView lookIcon;
    public TextView lookTitle;
    public TextView lookDetail;
    public TextView chipLabel;
    public LinearLayout doubleRow;
    public LinearLayout captionContainer;
    public LinearLayout swatchRow;
    public TextView cardLabel;
    public TextView titleLabel;
    public TextView hintLabel;
    /**
     * step is the page index 0..4. selection is the chosen tab within that step, reset to 0 by
     * addTabs when it is out of range. card is the chosen color-card swatch 0..4, which becomes
     * the style "card_" + card.
     */
    public int step;
    public int selection;
    public int card;
    /**
     * Sign of the 16dp start offset of each page's slide-in: +1 starts the page to the right, and
     * onBackPressed sets -1 so it starts to the left.
     */
    public int slideDirection = 1;
    /**
     * Cleared whenever the pro-screen request comes back, whatever its result code.
     */
    public boolean awaitingResult;

    /**
     * Builds full-width, wrap-height params with only a top margin, used for the vertically
     * stacked text and footer rows.
     */
    public static LinearLayout.LayoutParams createTopMarginParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = topMargin;
        return params;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without consent the activity closes before any view or helper exists. The fields stay
        // null, which is why onPause, onResume and onDestroy null-check them.
        if (!CameraMediaUtils.isConsentAccepted(this)) {
            finish();
            return;
        }
        // Restores saved state only when the Bundle carries this process's token. Otherwise it
        // starts fresh at step 0, selection 0 and card 3.
        boolean sameProcess = savedInstanceState != null && SESSION_TOKEN.equals(savedInstanceState.getString(KEY_PROCESS));
        step = sameProcess ? savedInstanceState.getInt(KEY_STEP, 0) : 0;
        selection = sameProcess ? savedInstanceState.getInt(KEY_SELECTION, 0) : 0;
        card = sameProcess ? savedInstanceState.getInt(KEY_CARD, 0) : 3;
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(-16777216);
        animations = new Anchor2(this);
        setContentView(rootFrame);
        // The insets dispatcher is passed to the edge-to-edge setup together with the window, so
        // the page draws under the system bars.
        CallbackDispatcher insets = new CallbackDispatcher(19, this);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), insets, true);
        rebuildPage();
        // The start time and this activity go into the referrer callback, which gives the callback
        // a reference point for timing the pending lookup.
        final long pendingSince = System.currentTimeMillis();
        Telemetry.getInstance(this).fetchInstallReferrer(new ResultCallback3(this, pendingSince, 1));
    }

    /**
     * Tears down and recreates the whole page for the current step. Animators are cancelled before
     * the views are removed so nothing keeps driving detached views. The three null-checked
     * references are cleared so that updatePreview and the lifecycle methods ignore views from the
     * previous step. The step-specific views must exist before addTabs runs near the end, because
     * addTabs calls updatePreview, which writes to them.
     */
    public final void rebuildPage() {
        animations.cancelAll();
        rootFrame.removeAllViews();
        rootFrame.setTag("onboarding.page." + step);
        captionContainer = null;
        backgroundView = null;
        overlayIcon = null;
        // The scroll view takes all the leftover height through weight 1, and the footer is added
        // below it later at its natural height. This keeps the button pinned to the bottom while
        // the page content scrolls.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        rootFrame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(1);
        page.setPadding(UiHelpers.dpToPx(this, 24), UiHelpers.dpToPx(this, 2), UiHelpers.dpToPx(this, 24), UiHelpers.dpToPx(this, 5));
        scroll.addView(page);
        // Slides the page 16dp along X into place over 500ms. slideDirection picks the side it
        // enters from.
        animations.animateValues(page, "translationX", 500, 0, UiHelpers.dpToPx(this, (16 * slideDirection)), 0);
        // Preview height in dp is the screen height in dp minus 375, with a floor of 245 (270 on
        // step 3). For example, 2400px at density 3 is 800dp, giving 425. A 600dp screen gives
        // 225, which is raised to 245.
        int cardHeight = Math.max(step == 3 ? 270 : 245, Math.round(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density) - 375);
        FrameLayout previewFrame = new FrameLayout(this);
        // Step 0 stacks an animated dot background, a dark veil and a large "50+" headline behind
        // the tilted film card.
        if (step == 0) {
            backgroundView = new LoadingDotsView(this, 4, 80);
            previewFrame.addView(backgroundView, new FrameLayout.LayoutParams(-1, -1));
            View veil = new View(this);
            veil.setBackgroundColor(0x75000000);
            previewFrame.addView(veil, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout catalogue = new LinearLayout(this);
            catalogue.setOrientation(1);
            catalogue.setGravity(Gravity.CENTER);
            // Uses a 50sp headline instead of 64sp when the card is shorter than 350dp.
            TextView catalogueCount = UiHelpers.createTextView(this, "50+", cardHeight < 350 ? 50 : 64, -1, true);
            catalogueCount.setIncludeFontPadding(false);
            catalogue.addView(catalogueCount);
            Anchor2 stage = animations;
            // With system animations off, the text is set once and shown as is. Otherwise a
            // one-second 0→1 animator feeds its updates to the headline and is tracked so it
            // pauses and cancels with the page.
            boolean reduced = UiHelpers.areAnimationsDisabled((Activity) stage.context);
            if (reduced) catalogueCount.setText("50+");
            else {
                ValueAnimator lift = ValueAnimator.ofFloat(0, 1);
                lift.setDuration(1000L);
                lift.addUpdateListener(new AnimatorUpdateDispatcher(5, catalogueCount));
                stage.track(lift);
            }
            catalogue.addView(UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.collection.count"), 10, -5592406, false));
            previewFrame.addView(catalogue, new FrameLayout.LayoutParams(-1, -2, 48));
        }
        AnimatedPreviewView frameView = new AnimatedPreviewView(this);
        // The preview overlay is on only for steps 1 to 3, so steps 0 and 4 show the plain
        // preview.
        frameView.overlayEnabled = step > 0 && step < 4;
        frameView.startEffectAnimation();
        // Kept in a field so onPause and onResume can pause the current page's preview.
        previewCard = frameView;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
        // The bottom margin leaves room for each step's overlays and tab bar: 112dp on step 1, 125
        // on step 3, 76 on step 4 and 62 otherwise. Step 0 does not use these params because its
        // preview sits inside the tilted card.
        frameParams.bottomMargin = UiHelpers.dpToPx(this, step == 1 ? 112 : step == 3 ? 125 : step == 4 ? 76 : 62);
        if (step == 0) {
            // Builds a padded card tilted by -6 degrees that holds the preview, with a 37dp
            // caption strip along the bottom. cardLabel is later rewritten by updatePreview.
            FrameLayout stage = new FrameLayout(this);
            stage.setPadding(UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 6));
            stage.setBackground(UiHelpers.createRoundedBackground(this, -1250073, 4, 0));
            stage.setRotation(-6);
            FrameLayout.LayoutParams frameCardParams = new FrameLayout.LayoutParams(-1, -1);
            frameCardParams.bottomMargin = UiHelpers.dpToPx(this, 37);
            stage.addView(frameView, frameCardParams);
            cardLabel = UiHelpers.createTextView(this, "35MM FILM                         FXN", 10, -13092808, false);
            stage.addView(cardLabel, new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 37), 80));
            // The card is 203dp wide (172 on short screens) and cardHeight − 188 tall, with a
            // floor of 159. For example, a cardHeight of 425 gives 237dp high, 203 wide and a 99dp
            // top margin.
            FrameLayout.LayoutParams assemblyParams = new FrameLayout.LayoutParams(UiHelpers.dpToPx(this, cardHeight < 350 ? 172 : 203), UiHelpers.dpToPx(this, Math.max(159, cardHeight - 188)));
            assemblyParams.leftMargin = UiHelpers.dpToPx(this, 65);
            assemblyParams.topMargin = UiHelpers.dpToPx(this, cardHeight < 350 ? 76 : 99);
            previewFrame.addView(stage, assemblyParams);
            // After its entrance, the card settles with an overshoot over 1100ms from 200ms:
            // rotation 9 → -7.5 → -6 ends on the static -6 set above, and scale 0.84 → 1.015 → 1.
            // The slow float starts at 1300ms, just as that settle ends.
            animations.animateEntrance(stage, 200L, 55.0f);
            animations.animateValues(stage, "rotation", 1100L, 200L, 9, -7.5f, -6);
            animations.animateValues(stage, "scaleX", 1100L, 200L, 0.84f, 1.015f, 1);
            animations.animateValues(stage, "scaleY", 1100L, 200L, 0.84f, 1.015f, 1);
            animations.animateRange(stage, "translationY", 7000L, 1300L, 0, -UiHelpers.dpToPx(this, 7));
        } else previewFrame.addView(frameView, frameParams);
        // The floating icon appears only on steps 0 and 3, at 113dp or 67dp. A non-null
        // overlayIcon is what tells updatePreview to set its camera or lens asset.
        if (step == 0 || step == 3) {
            overlayIcon = new PreviewView(this);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(UiHelpers.dpToPx(this, step == 0 ? 113 : 67), UiHelpers.dpToPx(this, step == 0 ? 113 : 67), 8388693);
            iconParams.bottomMargin = UiHelpers.dpToPx(this, step == 0 ? 53 : 132);
            iconParams.rightMargin = UiHelpers.dpToPx(this, 7);
            previewFrame.addView(overlayIcon, iconParams);
            animations.animateEntrance(overlayIcon, 360L, step == 0 ? 26 : 8);
            // The icon slides in from 36dp to the right over 1000ms from 360ms. The float that
            // starts at 1400ms begins only after that slide has ended, at 1360ms.
            animations.animateValues(overlayIcon, "translationX", 1000L, 360L, UiHelpers.dpToPx(this, 36), 0);
            Anchor2 presence = animations;
            long floatDuration = 6000;
            long floatDelay = 1400;
            float floatDepth = 4;
            // The float depth is 8dp on step 0 and 4dp on step 3. Step 3 also sways the rotation
            // between -3 and 3 degrees on the same timing.
            presence.animateRange(overlayIcon, "translationY", floatDuration, floatDelay, 0, -UiHelpers.dpToPx(this, step == 0 ? 8 : floatDepth));
            if (step == 3) animations.animateRange(overlayIcon, "rotation", 6000L, 1400L, -3, 3);
        }
        // Step 3 overlays: a caption block, a color-swatch row, a top title and a hint bubble.
        // updatePreview fills all of them, and the non-null captionContainer is its signal that
        // they exist.
        if (step == 3) {
            captionContainer = new LinearLayout(this);
            captionContainer.setOrientation(1);
            captionContainer.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 35), 80);
            captionParams.bottomMargin = UiHelpers.dpToPx(this, 78);
            previewFrame.addView(captionContainer, captionParams);
            swatchRow = new LinearLayout(this);
            swatchRow.setGravity(Gravity.CENTER);
            swatchRow.setBackground(UiHelpers.createRoundedBackground(this, -1726934767, 20, 0));
            FrameLayout.LayoutParams swatchParams = new FrameLayout.LayoutParams(-2, UiHelpers.dpToPx(this, 36));
            swatchParams.topMargin = UiHelpers.dpToPx(this, 58);
            swatchParams.leftMargin = UiHelpers.dpToPx(this, 10);
            previewFrame.addView(swatchRow, swatchParams);
            titleLabel = UiHelpers.createTextView(this, "", 9, -1, false);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
            titleParams.topMargin = UiHelpers.dpToPx(this, 15);
            titleParams.rightMargin = UiHelpers.dpToPx(this, 14);
            previewFrame.addView(titleLabel, titleParams);
            hintLabel = UiHelpers.createTextView(this, "", 9, -1, false);
            hintLabel.setPadding(UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 6));
            hintLabel.setBackground(UiHelpers.createRoundedBackground(this, -1441524716, 5, 0));
            FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2, 8388691);
            hintParams.bottomMargin = UiHelpers.dpToPx(this, 138);
            hintParams.leftMargin = UiHelpers.dpToPx(this, 13);
            hintParams.rightMargin = UiHelpers.dpToPx(this, 82);
            previewFrame.addView(hintLabel, hintParams);
        }
        // Step 1 overlays: an icon with a title and detail, plus a film label line. updatePreview
        // writes to these without null checks whenever step is 1, so they must be created before
        // addTabs below.
        if (step == 1) {
            LinearLayout lookCard = new LinearLayout(this);
            lookCard.setGravity(Gravity.CENTER_VERTICAL);
            lookIcon = new PreviewView(this);
            lookCard.addView(lookIcon, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 45), UiHelpers.dpToPx(this, 45)));
            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(1);
            labels.setPadding(UiHelpers.dpToPx(this, 10), 0, 0, 0);
            lookTitle = UiHelpers.createTextView(this, "", 12, -1, false);
            lookDetail = UiHelpers.createTextView(this, "", 10, -7171438, false);
            lookTitle.setGravity(Gravity.START);
            lookDetail.setGravity(Gravity.START);
            labels.addView(lookTitle);
            labels.addView(lookDetail, createTopMarginParams(UiHelpers.dpToPx(this, 5)));
            lookCard.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout.LayoutParams lookParams = new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 42), 80);
            lookParams.bottomMargin = UiHelpers.dpToPx(this, 58);
            previewFrame.addView(lookCard, lookParams);
            cardLabel = UiHelpers.createTextView(this, "", 11, -1, false);
            FrameLayout.LayoutParams emulsionParams = new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 30), 80);
            emulsionParams.bottomMargin = UiHelpers.dpToPx(this, 120);
            emulsionParams.leftMargin = UiHelpers.dpToPx(this, 15);
            emulsionParams.rightMargin = UiHelpers.dpToPx(this, 15);
            previewFrame.addView(cardLabel, emulsionParams);
        }
        // Step 2 overlays: a chip label and a row that updatePreview rebuilds and shows only for
        // the "double" choice.
        if (step == 2) {
            chipLabel = UiHelpers.createTextView(this, "", 10, -1, false);
            chipLabel.setPadding(UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 6));
            chipLabel.setBackground(UiHelpers.createRoundedBackground(this, -1442314232, 5, 0));
            FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(-2, -2);
            chipParams.topMargin = UiHelpers.dpToPx(this, 13);
            chipParams.leftMargin = UiHelpers.dpToPx(this, 57);
            previewFrame.addView(chipLabel, chipParams);
            doubleRow = new LinearLayout(this);
            doubleRow.setGravity(Gravity.CENTER_VERTICAL);
            doubleRow.setPadding(UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 8));
            doubleRow.setBackground(UiHelpers.createRoundedBackground(this, -1157167353, 8, 0));
            FrameLayout.LayoutParams doubleParams = new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 52), 80);
            doubleParams.bottomMargin = UiHelpers.dpToPx(this, 76);
            doubleParams.leftMargin = UiHelpers.dpToPx(this, 14);
            doubleParams.rightMargin = UiHelpers.dpToPx(this, 14);
            previewFrame.addView(doubleRow, doubleParams);
        }
        // The preview frame is cardHeight dp tall and holds the tab bar at its bottom, added
        // below.
        page.addView(previewFrame, new LinearLayout.LayoutParams(-1, UiHelpers.dpToPx(this, cardHeight)));
        LinearLayout stepTabs = new LinearLayout(this);
        stepTabs.setGravity(Gravity.CENTER);
        // Padding is 4dp on every side except on step 3, where the lens tiles use their own
        // margins. Step 3's bar is also taller, 66dp instead of 46.
        stepTabs.setPadding(step == 3 ? 0 : UiHelpers.dpToPx(this, 4), step == 3 ? 0 : UiHelpers.dpToPx(this, 4), step == 3 ? 0 : UiHelpers.dpToPx(this, 4), step == 3 ? 0 : UiHelpers.dpToPx(this, 4));
        stepTabs.setBackground(UiHelpers.createRoundedBackground(this, -15000805, 8, 0));
        previewFrame.addView(stepTabs, new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, step == 3 ? 66 : 46), 80));
        // Each step passes matching label and style arrays. On step 3 the color-card tab uses the
        // style "card_0", but updatePreview replaces it with "card_" + card. Step 4 has no tabs
        // and instead gets a static three-stage workflow row.
        if (step == 0) addTabs(stepTabs, frameView, new String[]{"film", "ccd", "instant", "video"}, new String[]{"film", "ccd", "instant", "video"});
        else if (step == 1) addTabs(stepTabs, frameView, new String[]{"film", "ccd", "mono"}, new String[]{"film", "ccd", "mono"});
        else if (step == 2)
            addTabs(stepTabs, frameView, new String[]{"double", "half", "video"}, new String[]{"double", "half", "video"});
        else if (step == 3)
            addTabs(stepTabs, frameView, new String[]{"star", "fisheye", "color_card", "nd"}, new String[]{"star", "fisheye", "card_0", "nd"});
        else {
            // The last step is set up directly rather than through updatePreview: it compares film
            // against negative with a pulse, and the content description comes from the same
            // "onboarding.compare" string.
            frameView.setStyle("film");
            frameView.compareStyle = "negative";
            frameView.invalidate();
            frameView.setContentDescription(StringResources.getString(frameView.getContext(), "onboarding.compare"));
            frameView.startPulseAnimation();
            String[] workflowKeys = {"keep", "color", "save"};
            // Three labels with an arrow between each pair (i < 2 adds exactly two arrows). The
            // arrows nudge 3dp and brighten from half alpha, with their starts staggered at 0ms
            // and 300ms.
            for (int i = 0; i < 3; i++) {
                stepTabs.addView(UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.workflow." + workflowKeys[i]), 10, -3355444, false), new LinearLayout.LayoutParams(0, -1, 1.0f));
                if (i < 2) {
                    TextView arrow = UiHelpers.createTextView(this, "→", 10, -8947849, false);
                    stepTabs.addView(arrow, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 20), -1));
                    Anchor2 ferry = animations;
                    float ferryTravel = UiHelpers.dpToPx(this, 3);
                    long ferryDelay = i * 300;
                    ferry.animateRange(arrow, "translationX", 1800L, ferryDelay, 0, ferryTravel);
                    animations.animateRange(arrow, "alpha", 1800L, ferryDelay, 0.5f, 1);
                }
            }
            TextView compare = UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.compare"), 10, -4473925, false);
            FrameLayout.LayoutParams compareParams = new FrameLayout.LayoutParams(-1, UiHelpers.dpToPx(this, 20), 80);
            compareParams.bottomMargin = UiHelpers.dpToPx(this, 52);
            previewFrame.addView(compare, compareParams);
        }
        // The step must be within 0..4 here, or the lookup throws.
        String key = this.stepKeys[step];
        TextView kicker = UiHelpers.createTextView(this, StringResources.getString(this, "onboarding." + key + ".kicker"), 11, UiHelpers.accentColor, false);
        page.addView(kicker, createTopMarginParams(UiHelpers.dpToPx(this, 23)));
        animations.animateEntrance(kicker, 140L, 12);
        TextView title = UiHelpers.createTextView(this, StringResources.getString(this, "onboarding." + key + ".title"), 31, -1, true);
        title.setMaxLines(2);
        ApiHelper.applyAutoSizeXLarge(title);
        // On step 3, the title text after the first newline (char 10) is colored with the accent.
        // For example, in "Add\nlenses" the newline is at index 3, so the span covers index 4 to
        // the end. A title with no newline stays unchanged.
        if (step == 3) {
            SpannableString titleText = new SpannableString(title.getText());
            int lineBreak = titleText.toString().indexOf(10);
            if (lineBreak >= 0) titleText.setSpan(new ForegroundColorSpan(UiHelpers.accentColor), lineBreak + 1, titleText.length(), 0);
            title.setText(titleText);
        }
        title.setLineSpacing(UiHelpers.dpToPx(this, 4), 1);
        page.addView(title, createTopMarginParams(UiHelpers.dpToPx(this, 12)));
        animations.animateEntrance(title, 210L, 18);
        // The entrance delays rise from the kicker at 140ms to the title at 210ms and the tab bar
        // at 340ms, so the page reveals from top to bottom.
        animations.animateEntrance(stepTabs, 340L, 10);
        if (step == 4) {
            page.addView(UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.storage"), 11, -2130706433, false), createTopMarginParams(UiHelpers.dpToPx(this, 12)));
        }
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(1);
        footer.setPadding(UiHelpers.dpToPx(this, 24), UiHelpers.dpToPx(this, 16), UiHelpers.dpToPx(this, 24), UiHelpers.dpToPx(this, 12));
        LinearLayout progress = new LinearLayout(this);
        progress.setGravity(Gravity.CENTER);
        // The dots are excluded from accessibility (value 2), since the step is already conveyed
        // through the titles and button text.
        progress.setImportantForAccessibility(2);
        // Five dots, one per step. The current step's dot is a 22dp accent pill and the others are
        // 5dp dots.
        for (int i = 0; i < 5; i++) {
            FrameLayout dotFrame = new FrameLayout(this);
            View dot = new View(this);
            dot.setBackground(UiHelpers.createRoundedBackground(this, i == step ? UiHelpers.accentColor : -12040120, 3, 0));
            dotFrame.addView(dot, new FrameLayout.LayoutParams(UiHelpers.dpToPx(this, i == step ? 22 : 5), UiHelpers.dpToPx(this, 5), 17));
            progress.addView(dotFrame, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 25), UiHelpers.dpToPx(this, 26)));
        }
        footer.addView(progress, createTopMarginParams(0));
        LinearLayout nextButton = new LinearLayout(this);
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setOnClickListener(new ClickActionListener(8, this));
        // The last step shows "onboarding.start" and the others "onboarding.next.<key>". The
        // content description and the visible text use the same key.
        String nextKey = step == 4 ? "onboarding.start" : "onboarding.next." + key;
        nextButton.setContentDescription(StringResources.getString(this, nextKey));
        nextButton.setTag("onboarding.next");
        nextButton.setBackground(UiHelpers.createRoundedBackground(this, -1, 30, 0));
        nextButton.setEnabled(true);
        nextButton.addView(UiHelpers.createTextView(this, StringResources.getString(this, step == 4 ? "onboarding.start" : "onboarding.next." + key), 15, -16777216, true));
        TextView arrowLabel = UiHelpers.createTextView(this, "→", 19, -16777216, false);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 24), -2);
        arrowParams.leftMargin = UiHelpers.dpToPx(this, 12);
        nextButton.addView(arrowLabel, arrowParams);
        Anchor2 beckon = animations;
        Activity activity = (Activity) beckon.context;
        // With animations on, the arrow holds still for the first half of each 3-second cycle,
        // then moves 4dp → 2dp → 0. It runs twice in total (repeat count 1), starting after 1
        // second, and is tracked with the page.
        if (!UiHelpers.areAnimationsDisabled(activity)) {
            ObjectAnimator beckonAnim = ObjectAnimator.ofFloat(arrowLabel, View.TRANSLATION_X, 0, 0, 0, UiHelpers.dpToPx(activity, 4), UiHelpers.dpToPx(activity, 2), 0);
            beckonAnim.setDuration(3000L);
            beckonAnim.setStartDelay(1000L);
            beckonAnim.setRepeatCount(1);
            beckon.track(beckonAnim);
        }
        nextButton.setMinimumHeight(UiHelpers.dpToPx(this, 52));
        footer.addView(nextButton, createTopMarginParams(UiHelpers.dpToPx(this, 13)));
        footer.addView(UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.footer"), 10, -9934744, false), createTopMarginParams(UiHelpers.dpToPx(this, 12)));
        content.addView(footer);
        // There is no back button on step 0. From step 1 on, it is added to rootFrame above the
        // content column, pinned in the top corner.
        if (step > 0) {
            View backButton = UiHelpers.createIconButton(this, new DispatchRunnable(25, this));
            backButton.setContentDescription(StringResources.getString(this, "onboarding.back"));
            backButton.setTag("onboarding.back");
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(UiHelpers.dpToPx(this, 44), UiHelpers.dpToPx(this, 44), 8388659);
            backParams.topMargin = UiHelpers.dpToPx(this, 8);
            backParams.leftMargin = UiHelpers.dpToPx(this, 12);
            rootFrame.addView(backButton, backParams);
        }
    }

    /**
     * Clamps selection to the new step's tab count, applies that selection to the preview once,
     * then creates one tab per label. Each tab's action gets its index, the preview, both arrays
     * and the bar, so it can restyle the tabs and restyle the preview when tapped. labels and
     * styles must be the same length, and on step 3 at most four, the size of subjectIcons.
     */
    public final void addTabs(LinearLayout target, AnimatedPreviewView preview, String[] labels, String[] styles) {
        // A selection carried from a step with more tabs falls back to the first tab. For example,
        // index 3 on a step with three styles becomes 0.
        if (selection >= styles.length) selection = 0;
        updatePreview(preview, styles[selection]);
        String[] subjectIcons = {"lens_star", "lens_fisheyef", "lens_flashc", "lens_ndfilter"};
        for (int i = 0; i < labels.length; i++) {
            // "mono" uses the black-and-white string, and the three film codes are shown
            // literally. Every other label is looked up as "onboarding.<label>".
            String label = labels[i].equals("mono") ? StringResources.getString(this, "image_studio.black_and_white") : (labels[i].equals("FN") || labels[i].equals("R51") || labels[i].equals("400T")) ? labels[i] : StringResources.getString(this, "onboarding." + labels[i]);
            TextView tab = UiHelpers.createButton(this, label, new ActionTask(this, i, preview, styles, target, labels, 2));
            tab.setTextSize(12);
            tab.setTag("onboarding.tab." + labels[i]);
            styleTab(tab, i == selection);
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, -1, 1);
            tabParams.setMargins(UiHelpers.dpToPx(this, step == 3 ? 4 : 1.5f), 0, UiHelpers.dpToPx(this, step == 3 ? 4 : 1.5f), 0);
            // Lens tiles on step 3 stack a 38dp icon above a smaller tab. The selected tile's icon
            // is scaled to 1.08 and lifted 2dp, and its background and border use the highlight
            // colors.
            if (step == 3) {
                LinearLayout stack = new LinearLayout(this);
                stack.setOrientation(1);
                stack.setGravity(Gravity.CENTER);
                stack.setOnClickListener(new ClickActionListener(9, tab));
                PreviewView icon = new PreviewView(this);
                icon.value = "UIAssets/Lenses/Types/" + subjectIcons[i] + ".png";
                icon.invalidate();
                stack.addView(icon, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 38), UiHelpers.dpToPx(this, 38)));
                tab.setMinHeight(0);
                tab.setPadding(0, 0, 0, UiHelpers.dpToPx(this, 5));
                tab.setTextSize(10);
                icon.setTag("onboarding.lensIcon." + i);
                icon.setScaleX(i == selection ? 1.08f : 1);
                icon.setScaleY(i == selection ? 1.08f : 1);
                icon.setTranslationY(i == selection ? -UiHelpers.dpToPx(this, 2) : 0);
                stack.addView(tab, new LinearLayout.LayoutParams(-1, 0, 1));
                stack.setBackground(UiHelpers.createRoundedBackground(this, i == selection ? -14080742 : -15132391, 8, i == selection ? -5795502 : -13882324));
                target.addView(stack, tabParams);
            } else {
                tab.setMinHeight(UiHelpers.dpToPx(this, 38));
                target.addView(tab, tabParams);
            }
        }
    }

    /**
     * Applies the current step and selection to the preview, then refreshes whichever
     * step-specific views exist. It reads selection as an index into per-step arrays of three or
     * four entries, so callers must keep it within the current step's tab count.
     */
    public final void updatePreview(AnimatedPreviewView preview, String style) {
        // The ND lens (step 3, tab 3) compares against "lens_base" with a pulse. The double
        // exposure (step 2, tab 0) turns on the portrait layer. Every other case just sets a
        // style.
        if (step == 3 && selection == 3) {
            preview.setStyle("nd");
            preview.compareStyle = "lens_base";
            preview.invalidate();
            preview.setContentDescription(StringResources.getString(preview.getContext(), "onboarding.compare"));
            preview.startPulseAnimation();
        } else if (step == 2 && selection == 0) {
            preview.setStyle("double");
            preview.portraitActive = true;
            preview.startPulseAnimation();
        } else {
            // The color-card tab uses the swatch index. For example, card 3 gives "card_3", and
            // any other tab uses its style string.
            preview.setStyle(step == 3 && selection == 2 ? "card_" + card : style);
        }
        if (overlayIcon != null) {
            String[] assets = {"camera_fx_nature", "camera_ccd2000", "camera_instant_c", "camera_tape90"};
            String[] lensAssets = {"lens_star", "lens_fisheyef", "lens_flashc", "lens_ndfilter"};
            // Step 0 shows camera art and step 3 shows lens art. For example, step 0 with
            // selection 2 gives "UIAssets/Cameras/camera_instant_c.png".
            overlayIcon.value = "UIAssets/" + (step == 0 ? "Cameras/" + assets[selection] + ".png" : "Lenses/Types/" + lensAssets[selection] + ".png");
            overlayIcon.invalidate();
            if (step == 3) {
                // Stop the icon's running animations before replaying its entrance.
                ArrayList<?> running = new ArrayList<>((ArrayList<?>) animations.animators);
                for (Object entry : running) {
                    Animator animator = (Animator) entry;
                    if (animator instanceof ObjectAnimator && ((ObjectAnimator) animator).getTarget() == overlayIcon) animator.cancel();
                }
                // Replays a 650ms pop-in (fade from 0.3, rotate from -15, scale from 0.75), then
                // restarts the float and sway at 650ms, right as the pop-in ends.
                animations.animateValues(overlayIcon, "alpha", 650L, 0, 0.3f, 1);
                animations.animateValues(overlayIcon, "rotation", 650L, 0, -15, 0);
                animations.animateValues(overlayIcon, "scaleX", 650L, 0, 0.75f, 1);
                animations.animateValues(overlayIcon, "scaleY", 650L, 0, 0.75f, 1);
                animations.animateRange(overlayIcon, "translationY", 6000L, 650L, 0, -UiHelpers.dpToPx(this, 4));
                animations.animateRange(overlayIcon, "rotation", 6000L, 650L, -3, 3);
            }
        }
        // Step 1 arrays are indexed by selection 0..2, and the icon, title, detail and film label
        // all follow the chosen look.
        if (step == 1) {
            String[] looks = {"film", "ccd", "mono"};
            String[] filmAssets = {"camera_fx_nature", "camera_ccd2000", "camera_grtone"};
            lookIcon.value = "UIAssets/Cameras/" + filmAssets[selection] + ".png";
            lookIcon.invalidate();
            lookTitle.setText(StringResources.getString(this, "onboarding.look." + looks[selection] + ".title"));
            lookDetail.setText(StringResources.getString(this, "onboarding.look." + looks[selection] + ".detail"));
            cardLabel.setText(new String[]{"FXN                           FN", "CCD Y2                           R51", "GRT                           400T"}[selection]);
        } else if (step == 0)
            cardLabel.setText(new String[]{"35MM FILM                         FXN", "CCD / Y2K                         CCD Y2", "INSTANT CAMERA                         Ins C", "RETRO VIDEO                         T90"}[selection]);
        if (step == 2) {
            String[] bridgeKeys = {"double", "half", "video"};
            chipLabel.setText(StringResources.getString(this, "onboarding." + bridgeKeys[selection] + ".chip"));
            // The row is cleared on every call and refilled only for the double exposure, which
            // shows portrait + negative = result. It is hidden for the other tabs.
            doubleRow.removeAllViews();
            doubleRow.setVisibility(selection == 0 ? View.VISIBLE : View.GONE);
            if (selection == 0) {
                AnimatedPreviewView original = new AnimatedPreviewView(this);
                original.setStyle("portrait");
                doubleRow.addView(original, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 36), UiHelpers.dpToPx(this, 36)));
                TextView plus = UiHelpers.createTextView(this, "+", 12, -1, false);
                doubleRow.addView(plus, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 26), -1));
                AnimatedPreviewView negative = new AnimatedPreviewView(this);
                negative.setStyle("negative");
                doubleRow.addView(negative, new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 36), UiHelpers.dpToPx(this, 36)));
                doubleRow.addView(UiHelpers.createTextView(this, StringResources.getString(this, "onboarding.double.result"), 10, -1, false), new LinearLayout.LayoutParams(0, -1, 1.0f));
            }
        }
        // captionContainer is non-null only on step 3, so this block refreshes the caption,
        // detail, title, hint and swatches for the chosen lens.
        if (captionContainer != null) {
            captionContainer.removeAllViews();
            String[] creativeKeys = {"star", "fisheye", "color_card", "nd"};
            String captionKey = "onboarding." + creativeKeys[selection];
            TextView caption = UiHelpers.createTextView(this, StringResources.getString(this, captionKey + ".caption"), 12, UiHelpers.accentColor, false);
            caption.setGravity(Gravity.START);
            captionContainer.addView(caption);
            TextView detail = UiHelpers.createTextView(this, StringResources.getString(this, captionKey + ".detail"), 10, -6710887, false);
            detail.setGravity(Gravity.START);
            captionContainer.addView(detail);
            titleLabel.setText(new String[]{"STAR FILTER", "FISHEYE LENS", "COLOR CARD", "ND FILTER"}[selection]);
            hintLabel.setText(StringResources.getString(this, captionKey + ".hint"));
            swatchRow.removeAllViews();
            // The swatches are shown only for the color card. The swatch matching card gets an
            // accent border, and each listener gets its index and the preview.
            swatchRow.setVisibility(selection == 2 ? View.VISIBLE : View.GONE);
            if (selection == 2) {
                // Five colors paired by index with paintKeys, which supply each swatch's spoken
                // name.
                int[] paints = {-8104, -23605, -9848321, -4683265, -1};
                String[] paintKeys = {"camera.yellow", "image_studio.color", "image_studio.blue", "camera.purple", "camera.white"};
                for (int i = 0; i < 5; i++) {
                    View swatch = new View(this);
                    swatch.setTag("onboarding.color." + i);
                    swatch.setContentDescription(StringResources.getString(this, paintKeys[i]));
                    swatch.setBackground(UiHelpers.createRoundedBackground(this, paints[i], 22, card == i ? UiHelpers.accentColor : 0));
                    swatch.setOnClickListener(new OptionClickListener(this, i, preview, 0));
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(UiHelpers.dpToPx(this, 20), UiHelpers.dpToPx(this, 20));
                    swatchParams.setMargins(UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 8), UiHelpers.dpToPx(this, 6), UiHelpers.dpToPx(this, 8));
                    swatchRow.addView(swatch, swatchParams);
                }
            }
        }
    }

    /**
     * Marks a tab as selected and switches its text and background between the accent and muted
     * pairs.
     */
    public final void styleTab(TextView tab, boolean active) {
        tab.setSelected(active);
        tab.setTextColor(active ? UiHelpers.accentColor : -6250336);
        tab.setBackground(UiHelpers.createRoundedBackground(this, active ? -12962781 : -15000805, 5, 0));
    }

    /**
     * The last step opens the pro screen in its onboarding mode; its RESULT_OK with the finished
     * extra completes onboarding in onActivityResult.
     */
    public final void completeOnboarding() {
        // Request code 6151 ties this launch to the check in onActivityResult. The boolean extra
        // puts the pro screen in its onboarding mode.
        startActivityForResult(new Intent(this, ProActivity.class)
                .putExtra("com.mm.camera.extra.ONBOARDING_PRO", true), 6151);
    }

    /**
     * Marks the shared prompt throttle as dismissed under its own lock, stores the completed
     * VERSION, and returns RESULT_OK to the caller.
     */
    public final void finishOnboarding() {
        PromptThrottle throttle = ProBenefitsDialog.store;
        synchronized (throttle) {
            throttle.dismissed = true;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_VERSION, VERSION).apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any reply to 6151 clears awaitingResult. Onboarding completes only on RESULT_OK with
        // non-null data whose finished extra is true; otherwise the user stays on the last step.
        if (requestCode == 6151) awaitingResult = false;
        if (requestCode == 6151 && resultCode == RESULT_OK && data != null && data.getBooleanExtra(RESULT_ONBOARDING_FINISHED, false))
            finishOnboarding();
    }

    @Override
    public final void onPause() {
        // Pauses the tracked animators, the dot background and the preview together. onResume
        // reverses each of them in the same way.
        if (animations != null) animations.setPaused(true);
        if (backgroundView != null) {
            backgroundView.stopped = true;
            backgroundView.updateAnimation();
        }
        if (previewCard != null) previewCard.setPaused(true);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (animations != null) animations.setPaused(false);
        if (backgroundView != null) {
            backgroundView.stopped = false;
            backgroundView.updateAnimation();
        }
        if (previewCard != null) previewCard.setPaused(false);
    }

    @Override
    public final void onBackPressed() {
        // Going back moves one step down with a slide from the left and resets selection to the
        // first tab. On step 0 the activity closes without setting a result, so the caller gets
        // the default RESULT_CANCELED.
        if (step > 0) {
            if (step > 0) {
                slideDirection = -1;
                step = step - 1;
                selection = 0;
                rebuildPage();
            }
        } else finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The token lets onCreate tell a same-process recreation apart from a restore after the
        // process was killed.
        outState.putString(KEY_PROCESS, SESSION_TOKEN);
        outState.putInt(KEY_STEP, step);
        outState.putInt(KEY_SELECTION, selection);
        outState.putInt(KEY_CARD, card);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Cancels every tracked animator so none outlive the activity. The helper is null when
        // onCreate finished early for missing consent.
        if (animations != null) animations.cancelAll();
        super.onDestroy();
    }
}
