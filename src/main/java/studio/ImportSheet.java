package studio;

import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mm.camera.editor.ImageStudioActivity;

/**
 * The sheet that takes an image from the picker (request 7202) for the cutout tool. It waits for
 * the image, holds it with the blur choice, and its confirm button starts the render.
 */
public final class ImportSheet extends FrameLayout {
    public final ImageStudioActivity activity;
    public final TextView confirm;
    public Uri image;
    public boolean blurred;
    public boolean awaitingImage = true;

    public ImportSheet(ImageStudioActivity activity) {
        super(activity);
        this.activity = activity;
        setClickable(true);
        confirm = new TextView(activity);
        confirm.setGravity(Gravity.CENTER);
        confirm.setEnabled(false);
        confirm.setOnClickListener(v -> activity.startPicking());
        addView(confirm, new LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    public TextView confirmButton() {
        return confirm;
    }

    public boolean isAwaitingImage() {
        return awaitingImage;
    }

    public void importImage(Uri uri, boolean blurred) {
        this.image = uri;
        this.blurred = blurred;
        awaitingImage = false;
        confirm.setEnabled(true);
    }

    public void handleBack() {
        dismiss();
    }

    public void dismiss() {
        if (activity.cutoutSheet == this) activity.cutoutSheet = null;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
