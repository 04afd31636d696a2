/*
 * Shows exactly one captured item, either a photo bitmap or a video file, in a full-screen dialog
 * with a title, a close control, a hint and a finish button. `show()` sets the window to full size
 * and edge to edge, parks the content one screen height below view and posts a task for it.
 * `dismissAnimated` slides the content down and then hands over to `dismissAndNotify`. That method
 * releases the media, closes the dialog and then either calls `onPrimaryAction` at once or posts a
 * delayed task for a discarded close. The dialog owns the media and releases it at most once.
 * `decodeScaledPhoto` is a standalone helper that turns JPEG-style bytes into a downsampled,
 * upright bitmap.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public final class TrialPreviewDialog extends Dialog {
    private static final int TOP_BAR_HEIGHT_DP = 40;
    private static final int CLOSE_CONTROL_SIZE_DP = 44;
    private static final int BOTTOM_PANEL_VERTICAL_PADDING_DP = 12;
    private static final int PRIMARY_BUTTON_HEIGHT_DP = 52;
    private static final int SLIDE_DURATION_MS = 320;
    private static final int FINISH_DELAY_MS = 250;
    /**
     * This is the easing curve for the downward dismiss slide. It is static, so one instance is
     * shared by every dialog.
     */
    public static final PathInterpolator slideInterpolator = new PathInterpolator(.32f, .72f, 0f, 1f);

    public final Activity activity;
    public final String label;
    public final Bitmap photo;
    public final File videoFile;
    public final PickerCallback listener;

    public FrameLayout container;
    public VideoView videoView;
    public TextView titleView;
    public Button closeButton;
    public LinearLayout bottomPanel;
    /**
     * `releaseMedia` latches this flag, so stopping playback, recycling the bitmap and deleting
     * the file happen only once, even though both `onStop` and the dismiss path call it.
     */
    public boolean released;
    /**
     * This flag is set once and never cleared, so any further close request during or after the
     * slide is ignored.
     */
    public boolean dismissing;

    public TrialPreviewDialog(
            Activity activity,
            String label,
            Bitmap photo,
            File videoFile,
            PickerCallback listener) {
        super(activity);
        // The label is shown both as the title and as the media's content description, so it must
        // be non-empty.
        if (activity == null || label == null || label.isEmpty()) {
            throw new IllegalArgumentException("Trial preview activity and camera are required");
        }
        // Comparing the two null tests rejects both "neither" and "both": only a photo without a
        // file, or a file without a photo, passes.
        if ((photo == null) == (videoFile == null)) {
            throw new IllegalArgumentException("Trial preview requires exactly one media item");
        }
        this.activity = activity;
        this.label = label;
        this.photo = photo;
        this.videoFile = videoFile;
        this.listener = listener;
    }

    public static TrialPreviewDialog forVideo(
            Activity activity,
            String label,
            File videoFile,
            PickerCallback listener) {
        // A missing path, a directory or a zero-byte recording fails here, before any dialog is
        // built.
        if (videoFile == null || !videoFile.isFile() || videoFile.length() <= 0) {
            throw new IllegalArgumentException("Trial video is unavailable");
        }
        return new TrialPreviewDialog(activity, label, null, videoFile, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is set, so this call must stay ahead
        // of `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = activity;

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);

        // The constructor guarantees that exactly one item is present, so `videoFile` is non-null
        // in the else branch.
        if (photo != null) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(photo);
            image.setContentDescription(label);
            container.addView(image, new FrameLayout.LayoutParams(-1, -1));
        } else {
            videoView = new VideoView(context);
            videoView.setVideoPath(videoFile.getAbsolutePath());
            // Passing false hides the fast-forward and rewind buttons on the playback controls.
            final MediaController controller = new MediaController(context, false);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setOnPreparedListener(new PlaybackPreparedListener(this, 1));
            videoView.setContentDescription(label);
            container.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
        }

        closeButton = new Button(context);
        closeButton.setText("×");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(24);
        closeButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setPadding(0, 0, 0, dp(2));
        closeButton.setMinWidth(0);
        closeButton.setMinHeight(0);
        StateListDrawable closeBackground = new StateListDrawable();
        closeBackground.addState(new int[] {android.R.attr.state_pressed},
                roundedBackground(Color.argb(235, 65, 65, 65)));
        closeBackground.addState(new int[0], roundedBackground(Color.argb(205, 36, 36, 36)));
        // The 2dp inset on each side makes a 44dp control draw a 40dp pill while its touch area
        // stays 44dp.
        closeButton.setBackground(new InsetDrawable(closeBackground, dp(2)));
        closeButton.setContentDescription(context.getString(R.string.picker_camera_close));
        closeButton.setOnClickListener(new PreviewClickListener(this, 0));
        container.addView(closeButton, new FrameLayout.LayoutParams(
                dp(CLOSE_CONTROL_SIZE_DP),
                dp(CLOSE_CONTROL_SIZE_DP),
                Gravity.TOP | Gravity.START));

        titleView = new TextView(context);
        titleView.setText(label);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(titleView, new FrameLayout.LayoutParams(-1, dp(TOP_BAR_HEIGHT_DP), Gravity.TOP));

        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView hint = new TextView(context);
        hint.setText(R.string.picker_trial_preview_hint);
        hint.setTextColor(Color.argb(173, 255, 255, 255));
        hint.setTextSize(13f);
        hint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hint.setGravity(Gravity.CENTER);
        hint.setMaxLines(3);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.setMargins(0, 0, 0, dp(BOTTOM_PANEL_VERTICAL_PADDING_DP));
        bottomPanel.addView(hint, hintParams);

        Button finishButton = new Button(context);
        finishButton.setText(R.string.picker_trial_finish);
        finishButton.setTextColor(Color.BLACK);
        finishButton.setTextSize(17);
        finishButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        finishButton.setGravity(Gravity.CENTER);
        finishButton.setAllCaps(false);
        finishButton.setMinHeight(0);
        finishButton.setMinWidth(0);
        finishButton.setPadding(dp(18), 0, dp(18), 0);
        StateListDrawable finishBackground = new StateListDrawable();
        finishBackground.addState(new int[] {android.R.attr.state_pressed},
                roundedBackground(Color.rgb(218, 218, 218)));
        // As an ARGB int, -1 is 0xFFFFFFFF, so the unpressed finish button is opaque white.
        finishBackground.addState(new int[0], roundedBackground(-1));
        finishButton.setBackground(finishBackground);
        finishButton.setOnClickListener(new PreviewClickListener(this, 1));
        bottomPanel.addView(finishButton, new LinearLayout.LayoutParams(
                -1, dp(PRIMARY_BUTTON_HEIGHT_DP)));
        container.addView(bottomPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(container);
        // Touches outside the content do not close the dialog, so every close goes through the
        // buttons, the key listener or `dismiss`.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogKeyListener(this, 6));
    }

    @Override
    public void dismiss() {
        // A plain `dismiss` call is routed through the animated path as a non-discarding close, so
        // it still releases the media and calls `onPrimaryAction`.
        dismissAnimated(false);
    }

    public void dismissAnimated(boolean discarded) {
        if (dismissing) {
            return;
        }
        dismissing = true;
        // Disabling the close button blocks a second tap while the slide runs, in addition to the
        // `dismissing` latch.
        if (closeButton != null) {
            closeButton.setEnabled(false);
        }
        Runnable hide = () -> dismissAndNotify(this, discarded);
        // When there is no attached container, for example before `onCreate` or once the window is
        // gone, there is nothing to animate, so the dialog closes at once.
        if (container == null || !container.isAttachedToWindow()) {
            hide.run();
            return;
        }
        // The slide distance is the larger of the content height and the screen height, so the
        // content leaves the screen fully. With a 2400px container on a 2340px screen, it moves
        // 2400px.
        float end = Math.max(container.getHeight(),
                activity.getResources().getDisplayMetrics().heightPixels);
        container.animate().translationY(end).setDuration(SLIDE_DURATION_MS)
                .setInterpolator(slideInterpolator)
                .setListener(new Animations.ViewOps(8, hide)).start();
    }

    /**
     * This reaches `Dialog.dismiss` directly, because the overridden `dismiss` would re-enter
     * `dismissAnimated`, and the `dismissing` latch would turn that call into a no-op.
     */
    private void dismissDialog() {
        super.dismiss();
    }

    /**
     * The listener is read first and the media is released before the window closes. The
     * `isShowing` test keeps a dialog that is not showing from being dismissed again.
     */
    public static void dismissAndNotify(TrialPreviewDialog dialog, boolean discarded) {
        PickerCallback callback = dialog.listener;
        dialog.releaseMedia();
        if (dialog.isShowing()) {
            dialog.dismissDialog();
        }
        if (callback == null) {
            return;
        }
        // A discarded close delays the callback by 250 ms through a task posted on the activity's
        // decor view, not on this dialog's view. Any other close calls `onPrimaryAction`
        // synchronously.
        if (discarded) {
            dialog.activity.getWindow().getDecorView().postDelayed(
                    new ViewTaskRunnable(2, callback), FINISH_DELAY_MS);
        } else {
            callback.onPrimaryAction();
        }
    }

    @Override
    public void onStop() {
        // Releasing the media here covers a dialog that stops without going through the dismiss
        // path.
        releaseMedia();
        super.onStop();
    }

    public void releaseMedia() {
        if (released) {
            return;
        }
        released = true;
        if (videoView != null) {
            // Stopping playback and detaching the controller comes before the file deletion below,
            // which removes the file being played.
            videoView.stopPlayback();
            videoView.setMediaController(null);
        }
        // The dialog recycles the bitmap it was given, so callers must not draw or reuse it
        // afterwards.
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
        }
        // If the delete fails at once, the file is registered for deletion when the virtual
        // machine exits.
        if (videoFile != null && videoFile.exists() && !videoFile.delete()) {
            videoFile.deleteOnExit();
        }
    }

    public GradientDrawable roundedBackground(int color) {
        GradientDrawable drawable = Messages.ShapeFactory.createFilled(color);
        // A radius far larger than half of any control's height gives fully rounded ends, which
        // makes a pill or a circle.
        drawable.setCornerRadius(dp(999));
        return drawable;
    }

    public int dp(float value) {
        // Results are rounded to whole pixels. For example, 44dp at density 2.75 is 121px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            // Immersive flags are applied before `super.show`, so they are in place when the
            // window first appears.
            CameraPhotoUtils.applyImmersiveWindow(window, false);
        }
        super.show();
        Window shown = getWindow();
        if (shown == null) {
            return;
        }
        // The window is transparent, fills the screen, gravity FILL, and adds no dim, so only the
        // black container is seen.
        shown.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = shown.getAttributes();
        params.width = -1;
        params.height = -1;
        params.gravity = Gravity.FILL;
        params.dimAmount = 0f;
        shown.setAttributes(params);
        CameraPhotoUtils.setupEdgeToEdge(shown, new app.input.CallbackDispatcher(25, this), false);
        // The content starts one screen height below view, and the posted task runs on a later
        // pass of the main thread's queue.
        container.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels);
        container.post(new ViewTaskRunnable(1, this));
    }

    /**
     * The method throws `IOException` for empty bytes, non-positive bounds, unreadable dimensions,
     * a failed decode or a failed orientation step. On a throw no bitmap is left unrecycled.
     */
    public static Bitmap decodeScaledPhoto(byte[] bytes, int maxWidth, int maxHeight)
            throws IOException {
        if (bytes == null || bytes.length == 0 || maxWidth <= 0 || maxHeight <= 0) {
            throw new IOException("Trial photo is unavailable");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This bounds-only pass fills in `outWidth` and `outHeight` without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Trial photo dimensions are invalid");
        }

        // Smallest power-of-two sample size that fits the photo within the requested bounds.
        int sampleSize = -1;
        // With integer division, a 4000x3000 photo fitted into 1080x1920 fails at 1 and at 2, then
        // fits at 4 (1000x750). Any int dimension divided by 2^30 is at most 1, so the fit test
        // succeeds by then and the guard only stops doubling into overflow.
        int candidate = 1;
        while (true) {
            if (bounds.outWidth / candidate <= maxWidth
                    && bounds.outHeight / candidate <= maxHeight) {
                sampleSize = candidate;
                break;
            }
            if (candidate > Integer.MAX_VALUE / 2) {
                break;
            }
            candidate *= 2;
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Each pixel is decoded at full 32-bit colour with alpha.
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decode.inSampleSize = sampleSize;
        Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (original == null) {
            throw new IOException("Trial photo could not be decoded");
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // EXIF data is read from a second stream over the same bytes, because the decoded
            // bitmap carries no orientation.
            orientation = new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            // A malformed optional EXIF payload must not block preview.
        }
        Bitmap oriented;
        try {
            oriented = applyExifOrientation(orientation, original);
        } catch (RuntimeException | OutOfMemoryError failure) {
            original.recycle();
            throw new IOException("Trial photo orientation could not be applied", failure);
        }
        // For the normal orientation the same instance comes back, and it must not be recycled.
        if (oriented != original) {
            original.recycle();
        }
        return oriented;
    }

    /**
     * Rotations by 90 or 270 degrees, and transpose or transverse, swap the result's dimensions.
     * For example, 4000x3000 with ORIENTATION_ROTATE_90 becomes 3000x4000. Filtering is on, for
     * smooth resampling.
     */
    public static Bitmap applyExifOrientation(int orientation, Bitmap original) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            // Transpose is a 90° rotation followed by a horizontal mirror. Transverse below uses
            // -90°.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            // Normal, undefined or unknown values return the input unchanged, and no copy is made.
            default:
                return original;
        }
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
                matrix, true);
    }

}
