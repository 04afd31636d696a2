/*
 * A full-screen viewer for library media or for a URI handed in at launch, made of a transparent
 * window holding a black backdrop, a swipeable pager and a controls overlay. onCreate builds the
 * item list from the launch extras, chooses the current index and builds the views. When a library
 * id is supplied, it also queues a PhotoListLoader on loadExecutor to load the list in the
 * background. showItem keeps currentItem, currentUri and isVideo in step with items and refreshes
 * the overlay. Favorite changes are tracked in two maps keyed by item id, so that a failed update
 * can be rolled back. finish reports the shown id and the library-changed flag to the caller, and
 * onDestroy tears down the pager, its decoder and both executors.
 */
package com.mm.camera;

import app.input.CallbackDispatcher;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.CameraLibraryMigrator;
import app.camera.CameraMediaUtils;
import app.camera.CameraPhotoUtils;
import app.camera.DismissClearListener;
import app.camera.DispatchRunnable;
import app.camera.FilmRollLibrary;
import app.camera.ImagePagerView;
import app.camera.LocalizedActivity;
import app.camera.MediaActionTask;
import app.camera.MediaExporter;
import app.camera.MediaItem4;
import app.camera.MediaPreviewLayout;
import app.camera.MediaPublisher;
import app.camera.PermissionRequester;
import app.camera.PhotoDetailChrome;
import app.camera.PhotoListLoader;
import app.camera.TimedFlag;
import app.camera.UiContract;
import app.camera.UriPair;
import app.camera.VideoDecodeFallback;

public final class ImageDetailActivity extends LocalizedActivity {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Runs export, share and list-loading tasks one at a time in submission order; onDestroy calls
     * shutdownNow on it, so queued tasks are dropped.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * onDestroy uses shutdown() rather than shutdownNow() here, so work already queued is allowed
     * to finish.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public final ArrayList<MediaItem4> items = new ArrayList<>();
    public FilmRollLibrary detailHelper;
    public ImagePagerView pager;
    public PhotoDetailChrome controlsView;
    public View blackBackground;
    public boolean isVideo;
    /**
     * A value of -1 means no item is shown; showItem always assigns this through clampIndex.
     */
    public int currentIndex = -1;
    public Uri currentUri;
    public MediaItem4 currentItem;
    public AlertDialog dialog;
    /**
     * This and zoomProgress are multiplied in updateOverlayAlpha; both start at 1, so the overlay
     * starts fully visible.
     */
    public float fadeProgress = 1.0f;
    public float zoomProgress = 1.0f;
    public ValueAnimator animator;
    /**
     * libraryChanged is sent back by finish and becomes true when request 19714 returns RESULT_OK.
     */
    public boolean libraryChanged, hasPendingChange;
    /**
     * Set first thing in onDestroy and checked by showDialog, exportMedia and onFavoriteFailed; it
     * is volatile so that reads from other threads see the write.
     */
    public volatile boolean destroyed;
    /**
     * Holds favorite updates still in flight; the timeMillis of a TimedFlag must match the failing
     * request before onFavoriteFailed acts on it.
     */
    public final HashMap<String, TimedFlag> pendingFavorites = new HashMap<>();
    /**
     * Stores the favorite value seen when an item with no pending update was shown;
     * onFavoriteFailed restores this value.
     */
    public final HashMap<String, Boolean> favoriteFlags = new HashMap<>();
    public long createdAtNanos, lastEventNanos;

    /**
     * Linear search by id that returns the first match, so with duplicate ids the earliest one
     * wins; returns -1 for a null list, a null id or no match.
     */
    public static int indexOfItem(final String id, final ArrayList items) {
        if (items == null || id == null) return -1;
        for (int i = 0; i < items.size(); ++i) if (id.equals(((MediaItem4) items.get(i)).id)) return i;
        return -1;
    }

    /**
     * Returns false for null; shareItem needs a content: URI unless recipe files were shared.
     */
    public static boolean isContentUri(final Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }

