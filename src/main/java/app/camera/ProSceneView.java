/*
 * Builds a full-screen purchase screen entirely in code: a scrolling column holds the hero, the
 * benefit list, the period cards, the payment buttons, the binding section and the legal text, and
 * a pinned bottom area holds the consent checkbox, the main button and the restore and privacy
 * links. Everything below the hero is thrown away and rebuilt by rebuildContent from this view's
 * fields and the shared session object. Callers change state, either through applyOffers, through
 * setWechatBindingState or directly on the public fields, and a rebuild then shows it. Clicks
 * leave the view through runnables that carry this view and a numeric code.
 */
package app.camera;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mm.camera.ProActivity;
import com.mm.camera.R;

import app.strings.StringResources;

import app.billing.CatalogResult;

import purchase.CaptureResult2;

import app.motion.Anchor2;

import Messages.ShapeFactory;

import util.MessageBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * A vertical LinearLayout with exactly two direct children: the weighted scroll area, then the
 * action area pinned below it.
 */
public final class ProSceneView extends LinearLayout {
    public final CaptureResult2 session;
    public final boolean debugEnabled;
    public final boolean onboarding;
    public final Anchor2 animator;
    public final FrameLayout heroFrame;
    public final LoadingDotsView cameraWall;
    public final LinearLayout logoContainer;
    public final View closeButton;
    public final LinearLayout planContainer;
    public final LinearLayout actionContainer;
    /**
     * Placeholder catalog with no plans and state 1; applyOffers skips automatic plan selection
     * while the catalog state is 1, so this initial value never changes session.plan.
     */
    public CatalogResult offers = new CatalogResult((EnumMap) null, (EnumSet) null, 1);
    /**
     * currentPlan and expirySeconds describe an entitlement that already exists; expirySeconds is
     * in seconds, and null or zero means there is no expiry date to show.
     */
    public BillingPeriod currentPlan;
    public Long expirySeconds;
    /**
     * Together with the pending session phase, this stops the camera wall animation on the next
     * rebuild.
     */
    public boolean heroLocked;
    public boolean showRefreshPayment;
    /**
     * Starts as WECHAT and is replaced in applyOffers when the new catalog does not support it.
     */
    public PaymentChannel paymentMethod = PaymentChannel.WECHAT;
    /**
     * Starts at 2, which shows the processing text with a disabled action; only 3 and 4 enable the
     * binding action.
     */
    public int wechatBindingState = 2;
    public MediaExporter pendingState;
    /**
     * Disables binding, refresh and restore, and blocks the main button except in the onboarding
     * case where the user is already entitled.
     */
    public boolean busy;
    /**
     * Carries the checkbox state across rebuilds, because each rebuild creates a new CheckBox;
     * applyOffers clears it when the plan or payment channel changes.
     */
    public boolean consentChecked;
    /**
     * Set after the first rebuild so that the benefit rows play their entrance animation only
     * once.
     */
    public boolean benefitsBuilt;

