/*
 * Full-screen tool picker: a header with a close button and centred title, then a scrollable tool
 * grid, with a dimmed progress overlay stacked over the grid. setActive switches between idle and
 * busy, disabling the close button and every tool view and showing the overlay. While busy,
 * updateCounter rewrites the overlay label with a clamped index and total. showToast reports
 * messages both as a toast and as an accessibility announcement.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.camera.ProtectedResources;
import app.editor.DrawableFactory;
import app.input.ClickActionListener;

import com.mm.camera.editor.ImageStudioActivity;

import java.io.IOException;
import java.io.InputStream;

public final class Toolbox extends FrameLayout {
    public static final int backgroundColor = Color.rgb(14, 13, 16);

    public final ToolboxView toolGrid;
    public final ImageButton closeButton;
    public final TextView loadingLabel;
    public final FrameLayout loadingOverlay;
    public StudioCallbacks listener;
    /**
     * True while busy; updateCounter does nothing unless it is set.
     */
    public boolean active;
    /**
     * Total shown by the counter, at least 1 while active and reset to 0 on deactivation.
     */
    public int pageCount;

    public Toolbox(ImageStudioActivity activity) {
        super(activity);
        setBackgroundColor(backgroundColor);
        setTag("imageStudio.toolbox");
        setContentDescription(activity.getString(2131689757));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(-1, -1));

        FrameLayout header = new FrameLayout(activity);
        header.setBackgroundColor(backgroundColor);
        content.addView(header, new LinearLayout.LayoutParams(-1, dp(76.0f)));

        String closeLabel = activity.getString(2131689763);
        ImageButton button = new ImageButton(getContext());
        button.clearColorFilter();
        String iconPath = "CCDCamera/Resources/UIAssets/ImageStudioToolbox/".concat("Common/toolbox_close.png");
        BitmapDrawable icon;
        // Try-with-resources closes the stream; an IOException, a RuntimeException or a bitmap
        // that fails to decode each leave icon null and select the fallback below.
        try (InputStream stream = ProtectedResources.openResource(getContext(), iconPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                icon = null;
            } else {
                Resources resources = getResources();
                icon = new BitmapDrawable(resources, bitmap);
            }
        } catch (IOException | RuntimeException e) {
            icon = null;
        }
        if (icon != null) {
            button.setImageDrawable(icon);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 12dp padding on each side of the 44dp button leaves a 20dp area for the scaled icon.
            button.setPadding(dp(12.0f), dp(12.0f), dp(12.0f), dp(12.0f));
        } else {
            // Fall back to the platform close icon when the asset can't be loaded
            button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            button.setColorFilter(Color.WHITE);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setPadding(0, 0, 0, 0);
        }
        ColorStateList rippleColor = ColorStateList.valueOf(Color.argb(34, 255, 255, 255));
        GradientDrawable rippleMask = DrawableFactory.solid(Color.WHITE);
        // A 22dp radius on a 44dp button makes the ripple mask a circle.
        rippleMask.setCornerRadius(dp(22.0f));
        button.setBackground(new RippleDrawable(rippleColor, null, rippleMask));
        button.setContentDescription(closeLabel);
        button.setTag("imageStudio.toolbox.close");
        button.setClickable(true);
        button.setFocusable(true);
        closeButton = button;
        closeButton.setOnClickListener(new ClickActionListener(23, this));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(44.0f), dp(44.0f), Gravity.START | Gravity.CENTER_VERTICAL);
        closeLp.leftMargin = dp(10.0f);
        header.addView(closeButton, closeLp);

        TextView title = createLabel(activity.getString(2131690153), 18.0f);
        title.setGravity(Gravity.CENTER);
        title.setTag("imageStudio.toolbox.title");
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-1, dp(44.0f), Gravity.CENTER);
        // 78dp side margins keep the centred title clear of the close button, which ends at 10 +
        // 44 = 54dp.
        titleLp.leftMargin = dp(78.0f);
        titleLp.rightMargin = dp(78.0f);
        header.addView(title, titleLp);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(23, 255, 255, 255));
        // Height 1 is one pixel, not a dp value, so the line stays a hairline on every density.
        header.addView(divider, new FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM));

        FrameLayout gridFrame = new FrameLayout(activity);
        // Zero height with weight 1 gives the grid area all the space below the 76dp header.
        content.addView(gridFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        this.toolGrid = new ToolboxView(activity, new MultiSourceDelegate(7, this));

        NestedScrollView scrollView = new NestedScrollView(activity);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        // Fill viewport stretches a short grid to the visible height, while the wrap-content grid
        // can still grow past it and scroll.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollView.addView(this.toolGrid, new FrameLayout.LayoutParams(-1, -2));
        gridFrame.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout progressOverlay = new FrameLayout(activity);
        progressOverlay.setBackgroundColor(Color.argb(174, 0, 0, 0));
        // Clickable and focusable so taps on the overlay are consumed instead of reaching the tool
        // grid beneath it.
        progressOverlay.setClickable(true);
        progressOverlay.setFocusable(true);
        progressOverlay.setVisibility(GONE);

        LinearLayout dialog = new LinearLayout(activity);
        dialog.setOrientation(LinearLayout.HORIZONTAL);
        dialog.setGravity(Gravity.CENTER_VERTICAL);
        dialog.setPadding(dp(18.0f), 0, dp(18.0f), 0);
        GradientDrawable dialogBackground = new GradientDrawable();
        dialogBackground.setColor(Color.rgb(40, 39, 43));
        dialogBackground.setCornerRadius(dp(8.0f));
        dialog.setBackground(dialogBackground);

        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        dialog.addView(spinner, new LinearLayout.LayoutParams(dp(26.0f), dp(26.0f)));

        this.loadingLabel = createLabel(activity.getString(2131689888), 13.0f);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.leftMargin = dp(14.0f);
        dialog.addView(this.loadingLabel, labelLp);

        progressOverlay.addView(dialog, new FrameLayout.LayoutParams(-2, dp(72.0f), Gravity.CENTER));
        // Added after the scroll view so the overlay draws above it in the frame.
        gridFrame.addView(progressOverlay, new FrameLayout.LayoutParams(-1, -1));
        this.loadingOverlay = progressOverlay;
    }

    // Locks the toolbox and shows the progress overlay while busy
    public final void setActive(boolean active) {
        this.active = active;
        // Leaving the busy state clears the page total so the next run starts fresh.
        if (!active) {
            this.pageCount = 0;
        }
        this.closeButton.setEnabled(!active);
        for (Object toolView : this.toolGrid.toolViews) {
            ((View) toolView).setEnabled(!active);
        }
        this.loadingOverlay.setVisibility(active ? VISIBLE : GONE);
    }

    public final TextView createLabel(String text, float textSize) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(textSize);
        label.setIncludeFontPadding(false);
        label.setLetterSpacing(0.0f);
        // Style 1 is Typeface.BOLD.
        label.setTypeface(Typeface.create("sans-serif", 1));
        return label;
    }

    public final void showToast(String message, String detail) {
        // A null or blank detail shows the message alone; otherwise message and detail are joined
        // with a newline.
        String text = (detail == null || detail.trim().isEmpty()) ? message : DrawableFactory.join(message, "\n", detail);
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        // Announces the same text so screen readers report it too.
        announceForAccessibility(text);
    }

    public final int dp(float value) {
        // Rounds dp × density to whole pixels, e.g. 76dp at density 3 is 228.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void updateCounter(int index, int total) {
        // Counter updates arriving after setActive(false) are ignored.
        if (!this.active) {
            return;
        }
        // The total is raised to at least 1 and the index clamped to 0..total: index 5 of total 3
        // formats with 3 and 3, index -1 of total 0 with 0 and 1.
        this.pageCount = Math.max(1, total);
        this.loadingLabel.setText(getContext().getString(2131689889, Integer.valueOf(Math.max(0, Math.min(index, this.pageCount))), Integer.valueOf(this.pageCount)));
    }
}
