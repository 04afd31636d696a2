package app.camera;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mm.camera.MainActivity;
import com.mm.camera.R;

/**
 * The body of SettingsSheet: a dark sheet with rounded top corners, a 56dp close bar (ToolbarView in
 * close mode, running closeAction) and below it the ExposureOverlay controls, which scroll when they
 * are taller than the sheet. CallbackDispatcher 13 pads the scroll area by the bottom window inset.
 */
public final class ExpandablePanel extends FrameLayout {
    public final ToolbarView closeBar;
    public final ExposureOverlay content;
    public final ScrollView scrollView;

    public ExpandablePanel(MainActivity activity, CameraController controller, int frameRate, boolean showsAdvanced,
                           Runnable closeAction) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(SettingsSheetView.SHEET_BACKGROUND_COLOR);
        float radius = 18f * density;
        background.setCornerRadii(new float[] {radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        setBackground(background);
        int barHeight = Math.round(56f * density);
        closeBar = new ToolbarView(activity, R.string.camera_settings, closeAction, true, "settings.sheet.close");
        addView(closeBar, new FrameLayout.LayoutParams(-1, barHeight));
        content = new ExposureOverlay(activity, controller, frameRate, showsAdvanced);
        scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        // The controls start below the close bar, so the bar never covers them.
        scrollParams.topMargin = barHeight;
        addView(scrollView, scrollParams);
    }
}
