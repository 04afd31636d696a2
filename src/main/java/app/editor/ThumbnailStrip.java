/*
 * Builds a translucent bottom bar with three parts: an add button on the left, a horizontally
 * scrolling thumbnail row in the middle, and an apply-all button on the right. Both buttons send
 * their clicks to ToolClickListener2, with codes 0 and 1. The static loadThumbnail decodes an
 * image file into a thumbnail whose longer side is at most 160 pixels. It stores the result in a
 * cache that every strip shares. The selection, held in selectedPath and overlay, is cleared
 * whenever the strip is disabled.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.BitmapLruCache;

import com.mm.camera.editor.ImageStudioActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThumbnailStrip extends LinearLayout {
    public static final BitmapLruCache thumbCache = new BitmapLruCache(2097152, 6);
    public FrameLayout overlay;
    public final TextView addButton;
    public final HorizontalScrollView scrollView;
    public final LinearLayout thumbRow;
    public EditorActionHandler callback;
    public int limit;
    public String currentPath;
    public String selectedPath;
    public final LinkedHashMap<String, View> thumbnails = new LinkedHashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean refreshing;

    public ThumbnailStrip(ImageStudioActivity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setBackgroundColor(0x8C000000);
        setClipChildren(true);
        setClipToPadding(true);

        // "+" add-photos button
        FrameLayout addWrap = new FrameLayout(activity);
        addButton = createLabel(44, 44, "+");
        addButton.setTextSize(24f);
        addButton.setBackgroundColor(0x44FFFFFF);
        addButton.setTag("imageStudio.output.addPhotos");
        addButton.setOnClickListener(new ToolClickListener2(this, 0));
        FrameLayout.LayoutParams addPressLp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addPressLp.bottomMargin = dp(6);
        addWrap.addView(addButton, addPressLp);
        // The 60x68dp wrapper holds the 44dp button at its bottom centre, 6dp up, which matches
        // the 6dp vertical padding of the thumbnail row.
        addView(addWrap, new LayoutParams(dp(60), dp(68)));

        // Scrollable thumbnail row
        scrollView = new HorizontalScrollView(activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipChildren(true);
        thumbRow = new LinearLayout(activity);
        thumbRow.setGravity(Gravity.BOTTOM);
        thumbRow.setClipChildren(true);
        thumbRow.setPadding(0, dp(6), dp(8), dp(6));
        scrollView.addView(thumbRow, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(68)));
        // Width 0 with weight 1 lets the scroll view fill whatever width the two fixed 60dp side
        // columns leave.
        addView(scrollView, new LayoutParams(0, dp(68), 1f));

        // "Apply All" button
        LinearLayout applyAll = new LinearLayout(activity);
        applyAll.setOrientation(VERTICAL);
        applyAll.setGravity(Gravity.CENTER);
        applyAll.setLayoutParams(new LayoutParams(dp(60), dp(68)));
        applyAll.setTag("imageStudio.output.applyAll");

        ImageView applyIcon = new ImageView(activity);
        applyIcon.setImageBitmap(StudioIconPaths.loadIcon(activity, "studioOutputApplyAll"));
        applyIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyIcon.setColorFilter(0xccffffff, android.graphics.PorterDuff.Mode.SRC_IN);
        applyAll.addView(applyIcon, new LayoutParams(dp(20), dp(20)));

        TextView applyText = createLabel(60, 20, activity.getString(2131689952));
        applyText.setTextSize(11f);
        applyText.setSingleLine(true);
        applyText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams applyTextLp = new LayoutParams(dp(60), LayoutParams.WRAP_CONTENT);
        applyTextLp.topMargin = dp(3);
        applyAll.addView(applyText, applyTextLp);

        // The label text is reused as the accessibility description, so screen readers announce
        // the same words the button shows.
        applyAll.setContentDescription(activity.getString(2131689952));
        applyAll.setOnClickListener(new ToolClickListener2(this, 1));
        addView(applyAll);
    }

    // Cache key changes whenever the file's size or modification time changes
    public static String cacheKey(String imagePath) {
        File src = new File(imagePath);
        // File.length and lastModified both return 0 for a missing file, so such a path still gets
        // a key, ending in ":0:0".
        return imagePath + ":" + src.length() + ":" + src.lastModified();
    }

    public static Bitmap loadThumbnail(String imagePath) throws IOException {
        String key = cacheKey(imagePath);
        Bitmap cached = (Bitmap) thumbCache.get(key);
        if (cached != null) return cached;

        int thumbSize = 160;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        // A bounds-only decode of an unreadable or non-image file leaves the dimensions
        // non-positive, so it fails here before any pixels are allocated.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw new IOException("Invalid thumbnail source");
        }

        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= thumbSize) sample *= 2;

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap raw = BitmapFactory.decodeFile(imagePath, opts);
        if (raw == null) throw new IOException("Unable to decode thumbnail");

        Bitmap oriented;
        // Orientation defaults to 1 when the EXIF tag is absent. If either exception type is
        // thrown, the decoded bitmap is recycled before the exception is rethrown, so it is not
        // leaked.
        try {
            oriented = PrivacyRenderer.orientBitmap(new android.media.ExifInterface(imagePath).getAttributeInt("Orientation", 1), raw);
        } catch (RuntimeException e) {
            raw.recycle();
            throw e;
        } catch (IOException e) {
            raw.recycle();
            throw e;
        }
        // orientBitmap may hand back the same instance, so the source is recycled only when a new
        // bitmap was produced.
        if (oriented != raw) raw.recycle();

        int max = Math.max(oriented.getWidth(), oriented.getHeight());
        if (max > thumbSize) {
            // Continuing the example, a 250x188 bitmap gives scale 0.64, which produces 160x120.
            // Math.max(1, …) keeps a very thin image at least one pixel wide or tall.
            double scale = thumbSize / (double) max;
            Bitmap scaled = Bitmap.createScaledBitmap(oriented,
                Math.max(1, (int) Math.round(oriented.getWidth() * scale)),
                Math.max(1, (int) Math.round(oriented.getHeight() * scale)), true);
            if (scaled != oriented) oriented.recycle();
            oriented = scaled;
        }

        // The first lookup ran without the lock, so another thread may have cached this key in the
        // meantime. If so, that thread's bitmap wins and ours is recycled, so all callers share
        // one instance.
        synchronized (thumbCache) {
            Bitmap existing = (Bitmap) thumbCache.get(key);
            if (existing != null) {
                oriented.recycle();
                return existing;
            }
            thumbCache.put(key, oriented);
        }
        return oriented;
    }

    public final TextView createLabel(int widthDp, int heightDp, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(0xccffffff);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LayoutParams(dp(widthDp), dp(heightDp)));
        return label;
    }

    public final void clearSelection() {
        selectedPath = null;
        if (overlay != null) overlay.setVisibility(GONE);
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel. At density 2.75, 44dp becomes 121px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling drops the selection, but re-enabling does not restore it.
        if (!enabled) clearSelection();
    }
}
