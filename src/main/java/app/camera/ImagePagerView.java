/*
 * Full-screen pager for a list of media items. It keeps three page views (previous, current and
 * next) side by side inside one sliding frame, and rebinds them whenever the current index
 * changes. bindPages fills the pages from items, either from an in-memory bitmap cache or by
 * queueing a background decode that goes through loadBitmap, which samples the image down and
 * applies its EXIF orientation. onInterceptTouchEvent and onTouchEvent sort a drag into horizontal
 * paging, a downward dismiss drag, or a pan of a zoomed image. On release they animate through
 * animateTo to a page switch, a dismiss or a snap back. Drag, dismiss and overlay state reach the
 * hosting activity through callback.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class ImagePagerView extends ViewGroup {
    /**
     * Used for the page-switch and completed-dismiss animations on release; exitInterpolator is
     * used only when an unfinished dismiss drag springs back.
     */
    public static final PathInterpolator enterInterpolator = new PathInterpolator(0.32f, 0.72f, 0.0f, 1.0f);
    public static final PathInterpolator exitInterpolator = new PathInterpolator(0.20f, 0.82f, 0.20f, 1.0f);

    /**
     * Two worker threads decode previews off the UI thread; execute may throw
     * RejectedExecutionException, which bindPages catches.
     */
    public final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);
    public final FrameLayout slider;
    /**
     * Slot 0 shows the item before currentIndex, slot 1 the current item and slot 2 the item
     * after; zoom and pan are only ever applied to slot 1.
     */
    public final MediaPreviewLayout[] pages = new MediaPreviewLayout[3];
    public final BitmapLruCache bitmapCache;
    /**
     * Cache keys whose decode has been queued; while a key is in the set, bindPages submits no
     * second decode for it.
     */
    public final HashSet pendingKeys = new HashSet();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final ArrayList items = new ArrayList();
    public final float density = getResources().getDisplayMetrics().density;
    public MediaExporter callback;
    public VelocityTracker velocityTracker;
    public ValueAnimator animator;
    /**
     * Stays -1 until setItems runs; both touch handlers ignore every event while it is negative.
     */
    public int currentIndex = -1;
    public int viewWidth;
    public int viewHeight;
    public int pageSpacing;
    public int lastIndex;
    /**
     * Horizontal translation of slider in pixels during a paging drag or animation; 0 means the
     * current page is centred.
     */
    public float pageOffsetX;
    /**
     * Zoom of the current image on top of its fit-to-view size; above 1.001 a drag pans the image
     * instead of paging or dismissing.
     */
    public float scale = 1.0f;
    public float panX;
    public float panY;
    /**
     * Pixel value taken from the dismiss drag; once it passes 0.5 the outline clip is switched on.
     */
    public float dismissOffset;
    public float lastTouchX;
    public float lastTouchY;
    public float touchDownX;
    public float touchDownY;
    public boolean overlayVisible = true;
    public boolean locked;
    public boolean swipeEnabled = true;
    public boolean switching;
    /**
     * Slot in pages of the neighbour shown during the current paging drag, or -1 when no neighbour
     * is shown.
     */
    public int pendingDirection = -1;
    /**
     * 1 means the gesture is not yet classified; onTouchEvent treats 2 as paging, 3 as a dismiss
     * drag and 4 as panning a zoomed image.
     */
    public int gestureMode = 1;
    /**
     * Raised by one on each bindPages call and copied into every page's requestCode.
     */
    public int loadGeneration;
    /** Set by the activity's onDestroy; nothing may be bound or animated after it. */
    public boolean destroyed;

    public ImagePagerView(ImageDetailActivity activity) {
        super(activity);
        long maxKb = Runtime.getRuntime().maxMemory() / 1024L;
        // The first argument is a kilobyte figure: a tenth of the maximum heap, capped at 49152
        // and floored at 8192. For example, a 256 MB heap gives 262144 KB / 10 = 26214.
        bitmapCache = new BitmapLruCache(Math.max(8192, (int) Math.min(48 * 1024L, maxKb / 10L)), 2);
        setBackgroundColor(0);
        setClipChildren(true);
        setContentDescription(activity.getString(R.string.image_viewer));
        setOutlineProvider(new ClipOutlineProvider(this, 0));
        setClipToOutline(false);
        slider = new FrameLayout(activity);
        slider.setClipChildren(true);
        addView(slider);
        // Pages are added to slider in array order, and onLayout places slot i at i page widths.
        for (int index = 0; index < pages.length; ++index) {
            pages[index] = new MediaPreviewLayout(this, activity);
            slider.addView(pages[index]);
        }
        gestureDetector = new GestureDetector(activity, new TapListener(this, 0));
        scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener2(this, 0));
    }

    /**
     * Rounds to the nearest pixel, so 3 dp at density 2.75 gives 8.25, which becomes 8 px.
     */
    public static int dpToPx(ImagePagerView view, int dp) {
        return Math.round(dp * view.density);
    }

    /**
     * Maps the standard EXIF orientation values 2 to 8 to a flip, a rotation or both. A null
     * bitmap, orientation 0 or 1, or any value outside 2 to 8 is returned unchanged. When a new
     * bitmap is produced, the input bitmap is recycled, so callers must use only the returned one.
     */
    public static Bitmap applyExifOrientation(int orientation, Bitmap bitmap) {
        if (bitmap == null || orientation == 1 || orientation == 0) return bitmap;
        Matrix matrix = new Matrix();
        switch (orientation) {
            default: {
                return bitmap;
            }
            case 2: {
                matrix.setScale(-1.0f, 1.0f);
                break;
            }
            case 4: {
                matrix.setScale(1.0f, -1.0f);
                break;
            }
            case 5: {
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case 6: {
                matrix.setRotate(90.0f);
                break;
            }
            case 7: {
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case 8: {
                matrix.setRotate(-90.0f);
                break;
            }
            case 3: {
                matrix.setRotate(180.0f);
            }
        }
        // Filtering is on because rotations and flips are applied to the whole bitmap in one pass.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Picks a power-of-two inSampleSize so the decoded image lands near the fit-to-target size and
     * stays within a 4,000,000-pixel budget. For example, a 4000x3000 image with a 1080x2340
     * target gives ratio 0.27, so the target is 1080x810. Sample 2 (2000x1500) and sample 4
     * (1000x750) both stay at or above 90% of that target, but sample 8 (500) does not, so the
     * result is 4. 1000x750 also fits the budget.
     */
    public static BitmapFactory.Options createSampleOptions(int outWidth, int outHeight, int targetWidth, int targetHeight) {
        int sampleSize = -1;
        if (outWidth > 0 && outHeight > 0 && targetWidth > 0 && targetHeight > 0) {
            double ratio = Math.min((double)targetWidth / (double)outWidth, (double)targetHeight / (double)outHeight);
            // Ratios above 1 are cut to 1, so an image smaller than the target aims at its own
            // size and is never sized up.
            double targetW = Math.max(1.0, (double)outWidth * Math.min(1.0, ratio));
            double targetH = Math.max(1.0, (double)outHeight * Math.min(1.0, ratio));
            int sample = 1;
            // Largest power of two that still keeps the decoded size close to the target
            while (sample <= 1073741823) {
                int next = sample * 2;
                // Stops before a halving would take either side below 90% of its target, so the
                // decoded image may end up a little smaller than the target but never much
                // smaller.
                if (!((double)outWidth / (double)next >= targetW * 0.9) || !((double)outHeight / (double)next >= targetH * 0.9)) {
                    break;
                }
                sample = next;
            }
            // Keep increasing the sample size until the decoded pixel count fits the budget
            while (sample <= 1073741823) {
                // Ceiling division, matching how a sampled decode rounds odd sizes up; for
                // example, 3001 at sample 2 gives 1501.
                long sampledWidth = Math.max(1L, ((long)outWidth + (long)sample - 1L) / (long)sample);
                long sampledHeight = Math.max(1L, ((long)outHeight + (long)sample - 1L) / (long)sample);
                // Saturates at Long.MAX_VALUE instead of wrapping if the product would overflow.
                long pixels = sampledHeight > Long.MAX_VALUE / sampledWidth ? Long.MAX_VALUE : sampledWidth * sampledHeight;
                // For example, a 3000x2000 image with a larger target leaves the first loop at 1.
                // Its 6,000,000 pixels exceed the budget, so the sample becomes 2, giving
                // 1500x1000 = 1,500,000.
                if (pixels <= 4000000L) {
                    break;
                }
                sample *= 2;
            }
            sampleSize = sample;
        }
        // Returns null when any input dimension is zero or negative, such as the -1 a failed
        // bounds decode leaves in outWidth; loadBitmap then skips the decode.
        if (sampleSize < 1) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * Feeds the tracker screen coordinates by shifting a copy of the event by the raw-minus-local
     * offset, so the measured velocity does not include this view's own translation or scale
     * during a dismiss drag. The copy is recycled, and the original event is left untouched.
     */
    public final void addVelocityMovement(MotionEvent event) {
        if (velocityTracker != null) {
            MotionEvent clone = MotionEvent.obtain(event);
            clone.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
            velocityTracker.addMovement(clone);
            clone.recycle();
        }
    }

    /**
     * Only one animation runs at a time: the previous one is cancelled before a new one starts.
     * When system animations are off, the listener gets the end value and the action runs at once,
     * before this method returns.
     */
    public final void animateTo(float start, float end, long duration, PathInterpolator interpolator, FloatValueListener listener, Runnable action) {
        ValueAnimator previous = animator;
        animator = null;
        if (previous != null) {
            previous.cancel();
        }
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            listener.onValueChanged(end);
            action.run();
            return;
        }
        ValueAnimator valueAnimator = animator = ValueAnimator.ofFloat(start, end);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new app.input.AnimatorUpdateDispatcher(7, listener));
        valueAnimator.addListener(new AnimatorEndListener(this, valueAnimator, action, 1));
        valueAnimator.start();
    }

    /**
     * dx and dy are in dp. The fields of the buildToneParams result are applied as this view's
     * uniform scale, its x and y translation (converted to pixels), dismissOffset, the activity
     * background's alpha and the activity's zoomProgress.
     */
    public final void applyDismissDrag(float dx, float dy) {
        float heightDp = (float)getHeight() / density;
        ColorAppearance dragAppearance = MediaPublisher.buildToneParams(dx, dy, heightDp);
        float scale = dragAppearance.hue;
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(dragAppearance.chroma * density);
        setTranslationY(dragAppearance.lightness * density);
        dismissOffset = dragAppearance.saturation * density;
        // The clip is only turned on here; only resetTransform turns it off again.
        if (!getClipToOutline() && dismissOffset > 0.5f) {
            setClipToOutline(true);
        }
        invalidateOutline();
        MediaExporter exporter = callback;
        if (exporter != null) {
            ImageDetailActivity activity = (ImageDetailActivity) exporter.host;
            View shellView = activity.blackBackground;
            if (shellView != null) {
                shellView.setAlpha(dragAppearance.labA);
            }
            activity.zoomProgress = dragAppearance.labB;
            activity.updateOverlayAlpha();
        }
    }

    /**
     * Only the current page's image gets scale and pan; the neighbour pages always keep an
     * identity transform.
     */
    public final void applyPageTransform() {
        View imageView = pages[1].imageView;
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        imageView.setTranslationX(panX);
        imageView.setTranslationY(panY);
    }

    /**
     * Starts every gesture from a rest state. It stops any running animation, snaps an interrupted
     * page slide back to the current item, hides the neighbours, undoes any leftover dismiss
     * transform, records the touch-down point in screen coordinates and obtains a fresh velocity
     * tracker.
     */
    public final void beginTouch(MotionEvent event) {
        ValueAnimator previous = animator;
        animator = null;
        if (previous != null) {
            previous.cancel();
        }
        if (Math.abs(pageOffsetX) > 0.5f) {
            pageOffsetX = 0.0f;
            slider.setTranslationX(0.0f);
        }
        resetPageVisibility();
        if (getTranslationX() != 0.0f || getTranslationY() != 0.0f || getScaleX() != 1.0f) {
            resetTransform();
        }
        touchDownX = event.getRawX();
        lastTouchX = touchDownX;
        touchDownY = event.getRawY();
        lastTouchY = touchDownY;
        gestureMode = 1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        velocityTracker = VelocityTracker.obtain();
        addVelocityMovement(event);
    }

    /**
     * Rebinds all three slots around currentIndex and leaves slider centred with only slot 1
     * visible. It must run again after currentIndex or items change.
     */
    public final void bindPages() {
        int generation;
        // Bind the current page first, then its neighbours
        int[] order = {1, 0, 2};
        // Each bind gets a new generation, which is stored as every page's requestCode and passed
        // to applyThumbnail together with any cached bitmap.
        loadGeneration = generation = loadGeneration + 1;
        for (int pageIndex = 0; pageIndex < 3; ++pageIndex) {
            int order2 = order[pageIndex];
            // For example, with currentIndex 5, slots 0, 1 and 2 map to items 4, 5 and 6. At index
            // 0, slot 0 maps to -1 and gets no item.
            int offset = currentIndex + order2 - 1;
            MediaItem4 item = offset >= 0 && offset < items.size() ? (MediaItem4) items.get(offset) : null;
            MediaPreviewLayout page = pages[order2];
            boolean current = order2 == 1;
            // Every slot is cleared first, so nothing from its previous item, such as a player,
            // image or transform, carries over to the new one.
            page.releasePlayer();
            // Only the current slot is marked prepared; later in the loop, this decides whether a
            // live photo gets its posted action.
            page.prepared = current;
            page.requestCode = generation;
            page.imageView.setImageDrawable(null);
            page.imageView.setContentDescription(null);
            page.imageView.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
            page.progressBar.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
            page.playButton.setVisibility(View.INVISIBLE);
            page.playButton.setOnClickListener(null);
            page.backButton.setVisibility(item != null && item.backVisible ? View.VISIBLE : View.INVISIBLE);
            // Neighbour slots can still hold the zoom of an earlier current item, so every slot's
            // transform is reset here.
            page.imageView.setScaleX(1.0f);
            page.imageView.setScaleY(1.0f);
            page.imageView.setTranslationX(0.0f);
            page.imageView.setTranslationY(0.0f);
            // A slot with no item keeps its image and progress views invisible and clears
            // currentPath.
            if (item == null) {
                page.currentPath = null;
                continue;
            }
            String type = item.type;
            boolean isVideo = "video".equals(type);
            page.playButton.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);
            if (isVideo) {
                page.playButton.setOnClickListener(new ClickActionListener(6, page, item));
            }
            int contentDescRes = "video".equals(type) ? R.string.video_preview : ("livePhoto".equals(type) ? R.string.live_photo_preview : R.string.image_preview);
            page.imageView.setContentDescription(page.getContext().getString(contentDescRes));
            // The key joins the item id with the file's last-modified time, so a rewritten file
            // gets a new key and is not served an old cached bitmap. Items without a file use 0.
            String path = item.id + ":" + (item.file == null ? 0L : item.file.lastModified());
            page.currentPath = path;
            int cacheGeneration = page.requestCode;
            ImagePagerView pager = page.host;
            Bitmap cached = (Bitmap) pager.bitmapCache.get(path);
            if (cached != null) {
                // logDetailReady is reported only for the current slot, and only when
                // applyThumbnail accepts the cached bitmap.
                if (page.applyThumbnail(cacheGeneration, cached, path) && page == pager.pages[1] && pager.callback != null) {
                    pager.callback.logDetailReady(0L, true, cached.getWidth(), cached.getHeight());
                }
            } else if (pager.pendingKeys.add(path)) {
                // The screen size in pixels is the decode target, with each side at least 1 so
                // createSampleOptions does not return null because of it.
                int targetWidth = Math.max(1, pager.getResources().getDisplayMetrics().widthPixels);
                int targetHeight = Math.max(1, pager.getResources().getDisplayMetrics().heightPixels);
                long decodeStart = SystemClock.elapsedRealtimeNanos();
                try {
                    pager.decodeExecutor.execute(new PreviewTask(pager, item, targetWidth, targetHeight, path, decodeStart));
                }
                catch (RejectedExecutionException ignored) {
                    // The key is removed again when the executor refuses the task, so a later bind
                    // can queue it once more.
                    pager.pendingKeys.remove(path);
                }
            }
            boolean livePhoto = "livePhoto".equals(type);
            // Only the current slot holding a live photo gets pendingReset. Posting it runs it
            // after this bind pass, not during it.
            if (!page.prepared || !livePhoto) continue;
            page.pendingReset = new ActionRunnable(28, page, item);
            page.post(page.pendingReset);
        }
        pageOffsetX = 0.0f;
        slider.setTranslationX(0.0f);
        resetPageVisibility();
    }

    /**
     * Limits pan so a zoomed image cannot be pulled past its edges. For example, a 1000x2000 view
     * showing a 4000x3000 image gets fitScale 0.25; at scale 2 the image is 2000x1500, so maxPanX
     * is 500 and maxPanY is 0.
     */
    public final void clampPan() {
        float imageWidth;
        Drawable drawable = pages[1].imageView.getDrawable();
        // With no drawable or no size yet, pan is simply reset to zero.
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) {
            panX = 0.0f;
            panY = 0.0f;
            return;
        }
        imageWidth = Math.max(1, drawable.getIntrinsicWidth());
        float imageHeight = Math.max(1, drawable.getIntrinsicHeight());
        float fitScale = Math.min((float)getWidth() / imageWidth, (float)getHeight() / imageHeight);
        float maxPanX = Math.max(0.0f, (imageWidth * fitScale * scale - (float)getWidth()) / 2.0f);
        float maxPanY = Math.max(0.0f, (imageHeight * fitScale * scale - (float)getHeight()) / 2.0f);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
    }

    public final boolean isCurrentLivePhoto() {
        return currentIndex >= 0 && currentIndex < items.size() && "livePhoto".equals(((MediaItem4) items.get(currentIndex)).type);
    }

    public final boolean isCurrentVideo() {
        return currentIndex >= 0 && currentIndex < items.size() && "video".equals(((MediaItem4) items.get(currentIndex)).type);
    }

    /**
     * Also true when currentIndex is outside items, since neither the video nor the live-photo
     * check matches then.
     */
    public final boolean isCurrentImage() {
        return !this.isCurrentVideo() && !this.isCurrentLivePhoto();
    }

    /**
     * Tries the item's file first and falls back to its content URI when there is no readable file
     * or its decode yields nothing. Each path reads the bounds, picks sample options, decodes and
     * then applies the EXIF orientation. Returns null when neither source produces a bitmap; I/O
     * errors propagate to the caller.
     */
    public final Bitmap loadBitmap(MediaItem4 item, int targetWidth, int targetHeight) throws IOException {
        BitmapFactory.Options bounds;
        ParcelFileDescriptor descriptor;
        Bitmap decoded;
        File file = item.file;
        Uri uri;
        if (file != null && file.isFile()) {
            String sourcePath = file.getAbsolutePath();
            bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(sourcePath, bounds);
            BitmapFactory.Options sampleOptions = ImagePagerView.createSampleOptions(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight);
            decoded = sampleOptions == null ? null : BitmapFactory.decodeFile(sourcePath, sampleOptions);
            if (decoded != null) {
                ExifInterface exif = new ExifInterface(sourcePath);
                return ImagePagerView.applyExifOrientation(exif.getAttributeInt("Orientation", 1), decoded);
            }
        }
        if ((uri = item.uri) != null) {
            bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first descriptor serves only the bounds pass and the EXIF read, and is closed
            // before the real decode.
            descriptor = this.getContext().getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                int orientation;
                try {
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    BitmapFactory.decodeFileDescriptor(fd, null, bounds);
                    ExifInterface exif = new ExifInterface(fd);
                    orientation = exif.getAttributeInt("Orientation", 1);
                } catch (Throwable throwable) {
                    try {
                        descriptor.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
                descriptor.close();
                BitmapFactory.Options sampleOptions = ImagePagerView.createSampleOptions(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight);
                if (sampleOptions != null) {
                    // A fresh descriptor is opened for the sampled decode, instead of reusing the
                    // one the bounds pass and EXIF read have already read from.
                    descriptor = this.getContext().getContentResolver().openFileDescriptor(uri, "r");
                    if (descriptor != null) {
                        Bitmap bitmap;
                        try {
                            FileDescriptor fd = descriptor.getFileDescriptor();
                            decoded = BitmapFactory.decodeFileDescriptor(fd, null, sampleOptions);
                            bitmap = ImagePagerView.applyExifOrientation(orientation, decoded);
                        } catch (Throwable throwable) {
                            try {
                                descriptor.close();
                            } catch (Throwable throwable2) {
                                throwable.addSuppressed(throwable2);
                            }
                            throw throwable;
                        }
                        descriptor.close();
                        return bitmap;
                    }
                    if (descriptor != null) {
                        descriptor.close();
                    }
                }
            }
        }
        return null;
    }

    /** Stops the slide of the pages and each page's fade, so nothing animates a released page. */
    public final void cancelTransitions() {
        slider.animate().cancel();
        for (MediaPreviewLayout page : pages) {
            if (page == null) continue;
            page.animate().cancel();
            if (page.videoView != null) page.videoView.animate().cancel();
        }
    }

    /**
     * Leaves only the middle slot visible and clears the paging-drag state, so the next drag
     * chooses its neighbour from scratch.
     */
    public final void resetPageVisibility() {
        switching = false;
        pendingDirection = -1;
        for (int index = 0; index < pages.length; ++index) {
            pages[index].setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Changes pan so the point at (x, y) stays under the finger while the scale changes. For
     * example, in a 1000-px-wide view, x = 700 gives dx = 200; going from scale 1 to 2 with panX 0
     * gives panX = 200 - 200*2 = -200.
     */
    public final void zoomAround(float x, float y, float oldScale, float newScale) {
        if (oldScale <= 0.0f || oldScale == newScale) return;
        float ratio = newScale / oldScale;
        float dx = x - (float)this.getWidth() / 2.0f;
        float dy = y - (float)this.getHeight() / 2.0f;
        panX = dx - (dx - panX) * ratio;
        panY = dy - (dy - panY) * ratio;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Action codes are the MotionEvent constants: 0 is down, 1 is up, 2 is move and 3 is
        // cancel.
        if (locked || !this.isEnabled() || currentIndex < 0) return false;
        int action = event.getActionMasked();
        // Down resets the gesture but is not intercepted, so child views such as the play button
        // still receive it.
        if (action == 0) {
            this.beginTouch(event);
            return false;
        }
        // For plain images, touches reach onTouchEvent without interception; only video and
        // live-photo pages steal the stream.
        if (!this.isCurrentVideo() && !this.isCurrentLivePhoto()) return false;
        if (action == 2) {
            float dx = (event.getRawX() - touchDownX) / density;
            float dy = (event.getRawY() - touchDownY) / density;
            int zone = MediaPublisher.classifyLensZone(dx, dy);
            // A move classified as 2 or 3 takes over the gesture, and the mode is stored so
            // onTouchEvent continues it as paging or dismiss.
            if (zone == 2 || zone == 3) {
                gestureMode = zone;
                return true;
            }
        }
        if (action == 1 || action == 3) {
            gestureMode = 1;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = null;
        }
        return false;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int pageWidth = right - left;
        int pageHeight = bottom - top;
        // slider is three pages wide and starts one page width to the left, so its middle slot
        // lines up with this view.
        slider.layout(-pageWidth, 0, pageWidth * 2, pageHeight);
        for (int pageIndex = 0; pageIndex < pages.length; ++pageIndex) {
            int pageLeft = pageIndex * pageWidth;
            pages[pageIndex].layout(pageLeft, 0, pageLeft + pageWidth, pageHeight);
        }
        slider.setTranslationX(pageOffsetX = pageOffsetX);
        // The size may have changed, so pan is clamped again and reapplied to the current image.
        clampPan();
        applyPageTransform();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
        // 1073741824 is MeasureSpec.EXACTLY, so each page is forced to exactly this view's size
        // and slider to three times its width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, 1073741824);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, 1073741824);
        slider.measure(View.MeasureSpec.makeMeasureSpec(width * 3, 1073741824), heightSpec);
        for (MediaPreviewLayout page : pages) {
            page.measure(widthSpec, heightSpec);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (locked || !this.isEnabled() || currentIndex < 0) return false;
        int action = event.getActionMasked();
        if (action == 0) {
            this.beginTouch(event);
        } else if (velocityTracker == null) {
            this.beginTouch(event);
        }
        if (action != 0) {
            this.addVelocityMovement(event);
        }
        boolean imageMode = isCurrentImage();
        // Pinch zoom is only fed events when the current item is a plain image.
        if (imageMode) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        if (action == 2 && !scaleDetector.isInProgress()) {
            float x = event.getRawX();
            float y = event.getRawY();
            float dx = x - touchDownX;
            float dy = y - touchDownY;
            // While zoomed, every move pans by the raw delta since the previous event, and the
            // gesture is locked into mode 4.
            if (scale > 1.001f) {
                gestureMode = 4;
                panX += x - lastTouchX;
                panY += y - lastTouchY;
                clampPan();
                applyPageTransform();
            } else {
                // The drag is classified once per gesture from its total offset in dp; after that,
                // the mode stays fixed until release.
                if (gestureMode == 1) {
                    gestureMode = MediaPublisher.classifyLensZone(dx / density, dy / density);
                }
                if (gestureMode == 2) {
                    float dxDp = dx / density;
                    boolean hasPrevious = currentIndex > 0;
                    boolean hasNext = currentIndex + 1 < items.size();
                    // Resist dragging past the first or last item
                    float asymmetric = dxDp > 0.0f && !hasPrevious || dxDp < 0.0f && !hasNext ? dxDp * 0.32f : dxDp;
                    // For example, dragging right by 100 dp on the first item moves the slider
                    // only 32 dp.
                    float pixelOffset = asymmetric * density;
                    // 0 means the previous slot is revealed, 2 the next slot, and -1 means no
                    // neighbour exists in the drag direction.
                    int direction = pixelOffset > 0.0f && hasPrevious ? 0 : (pixelOffset < 0.0f && hasNext ? 2 : -1);
                    // Visibility is changed only when the revealed neighbour changes, hiding the
                    // one shown before.
                    if (!switching || direction != pendingDirection) {
                        if (pendingDirection >= 0) {
                            pages[pendingDirection].setVisibility(View.INVISIBLE);
                        }
                        switching = true;
                        pendingDirection = direction;
                        pages[0].setVisibility(View.INVISIBLE);
                        pages[1].setVisibility(View.VISIBLE);
                        pages[2].setVisibility(View.INVISIBLE);
                        if (direction >= 0) {
                            pages[direction].setVisibility(View.VISIBLE);
                        }
                    }
                    slider.setTranslationX(pageOffsetX = pixelOffset);
                } else if (gestureMode == 3) {
                    // Only downward travel counts for the dismiss drag; an upward drag passes 0.
                    this.applyDismissDrag(dx / density, Math.max(0.0f, dy) / density);
                }
            }
            lastTouchX = x;
            lastTouchY = y;
        }
        // Every event except up and cancel ends here and is consumed.
        if (action != 1 && action != 3) return true;
        boolean cancel = action == 3;
        float velocityX = 0.0f;
        float velocityY = 0.0f;
        if (velocityTracker != null) {
            // Velocity is in pixels per second, then converted to dp per second below.
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
            velocityY = velocityTracker.getYVelocity();
        }
        float totalDx = event.getRawX() - touchDownX;
        float totalDy = event.getRawY() - touchDownY;
        PathInterpolator interpolator = enterInterpolator;
        if (gestureMode == 2) {
            float totalDxDp = totalDx / density;
            float velocityXDp = velocityX / density;
            float widthDp = (float)getWidth() / density;
            boolean hasPrevious = currentIndex > 0;
            int direction = 0;
            boolean hasNext = currentIndex + 1 < items.size();
            // For example, a 400 dp wide view needs an 88 dp drag; a 200 dp view still needs 48
            // dp. A flick faster than 600 dp/s also switches.
            float threshold = Math.max(48.0f, widthDp * 0.22f);
            boolean flingEnough = Math.abs(velocityXDp) > 600.0f;
            // Direction -1 moves to the previous item and 1 to the next. A cancel, a short slow
            // drag, or a missing neighbour leaves 0, which slides back.
            if (!cancel && (totalDxDp > threshold || flingEnough && velocityXDp > 0.0f) && hasPrevious) {
                direction = -1;
            } else if (!cancel && (totalDxDp < -threshold || flingEnough && velocityXDp < 0.0f) && hasNext) {
                direction = 1;
            }
            // Direction -1 animates slider to +width, which brings the previous slot into view; 0
            // animates back to 0.
            float targetOffset = direction == 0 ? 0.0f : (float)(-direction) * (float)getWidth();
            long duration = 280L;
            this.animateTo(pageOffsetX, targetOffset, duration, interpolator, new Animations.WindowOps(21, this), new SwitchActions.PageSwitchRunnable(this, direction, 8));
        } else {
            boolean dismissing = false;
            if (!cancel && gestureMode == 3) {
                float totalDyDp = totalDy / density;
                float offsetXDp = (totalDx + velocityX * 0.20f) / density;
                float offsetYDp = (totalDy + velocityY * 0.20f) / density;
                // For example, an 800 dp tall view gives a threshold of 120 dp; the value always
                // stays between 96 and 150 dp.
                float threshold = Math.min(150.0f, Math.max(96.0f, (float)getHeight() / density * 0.15f));
                // A downward drag only counts if it is past the threshold and at least 1.12 times
                // the horizontal travel.
                boolean stronglyDown = totalDyDp > threshold && totalDyDp > Math.abs(totalDx / density) * 1.12f;
                boolean flungDown = false;
                // Velocity projects the position 0.2 s ahead, so a quick flick of at least 34 dp
                // can dismiss. For example, with a 120 dp threshold, 60 dp of travel at 600 dp/s
                // projects to 180 dp, which exceeds 162.
                if (totalDyDp > 34.0f && offsetYDp > threshold * 1.35f && offsetYDp > Math.abs(offsetXDp) * 1.05f) {
                    flungDown = true;
                }
                if (stronglyDown || flungDown) {
                    this.performHapticFeedback(1);
                    float startX = getTranslationX();
                    float startY = getTranslationY();
                    // The vertical end point is at least 1.08 times the view height, so the view
                    // ends fully below the screen.
                    float peak = getHeight() * 1.08f;
                    long duration = 190L;
                    float endY = Math.max(totalDy, peak);
                    // Horizontally, the exit ends at 55% of the drag's x travel.
                    this.animateTo(0.0f, 1.0f, duration, interpolator, new PanZoomStep(this, startX, totalDx * 0.55f, startY, endY), new DispatchRunnable2(this, 2));
                    dismissing = true;
                }
            }
            // A dismiss drag that did not qualify springs back from its current translation,
            // converted to dp with the x part divided by 0.55.
            if (!dismissing && gestureMode == 3) {
                float currentX = getTranslationX();
                float visualX = currentX / density / 0.55f;
                float visualY = getTranslationY() / density;
                this.animateTo(0.0f, 1.0f, 320L, exitInterpolator, new FloatStepAction(this, visualX, visualY, 1), new DispatchRunnable2(this, 1));
            }
        }
        // Gesture mode and tracker are cleared on every release path, including cancel.
        gestureMode = 1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * overlayVisible is always updated, but the fade runs only when a callback is attached. Any
     * running fade is cancelled, and the new one starts from the activity's current fadeProgress.
     */
    public final void setOverlayVisible(boolean visible, long duration) {
        overlayVisible = visible;
        if (callback != null) {
            ImageDetailActivity activity = (ImageDetailActivity) callback.host;
            if (activity.animator != null) {
                activity.animator.cancel();
            }
            if (visible) {
                // Controls are made visible before a fade-in starts, so the fade can be seen.
                activity.controlsView.setVisibility(View.VISIBLE);
            }
            float start = activity.fadeProgress;
            float end = visible ? 1.0f : 0.0f;
            if (!CameraMediaUtils.areAnimationsEnabled()) {
                activity.fadeProgress = end;
                activity.updateOverlayAlpha();
                activity.controlsView.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
                return;
            }
            activity.animator = ValueAnimator.ofFloat(start, end);
            activity.animator.setDuration(duration);
            // Showing uses an ease-in-out curve; hiding uses a curve with no ease-in.
            activity.animator.setInterpolator(new PathInterpolator(visible ? 0.42f : 0.0f, 0.0f, 0.58f, 1.0f));
            activity.animator.addUpdateListener(new app.input.AnimatorUpdateDispatcher(3, activity));
            activity.animator.addListener(new AnimatorListeners.OverlayAnimationListener(activity, visible));
            activity.animator.start();
        }
    }

    public final void resetTransform() {
        setScaleX(1.0f);
        setScaleY(1.0f);
        setTranslationX(0.0f);
        setTranslationY(0.0f);
        dismissOffset = 0.0f;
        setClipToOutline(false);
        invalidateOutline();
        if (callback != null) {
            // Tone parameters for a zero drag give the background alpha and zoomProgress of the
            // rest state.
            ColorAppearance palette = MediaPublisher.buildToneParams(0.0f, 0.0f, Math.max(1, this.getHeight()) / density);
            ImageDetailActivity activity = (ImageDetailActivity) callback.host;
            View shellView = activity.blackBackground;
            if (shellView != null) {
                shellView.setAlpha(palette.labA);
            }
            activity.zoomProgress = palette.labB;
            activity.updateOverlayAlpha();
        }
    }

    public final void resetZoom() {
        scale = 1.0f;
        panX = 0.0f;
        panY = 0.0f;
        View imageView = pages[1].imageView;
        imageView.setScaleX(1.0f);
        imageView.setScaleY(1.0f);
        imageView.setTranslationX(0.0f);
        imageView.setTranslationY(0.0f);
    }

    /**
     * The list is copied, so later changes to source do not reach the pager.
     */
    public final void setItems(int startIndex, ArrayList source) {
        items.clear();
        if (source != null) {
            items.addAll(source);
        }
        currentIndex = MediaPublisher.clampIndex(items.size(), startIndex);
        // bindPages resets the image views but not the scale and pan fields, so resetZoom runs
        // first and the new current page starts unzoomed.
        this.resetZoom();
        this.bindPages();
    }
}