    public ProSceneView(CaptureResult2 session, ProActivity activity, boolean debugEnabled, boolean onboarding) {
        super(activity);
        this.session = session;
        this.debugEnabled = debugEnabled;
        this.onboarding = onboarding;
        animator = new Anchor2(activity);
        setOrientation(VERTICAL);
        setTag("pro.scene");
        setBackgroundColor(0xff080808);

        // The scroll view gets zero height and weight 1, so it fills whatever space the action
        // container, added later at its natural height, leaves free.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(VERTICAL);
        root.setPadding(0, 0, 0, dp(8));
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, 0, 1));

        heroFrame = new FrameLayout(activity);
        heroFrame.setTag("pro.hero");
        cameraWall = new LoadingDotsView(activity, 3, 50);
        cameraWall.setTag("pro.cameraWall");
        heroFrame.addView(cameraWall, new FrameLayout.LayoutParams(-1, -1));
        // Translucent black layer over the camera wall so the logo and title stand out against it.
        View scrim = new View(activity);
        scrim.setBackgroundColor(0xaa000000);
        heroFrame.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        logoContainer = new LinearLayout(activity);
        logoContainer.setOrientation(VERTICAL);
        logoContainer.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        logoContainer.addView(logo, new LayoutParams(dp(66), dp(66)));
        // The logo gets an entrance plus three parallel 800 ms animations: rotation from -14 to 0
        // degrees and both scale axes from 0.7 to 1.
        animator.animateEntrance(logo, 0, 0);
        animator.animateValues(logo, "rotation", 800, 0L, -14.0f, 0.0f);
        animator.animateValues(logo, "scaleX", 800, 0L, 0.7f, 1.0f);
        animator.animateValues(logo, "scaleY", 800, 0L, 0.7f, 1.0f);
        TextView logoTitle = UiHelpers.createTextView(activity, "MM Pro", 34, -1, true);
        logoContainer.addView(logoTitle, topMarginParams(dp(10)));
        // Delayed by 90 ms relative to the logo's entrance, so the title follows it.
        animator.animateEntrance(logoTitle, 90, 8);
        heroFrame.addView(logoContainer, new FrameLayout.LayoutParams(-1, -1));

        // Onboarding uses an icon button with action code 0; otherwise a round "×" text button
        // with code 3 is built, and its padding is stripped so the glyph stays centred.
        if (onboarding) {
            closeButton = UiHelpers.createIconButton(activity, new ProActivityRunnable(this, 0));
        } else {
            TextView legacyClose = UiHelpers.createButton(activity, "×", new ProActivityRunnable(this, 3));
            legacyClose.setTextSize(26.0f);
            legacyClose.setPadding(0, 0, 0, 0);
            legacyClose.setIncludeFontPadding(false);
            legacyClose.setBackground(UiHelpers.createRoundedBackground(activity, 0xa6000000, 22, 0));
            closeButton = legacyClose;
        }
        closeButton.setTag("pro.close");
        // The close control shows only a glyph or icon, so it needs a spoken label for
        // accessibility.
        closeButton.setContentDescription(localize("crossplatform.common.close"));
        root.addView(heroFrame, new LayoutParams(-1, dp(180)));
        planContainer = new LinearLayout(activity);
        planContainer.setOrientation(VERTICAL);
        planContainer.setPadding(dp(24), 0, dp(24), 0);
        root.addView(planContainer, new LayoutParams(-1, -2));
        actionContainer = new LinearLayout(activity);
        actionContainer.setOrientation(VERTICAL);
        actionContainer.setPadding(dp(24), dp(12), dp(24), dp(12));
        // Added to this view and not to the scrolled root, so the consent line and the main button
        // stay visible while the plans scroll.
        addView(actionContainer, new LayoutParams(-1, -2));
        // Must run last, because rebuildContent reads the containers, the animator and the camera
        // wall, all of which are assigned above.
        rebuildContent();
    }

    /**
     * Width matches the parent and height wraps; the margin is taken in pixels, so callers pass it
     * through dp first.
     */
    public static LayoutParams topMarginParams(int marginTop) {
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = marginTop;
        return params;
    }

    public final TextView createTaggedButton(String tag, String text, Runnable action) {
        TextView button = UiHelpers.createButton(getContext(), text, action);
        button.setTag(tag);
        return button;
    }

    /**
     * A lifetime plan reads as permanent; otherwise a positive expiry in seconds is multiplied by
     * 1000 for Date and formatted as a medium date in the device's style; any other case falls
     * back to a generic active text.
     */
    public final String describeCurrentPlan() {
        if (currentPlan == BillingPeriod.LIFETIME) return localize("pro.current.permanent");
        if (expirySeconds != null && expirySeconds > 0L) {
            return DateFormat.getMediumDateFormat(getContext()).format(new Date(expirySeconds * 1000L));
        }
        return localize("pro.current.active");
    }

    /**
     * Swaps in a new catalog, repairs the selected plan and payment channel so they point at
     * something the catalog offers, and then rebuilds the screen.
     */
    public final void applyOffers(CatalogResult currentOffers) {
        BillingPeriod previousPlan = (BillingPeriod) session.plan;
        PaymentChannel previousPayment = paymentMethod;
        offers = currentOffers;
        // Reselection happens only when the current plan, or a null plan, has no offer, and only
        // once the catalog is no longer in state 1.
        if ((previousPlan == null ? null : (PriceFormatter) ((Map) offers.plans).get(previousPlan)) == null
                && offers.state != 1) {
            BillingPeriod preferred = BillingPeriod.LIFETIME;
            if ((PriceFormatter) ((Map) offers.plans).get(preferred) == null) {
                // Fall back to the first period that has an offer
                preferred = null;
                // Enum declaration order decides the fallback; if no period has an offer,
                // session.plan is left as it was.
                for (BillingPeriod period : BillingPeriod.values()) {
                    if ((PriceFormatter) ((Map) offers.plans).get(period) != null) {
                        preferred = period;
                        break;
                    }
                }
            }
            if (preferred != null) {
                session.plan = preferred;
                // Phase 4 is moved back to 1 when the plan is switched automatically; other phases
                // are kept.
                if (session.phase == 4) session.phase = 1;
            }
        }
        // Same pattern for payment: the first supported channel in enum order, and if none is
        // supported the current channel is kept.
        if (!offers.supportsPayment(paymentMethod)) {
            PaymentChannel fallback = null;
            for (PaymentChannel channel : PaymentChannel.values()) {
                if (offers.supportsPayment(channel)) {
                    fallback = channel;
                    break;
                }
            }
            if (fallback != null) paymentMethod = fallback;
        }
        // Any change of plan or channel clears consent, so the user must tick the box again for
        // the new choice.
        if (previousPlan != (BillingPeriod) session.plan || previousPayment != paymentMethod) consentChecked = false;
        rebuildContent();
    }

    public final int dp(float value) {
        return UiHelpers.dpToPx(getContext(), value);
    }

    public final TextView createText(int size, int color, String text, boolean bold) {
        return UiHelpers.createTextView(getContext(), text, size, color, bold);
    }

    public final String resString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Keys are resolved through StringResources with this view's context.
     */
    public final String localize(String key) {
        int accent = UiHelpers.accentColor;
        return StringResources.lookup(getContext(), key);
    }

    /**
     * A non-null symbol on the catalog entry wins as the title; otherwise LIFETIME and ANNUAL have
     * their own strings, and every other value, null included, uses the monthly string.
     */
    public final String planTitle(BillingPeriod period) {
        int fallback = period == BillingPeriod.LIFETIME ? R.string.pro_plan_lifetime
                : period == BillingPeriod.ANNUAL ? R.string.pro_plan_year : R.string.pro_plan_month;
        PriceFormatter price = period == null ? null : (PriceFormatter) ((Map) offers.plans).get(period);
        return price != null && price.symbol != null ? price.symbol : resString(fallback);
    }

    /**
     * Rebuilds every plan and action view from current state, so changes made directly to fields
     * show up only after a call to this method.
     */
    public final void rebuildContent() {
        // The containers are final and set before the constructor's call, so this check only makes
        // an earlier call a no-op.
        if (planContainer == null) return;
        planContainer.removeAllViews();
        actionContainer.removeAllViews();
        BillingPeriod selectedPeriod = (BillingPeriod) session.plan;
        boolean lifetimeSelected = selectedPeriod == BillingPeriod.LIFETIME;
        boolean pending = session.phase == 2;
        boolean entitled = session.isUnlocked();
        // Session phase 2 counts as pending: it freezes the camera wall and disables almost every
        // control below.
        boolean lockWall = heroLocked || pending;
        cameraWall.stopped = lockWall;
        cameraWall.updateAnimation();

        LinearLayout features = new LinearLayout(getContext());
        features.setOrientation(VERTICAL);
        String[] benefitKeys = {"cameras", "effects", "negatives", "updates"};
        // Staggered entrance: the four rows start at 170, 235, 300 and 365 ms.
        int benefitDelay = 170;
        for (int i = 0; i < benefitKeys.length; i++) {
            String key = benefitKeys[i];
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(5), 0, dp(5));
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new ShapeDrawable2(getContext(), i));
            row.addView(icon, new LayoutParams(dp(20), dp(20)));
            LinearLayout text = new LinearLayout(getContext());
            text.setOrientation(VERTICAL);
            text.setPadding(dp(11), 0, dp(10), 0);
            TextView title = createText(15, 0xffeeeeee, localize("pro.benefit." + key), false);
            title.setGravity(Gravity.START);
            text.addView(title);
            TextView detail = createText(11, 0xff858585, localize("pro.benefit." + key + ".detail"), false);
            detail.setGravity(Gravity.START);
            text.addView(detail, topMarginParams(dp(3)));
            row.addView(text, new LayoutParams(0, -2, 1));
            row.addView(createText(13, 0xff34c759, "✓", false), new LayoutParams(dp(13), dp(20)));
            features.addView(row);
            if (!benefitsBuilt) {
                animator.animateEntrance(row, benefitDelay, 10);
            }
            benefitDelay += 65;
        }
        benefitsBuilt = true;
        planContainer.addView(features);
        if (entitled) {
            // Shows the entitled plan if known and otherwise the selected one, with the expiry or
            // permanence text on a second line.
            String summary = localize("pro.current.title") + " · " + planTitle(currentPlan != null ? currentPlan : selectedPeriod)
                    + "\n" + describeCurrentPlan();
            TextView status = createText(14, UiHelpers.accentColor, summary, true);
            status.setTag("pro.currentEntitlement");
            addWithTopMargin(status, 14);
            PathInterpolator _unusedInterp = ProActivity.OVERLAY_INTERPOLATOR;
        }

        // Each card carries a top margin of gap, so the row is given 18dp minus gap, which leaves
        // a visible 18dp above the cards.
        int gap = dp(10);
        LinearLayout periods = new LinearLayout(getContext());
        periods.setGravity(Gravity.TOP);
        planContainer.addView(periods, topMarginParams(dp(18) - gap));
        for (BillingPeriod option : BillingPeriod.values()) {
            PriceFormatter price = (PriceFormatter) ((Map) offers.plans).get(option);
            // Null when the period has no offer; the label then shows the price-pending text in
            // its place.
            String display = price == null ? null : price.formatAmount(getResources().getConfiguration().getLocales().get(0));
            // Cost per day; a lifetime plan is spread over six years
            String daily = null;
            if (price != null) {
                Locale locale = getResources().getConfiguration().getLocales().get(0);
                if (price.amount != null && price.currencyCode != null) {
                    try {
                        BigDecimal amount = new BigDecimal(price.amount);
                        if (amount.signum() > 0) {
                            // Spreads the price over a fixed day count; for example, an amount of
                            // 198 on a lifetime plan gives 198 / 2190 = 0.09041096 at eight
                            // decimals with HALF_UP, which is then formatted by the two-digit
                            // currency formatter.
                            int days = price.settings == BillingPeriod.LIFETIME ? 2190
                                    : price.settings == BillingPeriod.ANNUAL ? 365 : 30;
                            daily = price.formatCurrency(locale, 2)
                                    .format(amount.divide(BigDecimal.valueOf(days), 8, RoundingMode.HALF_UP));
                        }
                    } catch (IllegalArgumentException ignored) {
                        // unparsable amount: no daily cost is shown
                    }
                }
            }
            String planLabel = localize(option == BillingPeriod.LIFETIME ? "pro.cost.lifetime_basis"
                    : option == BillingPeriod.ANNUAL ? "pro.cost.year_basis" : "pro.cost.month_basis");
            // The label always has a title, a price and a basis line, with the optional daily line
            // in between, so it contains at least two line breaks.
            String label = planTitle(option) + "\n" + (display == null ? localize("pro.price_pending") : display)
                    + (daily == null ? "" : "\n" + localize("pro.cost.daily_format").replace("%@", daily))
                    + "\n" + planLabel;
            // The tag uses the lowercased enum name under Locale.ROOT, so it does not depend on
            // the device locale.
            TextView button = createTaggedButton("pro.plan." + option.name().toLowerCase(java.util.Locale.ROOT), label,
                    new ActionRunnable(23, this, option));
            button.setTextSize(12.0f);
            button.setMinHeight(dp(135));
            button.setSelected(selectedPeriod == option);
            SpannableString cardText = new SpannableString(label);
            // The first line, the title, gets 15sp bold and the second line, the price, gets 26sp
            // bold; the basis and daily lines keep the 12sp text size. The fallback to the label
            // length only matters if a second break were missing.
            int firstBreak = label.indexOf('\n');
            int secondBreak = label.indexOf('\n', firstBreak + 1);
            if (secondBreak < 0) secondBreak = label.length();
            cardText.setSpan(new AbsoluteSizeSpan(15, true), 0, firstBreak, 0);
            cardText.setSpan(new StyleSpan(Typeface.BOLD), 0, firstBreak, 0);
            cardText.setSpan(new AbsoluteSizeSpan(26, true), firstBreak + 1, secondBreak, 0);
            cardText.setSpan(new StyleSpan(Typeface.BOLD), firstBreak + 1, secondBreak, 0);
            button.setText(cardText);
            button.setBackground(UiHelpers.createRoundedBackground(getContext(),
                    button.isSelected() ? 0xff292929 : 0xff171717,
                    8,
                    button.isSelected() ? 0xffececec : 0xff393939));
            // A period without an offer is disabled and drawn at half opacity; while pending,
            // every card is disabled but keeps full opacity if it has an offer.
            button.setEnabled(!pending && (PriceFormatter) ((Map) offers.plans).get(option) != null);
            button.setAlpha((PriceFormatter) ((Map) offers.plans).get(option) != null ? 1.0f : 0.5f);

            FrameLayout slot = new FrameLayout(getContext());
            FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(-1, -2);
            slotParams.topMargin = gap;
            slot.addView(button, slotParams);
            // The recommended ribbon sits top-centre in the same frame, over the top margin that
            // the card leaves free.
            if (option == BillingPeriod.LIFETIME) {
                TextView ribbon = createText(10, 0xff000000, localize("pro.plan.recommended"), false);
                ribbon.setPadding(dp(8), dp(3), dp(8), dp(3));
                ribbon.setBackground(UiHelpers.createRoundedBackground(getContext(), 0xffeeeeee, 3, 0));
                slot.addView(ribbon, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            }
            LayoutParams slotLayout = new LayoutParams(0, -2, 1);
            slotLayout.setMargins(dp(4), 0, dp(4), 0);
            periods.addView(slot, slotLayout);
        }

        // The lifetime notice follows the selected period, not the entitled one.
        if (lifetimeSelected) {
            TextView disclaimer = createText(10, 0x80ffffff, localize("pro.cost.lifetime_notice"), false);
            addWithTopMargin(disclaimer, 8);
        }

        LinearLayout methods = new LinearLayout(getContext());
        planContainer.addView(methods, topMarginParams(dp(14)));
        // Only these two channels are drawn, in this order, whatever else PaymentChannel declares.
        for (PaymentChannel option : new PaymentChannel[]{PaymentChannel.WECHAT, PaymentChannel.ALIPAY}) {
            boolean wechat = option == PaymentChannel.WECHAT;
            TextView button = createTaggedButton("pro.payment." + (wechat ? "wechat" : "alipay"),
                    resString(wechat ? R.string.pro_method_wechat : R.string.pro_method_alipay),
                    new ActionRunnable(24, this, option));
            button.setCompoundDrawablesWithIntrinsicBounds(new BrandIconDrawable(getContext(), wechat), null, null, null);
            button.setCompoundDrawablePadding(dp(5));
            button.setSelected(paymentMethod == option);
            button.setBackground(UiHelpers.createRoundedBackground(getContext(), 0xff171717, 8, button.isSelected() ? UiHelpers.accentColor : 0xff333333));
            // An unsupported channel stays visible but cannot be tapped; the selected channel
            // shows an accent border.
            button.setEnabled(!pending && offers.supportsPayment(option));
            LayoutParams methodLayout = new LayoutParams(0, dp(48), 1);
            methodLayout.setMargins(dp(3), 0, dp(3), 0);
            methods.addView(button, methodLayout);
        }

        LinearLayout bindingSection = new LinearLayout(getContext());
        bindingSection.setOrientation(VERTICAL);
        bindingSection.setPadding(dp(12), 0, dp(12), 0);
        bindingSection.setBackground(UiHelpers.createRoundedBackground(getContext(), 0xff171717, 8, 0));
        LinearLayout bindingTitle = new LinearLayout(getContext());
        bindingTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextView bindingTitleText = createText(12, 0xff999999, resString(R.string.pro_wechat_binding_title), false);
        bindingTitleText.setGravity(Gravity.START);
        bindingTitle.addView(bindingTitleText, new LayoutParams(0, -2, 1));
        TextView bindingInfo = createTaggedButton("pro.wechatBinding.info", "ⓘ", new ProActivityRunnable(this, 6));
        bindingInfo.setContentDescription(resString(R.string.pro_wechat_binding_about_hint));
        bindingInfo.setMinHeight(dp(32));
        bindingInfo.setPadding(0, 0, 0, 0);
        bindingTitle.addView(bindingInfo, new LayoutParams(dp(34), dp(32)));
        bindingSection.addView(bindingTitle);
        LinearLayout bindingStatus = new LinearLayout(getContext());
        bindingStatus.setGravity(Gravity.CENTER_VERTICAL);
        // State 4 shows the action text, state 2 the processing text, and any other state the tip
        // text.
        TextView statusText = createText(11, 0xff999999,
                resString(wechatBindingState == 4 ? R.string.pro_wechat_binding_action
                        : wechatBindingState == 2 ? R.string.pro_wechat_binding_processing
                        : R.string.pro_wechat_binding_tip), false);
        statusText.setGravity(Gravity.START);
        bindingStatus.addView(statusText, new LayoutParams(0, -2, 1));
        TextView bindingAction = createTaggedButton("pro.wechatBinding",
                resString(wechatBindingState == 4 ? R.string.pro_wechat_binding_action
                        : R.string.pro_wechat_binding_pending),
                new ProActivityRunnable(this, 7));
        bindingAction.setTextSize(13.0f);
        bindingAction.setTextColor(UiHelpers.accentColor);
        // The binding action is enabled only in states 3 and 4, and only while the screen is
        // neither pending nor busy.
        bindingAction.setEnabled(!pending && !busy
                && (wechatBindingState == 4 || wechatBindingState == 3));
        bindingStatus.addView(bindingAction, new LayoutParams(-2, dp(44)));
        bindingSection.addView(bindingStatus);
        planContainer.addView(bindingSection, topMarginParams(dp(13)));

        // Appears only after a caller sets showRefreshPayment and rebuilds.
        if (showRefreshPayment) {
            TextView refresh = createTaggedButton("pro.refreshPayment", resString(R.string.pro_refresh_payment), new ProActivityRunnable(this, 8));
            refresh.setEnabled(!pending && !busy);
            addWithTopMargin(refresh, 8);
        }

        TextView legal = createText(11, 0x99ffffff, localize("pro.legal.lifetime"), false);
        addWithTopMargin(legal, 12);

        CheckBox agreement = new CheckBox(getContext());
        agreement.setContentDescription(localize("pro.consent.lead"));
        agreement.setTextSize(11.0f);
        agreement.setTextColor(0xaaffffff);
        agreement.setButtonTintList(ColorStateList.valueOf(UiHelpers.accentColor));
        // Restored from the field, because the CheckBox is recreated on every rebuild; the change
        // handler is expected to keep the field in sync.
        agreement.setChecked(consentChecked);
        agreement.setTag("pro.purchaseConsent");
        agreement.setEnabled(!pending);
        agreement.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        LinearLayout consentLine = new LinearLayout(getContext());
        consentLine.setGravity(Gravity.CENTER_VERTICAL);
        consentLine.addView(agreement, new LayoutParams(dp(36), dp(34)));
        TextView consent = createText(11, 0xff999999, "", false);
        consent.setGravity(Gravity.START);
        String consentPrefix = localize("pro.consent.lead") + " ";
        String consentLink = localize("pro.terms");
        // The link span starts at the prefix length and covers the length of the terms text, so
        // its offsets assume the formatted string begins with the prefix followed directly by the
        // terms.
        SpannableString linked = new SpannableString(ShapeFactory.format(consentPrefix, consentLink, ""));
        LinkSpan linkSpan = new LinkSpan(ProSceneView.this);
        int linkStart = consentPrefix.length();
        int linkEnd = consentPrefix.length();
        linked.setSpan(linkSpan, linkStart, consentLink.length() + linkEnd, 0);
        consent.setText(linked);
        // LinkMovementMethod is needed for the clickable span to receive taps.
        consent.setMovementMethod(LinkMovementMethod.getInstance());
        consent.setEnabled(!pending);
        consentLine.addView(consent, new LayoutParams(0, -2, 1));
        actionContainer.addView(consentLine);

        BillingPeriod activePlan = currentPlan;
        Long activeExpiry = expirySeconds;
        PaymentChannel activePayment = this.paymentMethod;
        PathInterpolator _unused = ProActivity.OVERLAY_INTERPOLATOR;
        // Buying is possible before any entitlement, or to renew a plan that expires
        boolean canContinue = !entitled || activePlan != BillingPeriod.LIFETIME && activeExpiry != null && activeExpiry > 0L
                && selectedPeriod != null && activePayment != null
                && (activePayment == PaymentChannel.WECHAT || activePayment == PaymentChannel.ALIPAY);
        String continueText;
        // The order matters: onboarding with an entitlement always shows start, even where
        // canContinue is false.
        if (onboarding && entitled) {
            continueText = localize("onboarding.start");
        } else if (entitled && !canContinue) {
            continueText = localize("pro.unlocked");
        } else if (entitled) {
            continueText = resString(R.string.pro_renew);
        } else {
            continueText = localize("pro.continue");
        }
        TextView primary = createTaggedButton("pro.continue", continueText, new ProActivityRunnable(this, 1));
        primary.setTextColor(0xff000000);
        primary.setBackground(UiHelpers.createRoundedBackground(getContext(), 0xffffffff, 28, 0));
        PriceFormatter selectedPrice = session.plan == null ? null
                : (PriceFormatter) ((Map) offers.plans).get(session.plan);
        // Before any entitlement, the selected plan's price is appended to the button text after a
        // middle dot.
        if (!entitled && selectedPrice != null && selectedPrice.formatAmount(java.util.Locale.getDefault()) != null) {
            CharSequence priceLine = MessageBuilder.start(continueText, " · ")
                    .append(selectedPrice.formatAmount(getResources().getConfiguration().getLocales().get(0)))
                    .toString();
            primary.setText(priceLine);
        }
        // Purchase also needs an offer for session.plan whose amount formats, and a catalog that
        // supports the chosen channel.
        boolean canPurchase = selectedPrice != null && selectedPrice.formatAmount(java.util.Locale.getDefault()) != null && offers.supportsPayment(paymentMethod);
        // Onboarding users who are already entitled can always proceed unless the screen is
        // pending; everyone else also needs not busy, canContinue and canPurchase.
        primary.setEnabled(!pending && (onboarding && entitled || !busy && canContinue && canPurchase));
        primary.setAlpha(primary.isEnabled() ? 1.0f : 0.5f);
        primary.setMinHeight(dp(52));
        actionContainer.addView(primary, topMarginParams(dp(11)));

        if (onboarding) {
            // The pending flag is passed in as its value at build time; a later change only
            // reaches it through another rebuild.
            TextView freeButton = createTaggedButton("onboarding.free", localize("onboarding.free"), new DeferredAction(this, pending, 2));
            actionContainer.addView(freeButton, new LayoutParams(-1, dp(44)));
        }

        LinearLayout links = new LinearLayout(getContext());
        links.setGravity(Gravity.CENTER);
        // Restore is blocked while pending or busy; the privacy link next to it is never disabled.
        TextView restore = createTaggedButton("pro.restore", localize("pro.restore"), new ProActivityRunnable(this, 2));
        restore.setEnabled(!pending && !busy);
        restore.setTextSize(10.0f);
        restore.setTextColor(0xff949494);
        links.addView(restore);
        links.addView(createText(10, 0xff555555, "·", false));
        TextView privacy = createTaggedButton("pro.privacy", localize("pro.privacy"), new ProActivityRunnable(this, 4));
        privacy.setTextSize(10.0f);
        privacy.setTextColor(0xff949494);
        links.addView(privacy);
        actionContainer.addView(links);

        // The debug button goes through addWithTopMargin, so it ends up at the bottom of the
        // scrolling column rather than in the pinned action area.
        if (debugEnabled) {
            addWithTopMargin(createTaggedButton("pro.debugUnlock", resString(R.string.pro_debug_unlock), new ProActivityRunnable(this, 5)), 8);
        }
    }

    /**
     * Always adds to planContainer; the margin is given in dp and converted here.
     */
    public final void addWithTopMargin(TextView view, int marginTop) {
        LayoutParams params = topMarginParams(dp(marginTop));
        planContainer.addView(view, params);
    }

    /**
     * A state of 0 is stored as 3, the state that enables the binding action with the tip text;
     * every other value is stored unchanged, and the screen is rebuilt.
     */
    public final void setWechatBindingState(int state) {
        wechatBindingState = state == 0 ? 3 : state;
        rebuildContent();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the running animations before the view is torn down, so they do not keep driving
        // views that are no longer attached.
        animator.cancelAll();
        super.onDetachedFromWindow();
    }

}
