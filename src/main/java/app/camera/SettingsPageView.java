/*
 * Builds one settings page as a FrameLayout with a 56 dp toolbar pinned at the top and a
 * ScrollView below it that holds the given content view. The toolbar gets the passed runnable
 * along with its other arguments.
 */
package app.camera;

import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mm.camera.SettingsActivity;

public final class SettingsPageView extends FrameLayout {
    public final String title;

    public final ToolbarView backButton;

    public final CameraControlView content;

    public final ScrollView scrollView;

    public SettingsPageView(SettingsActivity context, String title, int i, CameraControlView cameraControlView, Runnable runnable) {
        super(context);
        this.title = title;
        this.content = cameraControlView;
        ToolbarView toolbarView = new ToolbarView(context, i, runnable, false, "settings.backButton");
        this.backButton = toolbarView;
        // -16777216 is opaque black, 0xFF000000.
        setBackgroundColor(-16777216);
        // 56 dp is converted to pixels by screen density and rounded, so density 2.75 gives 154
        // px. The same value sets the toolbar height and the scroll view's top margin, which keeps
        // the toolbar from covering the content.
        int i2 = Math.round(context.getResources().getDisplayMetrics().density * 56);
        addView(toolbarView, new FrameLayout.LayoutParams(-1, i2));
        ScrollView scrollView = new ScrollView(context);
        this.scrollView = scrollView;
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // 2 is View.OVER_SCROLL_NEVER, so no overscroll glow is shown.
        scrollView.setOverScrollMode(2);
        // The content view matches the width and wraps its height, so it can grow taller than the
        // viewport and scroll.
        scrollView.addView(cameraControlView, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layoutParams.topMargin = i2;
        addView(scrollView, layoutParams);
    }
}