    /**
     * DARKROOM mode rejects non-negatives before the filter is checked, so a non-negative video
     * fails even with VIDEOS; PHOTOS excludes both video and livePhoto, and a null or unknown
     * filter passes everything.
     */
    public static boolean matchesFilter(final MediaItem4 item, final String mode,
                                        final String filter) {
        if ("DARKROOM".equals(mode) && !item.negative) return false;
        if ("FAVORITES".equals(filter)) return item.favorite;
        if ("PHOTOS".equals(filter)) return !"video".equals(item.type) && !"livePhoto".equals(item.type);
        if ("VIDEOS".equals(filter)) return "video".equals(item.type);
        if ("NEGATIVES".equals(filter)) return item.negative;
        return true;
    }

    public final void updateOverlayAlpha() {
        if (controlsView != null) {
            // The product dims the overlay for either reason, for example fade 0.5 times zoom 0.08
            // gives 0.04, which is below the input cut-off.
            float alpha = fadeProgress * zoomProgress;
            controlsView.setAlpha(alpha);
            // Controls stop taking input once they are nearly transparent.
            final boolean interactive = alpha > 0.05f;
            // updateEnabled runs only when the interactive state flips, not on every animation
            // frame.
            if (controlsView.controlsEnabled != interactive) {
                controlsView.controlsEnabled = interactive;
                controlsView.updateEnabled();
            }
        }
    }

    /**
     * Replaces the stored entry with the copy from withFavorite instead of mutating it; an id that
     * is not in the list does nothing.
     */
    public final void setFavorite(final String id, final boolean favorite) {
        final int index = indexOfItem(id, items);
        if (index < 0) return;
        final MediaItem4 updated = items.get(index).withFavorite(favorite);
        items.set(index, updated);
        // id is non-null here, because indexOfItem returns -1 for null.
        if (currentItem != null && id.equals(currentItem.id)) {
            currentItem = updated;
            updateOverlayInfo();
        }
    }

