/*
 * Builds one square cell of the output-photo strip. A center-cropped ClippedImageView fills the
 * cell, and a hidden delete overlay is stacked above it, holding a small red circular "×" label in
 * the top-right corner. Clicks on both views go to ClickActionListener and ClickHandler2, which
 * each receive this cell and outputId. The thumbnail's handler also receives the delete overlay.
 */
package app.editor;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.ClickActionListener;
import app.camera.ClickHandler2;
import app.strings.StringResources;

public final class OutputPhotoThumbnail extends FrameLayout {
    /**
     * The constructor never assigns this, so it stays null until set from outside.
     */
    public String photoId;
    public final ThumbnailStrip factory;
    public final ClippedImageView thumbnail;

    public OutputPhotoThumbnail(ThumbnailStrip factory, String outputId) {
        super(factory.getContext());
        this.factory = factory;
        setClipChildren(true);
        setClipToPadding(true);
        // Both sides are factory.dp(44). The LinearLayout params only take effect when the cell is
        // added to a LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(factory.dp(44), factory.dp(44)));

        thumbnail = new ClippedImageView(getContext(), 1);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setTag("imageStudio.output.photo." + outputId);
        // -1 by -1 is MATCH_PARENT, so the image fills the whole cell.
        addView(thumbnail, new LayoutParams(-1, -1));

        FrameLayout deleteFrame = new FrameLayout(getContext());
        TextView deleteText = factory.createLabel(18, 18, "×");
        deleteText.setTextSize(16);
        deleteText.setIncludeFontPadding(false);
        deleteText.setTextColor(Color.WHITE);
        GradientDrawable deleteBg = new GradientDrawable();
        deleteBg.setShape(GradientDrawable.OVAL);
        deleteBg.setColor(0xFFEB403B);
        deleteText.setBackground(deleteBg);
        FrameLayout.LayoutParams labelParams = new LayoutParams(factory.dp(18),
                factory.dp(18), Gravity.TOP | Gravity.RIGHT);
        labelParams.topMargin = factory.dp(3);
        labelParams.rightMargin = factory.dp(3);
        deleteFrame.addView(deleteText, labelParams);
        // The overlay is as large as the cell and is added after the thumbnail. When visible it
        // sits on top and takes taps anywhere on the cell, not only on the small circle.
        addView(deleteFrame, new LayoutParams(factory.dp(44), factory.dp(44),
                Gravity.TOP | Gravity.RIGHT));
        deleteFrame.setVisibility(GONE);
        deleteFrame.setTag("imageStudio.output.deletePhoto");
        deleteFrame.setContentDescription(StringResources.getString(getContext(), "image_studio.delete_photo"));
        deleteFrame.setOnClickListener(new ClickActionListener(20, this, outputId));
        thumbnail.setOnClickListener(new ClickHandler2(this, outputId, deleteFrame, 7));
    }

}
