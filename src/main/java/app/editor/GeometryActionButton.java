/*
 * Builds one button of the transform toolbar for a named geometry action. The constructor sets a
 * test tag and accessibility settings, and sends clicks to the given ActionRunnable through a
 * ClickActionListener. The eight known action names get a small top-aligned icon with a one-line
 * caption. Any other name gets a larger icon alone and no caption. The icon's image is not set
 * here; the owning toolbar draws it later.
 */
package app.editor;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.input.ClickActionListener;
import app.camera.ConstantLookups;
import ui.ViewUtils;

public final class GeometryActionButton extends FrameLayout {
    public final ImageView icon;
    public final TextView label;
    public final String actionName;
    public int activePointer;
    public final TransformActionBar toolbar;

    public GeometryActionButton(TransformActionBar toolbar, Context context, String action, String description, ActionRunnable actionRunnable) {
        super(context);
        // The icon tint last applied; MIN_VALUE until the first refresh draws the icon.
        this.activePointer = Integer.MIN_VALUE;
        this.toolbar = toolbar;
        this.actionName = action;
        // The eight known actions map to fixed tags; any other name gets a tag built from
        // "photo.geometry.action." and the action name.
        setTag("rotateCounterclockwise".equals(action) ? "photo.geometry.rotateLeft" : "rotate".equals(action) ? "photo.geometry.rotateRight" : "flipHorizontal".equals(action) ? "photo.geometry.flipHorizontal" : "flipVertical".equals(action) ? "photo.geometry.flipVertical" : "geometryReset".equals(action) ? "photo.geometry.reset" : "horizontalCorrection".equals(action) ? "photo.geometry.correction.horizontal" : "verticalCorrection".equals(action) ? "photo.geometry.correction.vertical" : "stretchCorrection".equals(action) ? "photo.geometry.correction.stretch" : ConstantLookups.concatStrings("photo.geometry.action.", action));
        setContentDescription(description);
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(1);
        ClickActionListener onClickAdapter = new ClickActionListener(24, actionRunnable);
        setOnClickListener(onClickAdapter);
        ImageView imageView = new ImageView(context);
        this.icon = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Known geometry actions get a small top icon with a caption below it
        boolean labeled = "rotateCounterclockwise".equals(action) || "rotate".equals(action) || "flipHorizontal".equals(action) || "flipVertical".equals(action) || "geometryReset".equals(action) || "horizontalCorrection".equals(action) || "verticalCorrection".equals(action) || "stretchCorrection".equals(action);
        // Labelled buttons use a 20dp icon with a 4dp top margin; other buttons use a 22dp icon
        // with a different gravity.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(toolbar.dpToPx(labeled ? 20.0f : 22.0f), toolbar.dpToPx(labeled ? 20.0f : 22.0f), labeled ? 49 : 17);
        if (labeled) {
            layoutParams.topMargin = toolbar.dpToPx(4.0f);
        }
        addView(imageView, layoutParams);
        if (labeled) {
            TextView textView = new TextView(context);
            this.label = textView;
            textView.setText(description);
            textView.setTextColor(-1);
            // The caption is 8sp and one line, in a 44 by 18dp box 3dp above the bottom edge.
            textView.setTextSize(8.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            textView.setLetterSpacing(0.0f);
            textView.setMaxLines(1);
            ViewUtils.applyTextStyle(textView, 7);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(toolbar.dpToPx(44.0f), toolbar.dpToPx(18.0f), 81);
            layoutParams2.bottomMargin = toolbar.dpToPx(3.0f);
            addView(textView, layoutParams2);
            return;
        }
        // The label stays null for actions without a caption, so code reading it must handle null.
        this.label = null;
    }
}