    /**
     * Acts only if the pending entry for the item still carries the same timeMillis, so a failure
     * from an older toggle cannot undo a newer one.
     */
    public final void onFavoriteFailed(final long id, final String item, final Throwable error) {
        Log.w("MMMediaDetail", "Unable to update favorite", error);
        final TimedFlag update = pendingFavorites.get(item);
        if (update == null || update.timeMillis != id) return;
        pendingFavorites.remove(item);
        // Rolls back to the recorded value or, when none was recorded, to the opposite of the
        // attempted value; for example, a failed attempt to set true with no record gives false.
        setFavorite(item, (Boolean) favoriteFlags.getOrDefault(item, !update.enabled));
        if (!destroyed) Toast.makeText(this, R.string.favorite_update_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * For a live-photo pair, deletes both the source and the result and returns the outcome of
     * removing the pair record; otherwise deletes the URI and any artifact, and returns false only
     * when something throws.
     */
    public final boolean deleteItem(final MediaItem4 item, final Uri uri) {
        try {
            final UriPair pair = uri == null ? null
                    : MediaPublisher.loadLivePhotoPair(this, uri);
            if (pair != null) {
                final Uri original = pair.sourceUri;
                CameraLibraryMigrator.deleteMatchingMedia(this, original);
                getContentResolver().delete(original, null, null);
                getContentResolver().delete(pair.resultUri, null, null);
                return MediaPublisher.removeLivePhotoPair(this, pair);
            }
            // file: URIs are never passed to ContentResolver.delete here; only the matching-media
            // cleanup and provider rows are handled.
            if (uri != null && !"file".equals(uri.getScheme())) {
                CameraLibraryMigrator.deleteMatchingMedia(this, uri);
                getContentResolver().delete(uri, null, null);
            }
            final Uri artifact = item == null ? null : item.artifactUri;
            if (artifact != null && !"file".equals(artifact.getScheme()))
                getContentResolver().delete(artifact, null, null);
            return true;
        } catch (final Exception e) {
            Log.w("MMMediaDetail", "Private item deleted; system copy requires cleanup", e);
            return false;
        }
    }

    public final void dismissDialog() {
        // The field is cleared and the dismiss listener detached before dismissing, so the old
        // dialog's listener does not run while a new one replaces it.
        final Dialog current = dialog;
        dialog = null;
        if (current == null) return;
        current.setOnDismissListener(null);
        try {
            // Dismissing a dialog whose window is already detached can throw; that is logged
            // instead of crashing finish or onDestroy.
            if (current.isShowing()) current.dismiss();
        } catch (final RuntimeException e) {
            Log.w("MMMediaDetail", "Unable to dismiss detached detail dialog", e);
        }
    }

    @Override
    public final void finish() {
        // The dialog is closed before the activity goes away; the result id falls back to the
        // launch extra when no item was ever shown.
        dismissDialog();
        final Intent result = new Intent();
        final String id = currentItem == null ? getIntent().getStringExtra("com.mm.camera.extra.LIBRARY_ID")
                : currentItem.id;
        if (id != null) result.putExtra("com.mm.camera.extra.RESULT_LIBRARY_ID", id);
        result.putExtra("com.mm.camera.extra.RESULT_LIBRARY_CHANGED", libraryChanged);
        setResult(RESULT_OK, result);
        super.finish();
    }

    public final void showDialog(final AlertDialog next) {
        // Showing a window on a finishing or destroyed activity is skipped; any open dialog is
        // closed before the new one is stored.
        if (destroyed || isFinishing()) return;
        dismissDialog();
        dialog = next;
        next.setOnDismissListener(new DismissClearListener(this, next, 4));
        CameraPhotoUtils.applyImmersiveWindow(next.getWindow(), false);
        next.show();
    }

    public final void updateOverlayInfo() {
        if (currentItem == null || controlsView == null) return;
        final VideoDecodeFallback label = MediaPublisher.buildLibraryLabel(
                currentItem.cameraName, currentItem.recipeName);
        // Position is shown 1-based, so index 0 of 5 items is passed as 1 and 5.
        controlsView.bind(CameraPhotoUtils.getLabel(this, label.type),
                CameraPhotoUtils.getLabel(this, label.reason), currentItem.dateLabel,
                currentItem.favorite, !isVideo, currentIndex + 1, items.size());
    }

    public final void exportMedia() {
        if (currentItem == null || destroyed || controlsView == null) return;
        // On API 28 and below, export first needs write-storage permission; request 19716 brings
        // control back to this method through onRequestPermissionsResult when granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 19716);
            return;
        }
        final String id = currentItem.id;
        // The overlay is shown before queuing and hidden again if the executor rejects the task,
        // for example after shutdownNow.
        controlsView.setOverlayShown(true);
        try {
            loadExecutor.execute(new MediaActionTask(this, id, 0));
        } catch (final RuntimeException e) {
            controlsView.setOverlayShown(false);
            Toast.makeText(this, R.string.photo_export_failed, Toast.LENGTH_LONG).show();
        }
    }

    public final void showItem(final int index) {
        // clampIndex returns a negative value only for an empty list, which leaves the current
        // fields unchanged.
        currentIndex = MediaPublisher.clampIndex(items.size(), index);
        if (currentIndex < 0) return;
        currentItem = items.get(currentIndex);
        final TimedFlag pending = pendingFavorites.get(currentItem.id);
        // An in-flight favorite value overrides the stored one so the UI shows the user's latest
        // choice; otherwise the current value becomes the rollback baseline.
        if (pending != null) {
            currentItem = currentItem.withFavorite(pending.enabled);
            items.set(currentIndex, currentItem);
        } else favoriteFlags.put(currentItem.id, currentItem.favorite);
        isVideo = "video".equals(currentItem.type);
        // A local file that exists is preferred over the item's URI.
        currentUri = currentItem.mediaFile != null && currentItem.mediaFile.isFile() ? Uri.fromFile(currentItem.mediaFile)
                : currentItem.uri;
        updateOverlayInfo();
    }

    public final void shareItem() {
        // Prefers the item's own URI and falls back to currentUri.
        final Uri exportUri = currentItem == null || currentItem.uri == null
                ? currentUri : currentItem.uri;
        final boolean recipeShared = CameraMediaUtils.shareRecipeFiles(
                this, currentItem);
        // Sharing goes ahead if recipe files were shared or the export URI is a content: URI;
        // otherwise a toast is shown and nothing is queued.
        if (!recipeShared && !isContentUri(exportUri)) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_LONG).show();
            return;
        }
        controlsView.setPending(true);
        final DispatchRunnable task = new DispatchRunnable(this, recipeShared,
                currentItem, exportUri, 2);
        loadExecutor.execute(task);
    }

    @Override public final void onActivityResult(final int requestCode, final int resultCode,
                                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 19714 returning OK marks the library as changed so that finish reports it.
        if (requestCode == 19714 && resultCode == Activity.RESULT_OK)
            libraryChanged = true;
    }

    @Override public final void onBackPressed() {
        finish();
        // The fade transition is set after finish so that it applies to this close.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override public final void onCreate(final Bundle savedInstanceState) {
        // Taken before super.onCreate so the timestamp covers the whole setup.
        createdAtNanos = SystemClock.elapsedRealtimeNanos();
        super.onCreate(savedInstanceState);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        detailHelper = new FilmRollLibrary(this);
        final String id = getIntent().getStringExtra("com.mm.camera.extra.LIBRARY_ID");
        final String filter = getIntent().getStringExtra("com.mm.camera.extra.LIBRARY_FILTER");
        final String source = getIntent().getStringExtra("com.mm.camera.extra.LIBRARY_SOURCE");
        final Uri launchedUri = getIntent().getData();
        final String preview = getIntent().getStringExtra("com.mm.camera.extra.PRIVATE_PREVIEW");
        final String media = getIntent().getStringExtra("com.mm.camera.extra.PRIVATE_MEDIA");
        final String type = getIntent().getStringExtra("com.mm.camera.extra.MEDIA_TYPE");
        final boolean launchedVideo = getIntent().getBooleanExtra("com.mm.camera.extra.IS_VIDEO", false)
                || "video".equals(type);
        // A blank MEDIA_TYPE falls back to "video" or "photo" depending on IS_VIDEO.
        final String filterType = type == null || type.trim().isEmpty()
                ? (launchedVideo ? "video" : "photo") : type;
        // A data URI or a non-blank preview path seeds one item for the launched media, whose id
        // defaults to "external".
        if (launchedUri != null || preview != null && !preview.trim().isEmpty()) {
            final File pre = preview == null ? null : new File(preview);
            // A non-blank media path wins; otherwise a video launched with a file: URI uses that
            // path; otherwise there is no original file.
            final File originalFile = media == null || media.trim().isEmpty()
                    ? launchedVideo && launchedUri != null && "file".equals(launchedUri.getScheme())
                    ? new File(launchedUri.getPath()) : null : new File(media);
            items.add(new MediaItem4(id == null ? "external" : id, launchedUri,
                    null, pre, originalFile, filterType, "MM Cam",
                    "original", pre == null || pre.lastModified() <= 0
                    ? System.currentTimeMillis() : pre.lastModified(), false, false,
                    null, 0));
            currentIndex = items.size() - 1;
        }
        // With no launch item and no library id there is nothing to show or load, so the activity
        // closes.
        if (items.isEmpty() && id == null) {
            Log.e("MMMediaDetail", "Refusing detail launch without a media snapshot");
            finish();
            return;
        }
        // Any seeded item is shown from DEFAULT_INDEX, and an empty list keeps -1.
        currentIndex = items.isEmpty() ? -1 : DEFAULT_INDEX;
        currentIndex = MediaPublisher.clampIndex(items.size(), currentIndex);
        final FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Color.TRANSPARENT);
        blackBackground = new View(this);
        blackBackground.setBackgroundColor(Color.BLACK);
        // Children stack in the order they are added: black background, then the pager, then the
        // controls on top.
        page.addView(blackBackground, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        pager = new ImagePagerView(this);
        pager.callback = new MediaExporter((Object) this);
        page.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        controlsView = new PhotoDetailChrome(this);
        controlsView.contract = new UiContract(7, this);
        page.addView(controlsView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setContentView(page);
        // showItem runs before setItems so the current fields are set when the pager binds its
        // pages.
        if (currentIndex >= 0) showItem(currentIndex);
        pager.setItems(currentIndex, items);
        // Debuggable builds may force extra page rebinds through a launch extra.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The extra is clamped to 0..4, so 10 gives 4 rebinds and -3 gives none.
            final int rebindCount = Math.max(0, Math.min(4,
                    getIntent().getIntExtra("com.mm.camera.extra.TEST_REBIND_COUNT", 0)));
            for (int i = 0; i < rebindCount; i++) pager.bindPages();
        }
        final CallbackDispatcher controlsInsets = new CallbackDispatcher(18, this);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), controlsInsets, false);
        // The background load gets its own launch timestamp; if scheduling throws, it is logged
        // and the viewer keeps only the launch item.
        if (id != null) {
            final long launchedAt = SystemClock.elapsedRealtimeNanos();
            try {
                loadExecutor.execute(new PhotoListLoader(
                        this, source, filter, launchedAt, id, 1));
            } catch (final RuntimeException e) {
                Log.w("MMMediaDetail", "Unable to schedule private library load", e);
            }
        }
    }

    @Override public final void onDestroy() {
        // Set before any teardown so that background tasks and showDialog see it during cleanup.
        destroyed = true;
        dismissDialog();
        if (animator != null) animator.cancel();
        if (pager != null) {
            // Marks the pager destroyed, bumps its loadGeneration and cancels its animation before
            // releasing its resources.
            pager.destroyed = true; pager.loadGeneration++;
            if (pager.animator != null) pager.animator.cancel(); pager.animator = null;
            pager.cancelTransitions();
            final VelocityTracker tracker = pager.velocityTracker;
            if (tracker != null) tracker.recycle();
            pager.velocityTracker = null;
            // Each page releases its player, drops its drawable and click listener, and forgets
            // its path.
            for (final MediaPreviewLayout page : pager.pages) {
                page.prepared = false; page.releasePlayer();
                page.imageView.setImageDrawable(null); page.playButton.setOnClickListener(null);
                page.currentPath = null;
            }
            // The decoder is interrupted and its pending keys and cached bitmaps dropped.
            pager.decodeExecutor.shutdownNow(); pager.pendingKeys.clear();
            pager.bitmapCache.evictAll();
        }
        // Loader tasks are interrupted, while worker tasks already queued may still finish.
        loadExecutor.shutdownNow(); workerExecutor.shutdown();
        super.onDestroy();
    }

    @Override public final void onPause() {
        // Swiping is turned off and the video in the slot-1 page is paused if it is playing.
        if (pager != null) {
            pager.swipeEnabled = false;
            MediaPreviewLayout page = pager.pages[1];
            if (page.videoView != null && page.videoView.isPlaying())
                page.videoView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                                 final int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The permission overlay is dismissed for every request code; only 19716 is then acted on.
        PermissionRequester.dismissOverlayFor(this, requestCode);
        switch (requestCode) {
            case 19716:
                // A grant re-runs the export, and a denial or an empty results array shows a
                // toast.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) exportMedia();
                else Toast.makeText(this, R.string.photo_export_permission_denied,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override public final void onResume() {
        super.onResume();
        if (pager != null) {
            pager.swipeEnabled = true;
            final MediaPreviewLayout page = pager.pages[1];
            // Playback resumes only for a prepared slot-1 page with a video view that is not
            // already playing, while its host allows swiping.
            if (!page.prepared || !page.host.swipeEnabled || page.videoView == null
                    || page.videoView.isPlaying()) return;
            // Finished playback restarts from the beginning with a 120 ms fade-in.
            if (page.completed) {
                page.completed = false; page.videoView.seekTo(0);
                page.videoView.animate().alpha(1f).setDuration(120).start();
            }
            page.videoView.start();
        }
    }
}
