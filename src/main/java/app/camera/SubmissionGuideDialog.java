/*
 * A dialog anchored to the bottom of the screen that guides the user through submitting a sample
 * to an author. It shows the author's icon and key, the sample title and subtitle, four
 * instruction bullets, one button per author platform and a done button. onCreate builds the whole
 * view tree in code inside a ScrollView. show then sets the window's width, bottom gravity,
 * dimming and a rounded dark background. Sizes are given in dp and converted with toPx using the
 * activity's display density.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import Messages.ShapeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class SubmissionGuideDialog extends Dialog {
    public final AuthorIndex guide;
    public final Activity activity;
    public final String title;
    public final String subtitle;

    public SubmissionGuideDialog(Activity activity, String title, String subtitle, AuthorIndex guide) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.guide = guide;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be requested before setContentView, which onCreate calls last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView = new ScrollView(this.activity);
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(this.toPx(24.0f), this.toPx(24.0f), this.toPx(24.0f), this.toPx(24.0f));
        // The tags let the content and the done button be found with findViewWithTag.
        content.setTag("camera.sample.submissionGuide");
        // The content matches the scroll view's width and wraps its height, so a long guide
        // scrolls.
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout header = new LinearLayout(this.activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this.activity);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The icon is read from CCDCamera/Resources/ plus the author's icon path; if that fails,
        // the icon stays empty and the dialog still builds.
        try (InputStream stream = ProtectedResources.openResource(this.activity, "CCDCamera/Resources/".concat(this.guide.author.iconPath))) {
            icon.setImageDrawable(Drawable.createFromStream(stream, null));
        } catch (IOException ignored) {}
        header.addView(icon, new LinearLayout.LayoutParams(this.toPx(58.0f), this.toPx(58.0f)));
        LinearLayout headerText = new LinearLayout(this.activity);
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setPadding(this.toPx(14.0f), 0, 0, 0);
        TextView authorLabel = this.createTextView(22.0f, -1, this.activity.getString(2131690746), true);
        TextView authorKey = this.createTextView(14.0f, Color.argb(160, 255, 255, 255), this.guide.key, true);
        headerText.addView(authorLabel);
        headerText.addView(authorKey);
        // Zero width with weight 1 lets the text column take all the space to the right of the 58
        // dp icon.
        header.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        content.addView(header);
        String sampleDescription = this.title;
        // The subtitle is added only when it is non-empty, joined through ShapeFactory.join with a
        // spaced middle dot.
        if (this.subtitle != null && !this.subtitle.isEmpty()) {
            sampleDescription = ShapeFactory.join(sampleDescription, " \u00b7 ", this.subtitle);
        }
        TextView sampleLabel = this.createTextView(13.0f, Color.argb(180, 255, 255, 255), sampleDescription, true);
        sampleLabel.setPadding(this.toPx(10.0f), this.toPx(7.0f), this.toPx(10.0f), this.toPx(7.0f));
        // A faint white fill (alpha 20 of 255) with 6 dp corners and no stroke forms a pill behind
        // the sample line.
        sampleLabel.setBackground(this.createRoundedBackground(Color.argb(20, 255, 255, 255), 6.0f, 0, 0));
        LinearLayout.LayoutParams sampleLabelParams = new LinearLayout.LayoutParams(-2, -2);
        sampleLabelParams.topMargin = this.toPx(20.0f);
        sampleLabelParams.bottomMargin = this.toPx(18.0f);
        content.addView(sampleLabel, sampleLabelParams);
        this.addBulletItem(content, this.activity.getString(2131690745));
        // This bullet's string is formatted with the author key.
        this.addBulletItem(content, this.activity.getString(2131690743, this.guide.key));
        this.addBulletItem(content, this.activity.getString(2131690741));
        this.addBulletItem(content, this.activity.getString(2131690744));
        LinearLayout buttonRow = new LinearLayout(this.activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons share the row equally by weight, and each one after the first gets a 10 dp left
        // margin.
        for (AuthorPlatform platform : (List<AuthorPlatform>) this.guide.platforms) {
            TextView button = this.createTextView(14.0f, -16777216, platform.title, true);
            button.setGravity(Gravity.CENTER);
            button.setBackground(this.createRoundedBackground(-1, 8.0f, 0, 0));
            button.setOnClickListener(v -> {
                // The dialog closes only when the platform has pairing candidates, but the open
                // attempt runs in either case.
                if (!AuthorIntentLauncher.communityPairingCandidates(platform).isEmpty()) {
                    this.dismiss();
                }
                AuthorIntentLauncher.openCommunityPairing(this.activity, platform);
            });
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, this.toPx(46.0f), 1.0f);
            if (buttonRow.getChildCount() > 0) {
                buttonParams.leftMargin = this.toPx(10.0f);
            }
            buttonRow.addView(button, buttonParams);
        }
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, -2);
        buttonRowParams.topMargin = this.toPx(20.0f);
        content.addView(buttonRow, buttonRowParams);
        TextView done = this.createTextView(16.0f, -1, this.activity.getString(2131690742), true);
        done.setTag("camera.sample.submissionDone");
        done.setGravity(Gravity.CENTER);
        done.setBackground(this.createRoundedBackground(Color.argb(28, 255, 255, 255), 8.0f, 0, 0));
        done.setOnClickListener(ignoredView -> this.dismiss());
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(-1, this.toPx(46.0f));
        doneParams.topMargin = this.toPx(10.0f);
        content.addView(done, doneParams);
        this.setContentView(scrollView);
    }

    @Override
    public final void show() {
        super.show();
        Window window = this.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the rounded corners of the decor background set
        // below show through.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 92% of the screen; for example, 1080 px gives 993.6, rounded to 994 px. The
        // height wraps the content.
        params.width = Math.round(this.activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
        params.height = -2;
        // 80 is Gravity.BOTTOM, and flag 2 (FLAG_DIM_BEHIND) darkens whatever is behind the dialog
        // by dimAmount 0.64.
        params.gravity = 80;
        params.dimAmount = 0.64f;
        window.addFlags(2);
        window.setAttributes(params);
        // A near-black background with 12 dp corners and a 1 dp faint white stroke.
        window.getDecorView().setBackground(this.createRoundedBackground(Color.rgb(14, 14, 14), 12.0f, 1, Color.argb(36, 255, 255, 255)));
    }

    /**
     * Appends a row with a 24 dp plus sign and the wrapping item text beside it; rows are spaced
     * 12 dp apart.
     */
    public final void addBulletItem(LinearLayout parent, String itemText) {
        LinearLayout row = new LinearLayout(this.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        TextView symbol = this.createTextView(16.0f, -1, "+", true);
        symbol.setGravity(Gravity.CENTER);
        row.addView(symbol, new LinearLayout.LayoutParams(this.toPx(24.0f), this.toPx(24.0f)));
        TextView text = this.createTextView(15.0f, Color.argb(195, 255, 255, 255), itemText, false);
        // Adds 3 dp of extra line spacing, converted to pixels, and keeps the multiplier at 1.
        text.setLineSpacing(this.toPx(3.0f), 1.0f);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textParams.leftMargin = this.toPx(10.0f);
        row.addView(text, textParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = this.toPx(12.0f);
        parent.addView(row, rowParams);
    }

    public final TextView createTextView(float textSize, int color, String text, boolean bold) {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL.
        view.setTypeface(Typeface.create("sans-serif", bold ? 1 : 0));
        return view;
    }

    /**
     * Radius and stroke width are given in dp; a stroke width of 0 or less draws no border.
     */
    public final GradientDrawable createRoundedBackground(int color, float radiusDp, int strokeWidthDp, int strokeColor) {
        GradientDrawable drawable = ShapeFactory.solid(color);
        drawable.setCornerRadius(this.toPx(radiusDp));
        if (strokeWidthDp > 0) {
            drawable.setStroke(this.toPx(strokeWidthDp), strokeColor);
        }
        return drawable;
    }

    public final int toPx(float dp) {
        // Rounds to the nearest pixel; for example, 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * this.activity.getResources().getDisplayMetrics().density);
    }
}
