/*
 * Overlay that shows a camera-permission panel and a microphone-permission banner. The panel is a
 * dimmed box with a title, a message and a button, placed over an anchor rectangle; the banner
 * sits at the top with its own settings button. updateAnchor places the panel and updateState
 * picks its texts and both visibilities from the public flags. Callers set suppressed,
 * needsSettings and microphoneDenied, then call updateState. The panel appears only after
 * updateAnchor receives a non-empty rectangle.
 */
package app.camera;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import Messages.ShapeFactory;

import com.mm.camera.MainActivity;

public final class CameraPermissionView extends FrameLayout {
    public final FrameLayout cameraPanel;
    public final FrameLayout.LayoutParams microphoneParams;
    public final TextView messageView;
    public final LinearLayout microphoneLayout;
    public final Button settingsButton;
    public final TextView titleView;
    /**
     * Set only by updateAnchor, and required for the panel to show.
     */
    public boolean hasAnchor;
    public boolean microphoneBanner;
    /**
     * Not assigned in this class; updateState reads it to choose the settings message.
     */
    public boolean microphoneDenied;
    public boolean needsSettings;
    public boolean showRationale;

    public CameraPermissionView(MainActivity activity, final Runnable settingsListener, Runnable microphoneListener, final Runnable cameraListener) {
        super(activity);
        setClipChildren(false);
        setClipToPadding(false);
        messageView = createText(activity, 2131689534, 14.0f, false);
        settingsButton = createSettingsButton(activity, new androidx.emoji2.text.j_2(this, cameraListener, settingsListener, 27));
        titleView = createText(activity, 2131689536, 17.0f, true);
        FrameLayout panel = new FrameLayout(activity);
        panel.setTag("camera.permission.panel");
        // A backdrop at alpha 190 of 255 dims whatever lies under the anchored area.
        panel.setBackgroundColor(Color.argb(190, 0, 0, 0));
        panel.setClickable(false);
        panel.setFocusable(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(1);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24.0f), dp(24.0f), dp(24.0f), dp(24.0f));
        GradientDrawable panelBackground = ShapeFactory.solid(Color.rgb(26, 23, 31));
        panelBackground.setCornerRadius((float) dp(8.0f));
        content.setBackground(panelBackground);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(android.R.drawable.ic_menu_camera);
        icon.setColorFilter(-1);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(38.0f), dp(38.0f));
        iconParams.gravity = 1;
        iconParams.topMargin = 0;
        content.addView(icon, iconParams);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(14.0f);

        content.addView(this.titleView, titleParams);
        this.messageView.setTextColor(Color.argb(172, 255, 255, 255));
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setMaxLines(4);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
        messageParams.topMargin = dp(8.0f);

        content.addView(this.messageView, messageParams);
        this.settingsButton.setTag("camera.permission.openSettings");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, dp(44.0f));
        buttonParams.gravity = 1;
        buttonParams.topMargin = dp(16.0f);
        buttonParams.leftMargin = dp(18.0f);
        buttonParams.rightMargin = dp(18.0f);

        content.addView(this.settingsButton, buttonParams);
        // Gravity 17 centres a 290dp card inside the panel.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(290.0f), -2, 17);
        panelParams.leftMargin = dp(28.0f);
        panelParams.rightMargin = dp(28.0f);

        panel.addView(content, panelParams);
        cameraPanel = panel;
        // The 1x1 size holds the panel's place until updateAnchor supplies real bounds.
        addView(panel, new FrameLayout.LayoutParams(1, 1));
        LinearLayout banner = new LinearLayout(activity);
        banner.setTag("camera.microphonePermissionBanner");
        banner.setOrientation(0);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(12.0f), dp(8.0f), dp(8.0f), dp(8.0f));
        GradientDrawable bannerBackground = ShapeFactory.solid(Color.argb(242, 30, 30, 30));
        bannerBackground.setCornerRadius((float) dp(8.0f));
        banner.setBackground(bannerBackground);
        banner.setElevation((float) dp(12.0f));
        ImageView micIcon = new ImageView(activity);
        micIcon.setImageResource(android.R.drawable.ic_btn_speak_now);
        micIcon.setColorFilter(-1);
        banner.addView(micIcon, new LinearLayout.LayoutParams(dp(24.0f), dp(24.0f)));
        TextView bannerText = createText(activity, 2131689533, 13.0f, false);
        bannerText.setMaxLines(2);
        LinearLayout.LayoutParams bannerTextParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        bannerTextParams.leftMargin = dp(10.0f);
        bannerTextParams.rightMargin = dp(8.0f);

        banner.addView(bannerText, bannerTextParams);
        View bannerButton = createSettingsButton(activity, microphoneListener);
        bannerButton.setTag("camera.microphonePermissionOpenSettings");

        banner.addView(bannerButton, new LinearLayout.LayoutParams(-2, dp(38.0f)));
        microphoneLayout = banner;
        // Gravity 48 pins the full-width banner to the top edge.
        microphoneParams = new FrameLayout.LayoutParams(-1, -2, 48);
        microphoneParams.leftMargin = dp(16.0f);
        microphoneParams.rightMargin = dp(16.0f);
        microphoneParams.topMargin = dp(12.0f);

        addView(this.microphoneLayout, microphoneParams);
        // In the first updateState call the panel stays hidden for lack of an anchor, and the
        // banner stays hidden because its argument is false.
        suppressed = false;
        updateState(false, false);
    }

    public static TextView createText(MainActivity activity, int resId, float textSize, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(resId);
        text.setTextColor(-1);
        text.setTextSize(textSize);
        text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return text;
    }

    public boolean suppressed;

    public final Button createSettingsButton(MainActivity activity, Runnable onSettings) {
        Button button = new Button(activity);
        button.setText(2131690419);
        button.setTextColor(-1);
        button.setTextSize(13.0f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setPadding(dp(12.0f), 0, dp(12.0f), 0);
        GradientDrawable background = ShapeFactory.solid(Color.argb(40, 255, 255, 255));
        background.setCornerRadius((float) dp(7.0f));
        button.setBackground(background);
        button.setOnClickListener(new ClickAction(onSettings, 7));
        return button;
    }

    /**
     * Example: at density 2.75, 24dp rounds to 66 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * An empty rectangle clears hasAnchor and hides the panel but keeps its previous layout.
     */
    public final void updateAnchor(RectF rect) {
        boolean empty = rect.isEmpty();
        hasAnchor = !empty;
        if (!empty) {
            // Values are clamped to stay on-screen and at least 1 px. Example: left -3.4 becomes
            // 0, and a width of 0.3 rounds to 0 and is raised to 1.
            int left = Math.max(0, Math.round(rect.left));
            int top = Math.max(0, Math.round(rect.top));
            int width = Math.max(1, Math.round(rect.width()));
            int height = Math.max(1, Math.round(rect.height()));
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
            layout.leftMargin = left;
            layout.topMargin = top;
            cameraPanel.setLayoutParams(layout);
        }
        // Uses the same visibility rule as updateState, so either call leaves the panel
        // consistent.
        boolean visible = (suppressed || needsSettings) && hasAnchor;
        cameraPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void updateState(boolean showRationale, boolean microphoneBanner) {
        this.showRationale = showRationale;
        this.microphoneBanner = microphoneBanner;

        // suppressed overrides needsSettings: a suppressed panel still shows, but with the default
        // or rationale texts.
        boolean showSettings = !suppressed && needsSettings;
        titleView.setText(showSettings ? 2131689550 : 2131689536);

        int messageRes;
        // The settings case wins over the rationale case. With needsSettings true, suppressed
        // false and microphoneDenied true, the microphone-denied message is chosen.
        if (showSettings) {
            messageRes = microphoneDenied ? 2131689546 : 2131689549;
        } else if (showRationale) {
            messageRes = 2131690480;
        } else {
            messageRes = 2131689534;
        }
        messageView.setText(messageRes);

        int buttonRes = showSettings ? 2131689537 : (showRationale ? 2131690471 : 2131690475);
        settingsButton.setText(buttonRes);

        int panelVisibility = (suppressed || needsSettings) && hasAnchor ? View.VISIBLE : View.GONE;
        cameraPanel.setVisibility(panelVisibility);

        // Banner and panel states exclude each other. For example, a suppressed or settings-needed
        // state hides the banner even when microphoneBanner is true.
        int bannerVisibility = !suppressed && !needsSettings && microphoneBanner ? View.VISIBLE : View.GONE;
        microphoneLayout.setVisibility(bannerVisibility);

        // The overlay root itself takes no clicks or focus; only its buttons respond.
        setClickable(false);
        setFocusable(false);
    }
}
