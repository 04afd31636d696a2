/*
 * Runs the gallery screen: a LibraryView lists library items that LibraryLoadTask loads on a
 * single-thread executor, while saves and negative deletions run on a separate export executor.
 * Loads claim a generation from loadTicket, so a request made while one is pending becomes a
 * deferred refresh or is dropped. Library changes arrive through a GalleryRef that is registered
 * on CameraEventBus between onStart and onStop, and the bus version is compared on start to catch
 * changes made while stopped. refreshTask is posted to the view only while the activity is resumed
 * and needsRefresh is set. onDestroy stops loads, clears the view's caches and shuts all three
 * executors down.
 */
package com.mm.camera;

import app.sheet.DispatchRunnable;

import imageStudioButton.EdgeToEdgeUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import keyexchange.RotationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import util.MessageBuilder;

import app.camera.MediaExporter;
import app.camera.PermissionRequester;
import app.camera.PrefsStore;
import app.camera.CameraLibraryMigrator;
import app.camera.LibraryView;
import app.camera.MediaPickerState;
import app.camera.UriPair;
import app.camera.SaveMediaTask;
import app.camera.LocalizedActivity;
import app.camera.CameraEventBus;
import app.camera.GalleryRef;
import app.camera.CameraPhotoUtils;
import app.camera.LibraryLoadTask;
import app.camera.MediaItem4;
import app.camera.ColorTools;
import app.camera.DeleteResultToast;
import app.camera.FilmRollLibrary;
import app.camera.GalleryCallbackTask;
import app.camera.SessionMetadata;

public final class GalleryActivity extends LocalizedActivity {
    public static final int ZERO_VALUE = 0;
    /**
     * Runs LibraryLoadTask jobs one at a time, in the order they were submitted.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService thumbExecutor = Executors.newFixedThreadPool(2);
    /**
     * Runs SaveMediaTask jobs one at a time, separately from loading.
     */
    public final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    /**
     * Generation ticket for loadItems; onDestroy advances it.
     */
    public final RotationState loadTicket = new RotationState();
    public final GalleryRef libraryListener = new GalleryRef(this);
    public final DispatchRunnable refreshTask = new DispatchRunnable(21, this);
    public LibraryView galleryView;
    public boolean initialLoadDone;
    /**
     * onResume clears this flag either way, and turns it into a deferred refresh when no full
     * reload is due.
     */
    public boolean reloadPending;
    /**
     * Uses elapsedRealtime, a monotonic clock that wall-clock changes do not affect.
     */
    public long lastLoadTime;
    public boolean resumed;
    /**
     * Gate for scheduleRefresh; it is set when a change is noticed but a load cannot start now.
     */
    public boolean needsRefresh;
    /**
     * Starts at the bus version seen when the activity is constructed, so onStart flags a refresh
     * only for later changes.
     */
    public long lastLibraryVersion = CameraEventBus.version.get();
    /**
     * Items waiting on permission request 19715; saveItems copies them in, and the permission
     * result clears them.
     */
    public ArrayList pendingItems;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            EdgeToEdgeUtils.setupGallery(this);
        }
        galleryView = new LibraryView(this);
        // onResume reads the same preference again, so a change made while away takes effect
        // there.
        galleryView.setDescending("top".equals(new PrefsStore(this).load().getSelection("latestPhotoPlacement")));
        galleryView.listener = new MediaExporter(this);
        CameraPhotoUtils.setContentViewFullscreen(this, galleryView, false);
    }

    @Override
    public final void onBackPressed() {
        if (galleryView == null) {
            super.onBackPressed();
            return;
        }
        // The view's state is encoded as 1 to 5 in priority order, and MessageBuilder.ordinal
        // picks the case. One case ignores back, three each close a single layer (delete
        // confirmation, filter or selection), and the default leaves the screen.
        switch (MessageBuilder.ordinal(galleryView.busy ? 1 : galleryView.confirmingDelete ? 2 : galleryView.filterOpen ? 3 : galleryView.library.hasSelection() ? 4 : 5)) {
            case 0:
                return;
            case 1:
                galleryView.confirmingDelete = false;
                galleryView.refreshUi();
                return;
            case 2:
                galleryView.filterOpen = false;
                galleryView.refreshUi();
                galleryView.invalidate();
                return;
            case 3:
                galleryView.library.clearSelection();
                galleryView.refreshUi();
                return;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public final void finish() {
        super.finish();
        if (android.os.Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(R.anim.camera_close_enter, R.anim.camera_close_exit);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A busy view skips the whole resume refresh, including the preference read.
        if (galleryView == null || galleryView.busy) return;
        boolean needsNewestTop = galleryView.setDescending("top".equals(new PrefsStore(this).load().getSelection("latestPhotoPlacement")));
        // The first resume does the initial load. After that, a full reload happens only when
        // setDescending returns true.
        if (!initialLoadDone) {
            initialLoadDone = true;
            loadItems(null, false, false);
        } else if (needsNewestTop) {
            reloadPending = false;
            loadItems(null, false, false);
        } else if (reloadPending) {
            reloadPending = false;
            needsRefresh = true;
            scheduleRefresh();
        }
        // scheduleRefresh removes any queued refreshTask before posting, so the double call in the
        // reloadPending branch still leaves one post queued.
        scheduleRefresh();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Removing the posted task keeps a refresh from running while paused; onResume posts it
        // again when needsRefresh is set.
        if (galleryView != null) galleryView.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (libraryListener != null) {
            CameraEventBus.listeners.remove(libraryListener);
        } else {
            AtomicLong ignore = CameraEventBus.version;
        }
        // The load ticket is advanced, and the view is marked destroyed with its generation
        // bumped, before its trackers and caches are released.
        loadTicket.advance();
        if (galleryView != null) {
            galleryView.removeCallbacks(refreshTask);
            LibraryView view = galleryView;
            view.destroyed = true;
            view.generation++;
            view.removeCallbacks(view.snapRunnable);
            view.removeCallbacks(view.longPressAction);
            if (view.tracker != null) {
                view.tracker.recycle();
            }
            view.tracker = null;
            if (view.dragVelocity != null) {
                view.dragVelocity.recycle();
            }
            view.dragVelocity = null;
            // Empty the thumbnail cache, then recycle the bitmaps it held
            ArrayList bitmaps = new ArrayList<>(view.bitmapCache.snapshot().values());
            view.bitmapCache.evictAll();
            for (Object bitmap : bitmaps) {
                LibraryView.recycleIfPresent((Bitmap) bitmap);
            }
            view.thumbnailCache.clear();
        }
        galleryView = null;
        loadExecutor.shutdownNow();
        thumbExecutor.shutdownNow();
        exportExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration lasts until onStop, so bus events reach this activity only while it is
        // started.
        if (libraryListener != null) {
            CameraEventBus.listeners.add(libraryListener);
        } else {
            AtomicLong ignore = CameraEventBus.version;
        }
        long current = CameraEventBus.version.get();
        // A bus version above the last one seen means the library changed while stopped. For
        // example, last seen 7 and now 9 sets needsRefresh, and onResume then posts the refresh.
        if (current > lastLibraryVersion) {
            lastLibraryVersion = current;
            needsRefresh = true;
        }
    }

    @Override
    public final void onStop() {
        if (libraryListener != null) {
            CameraEventBus.listeners.remove(libraryListener);
        } else {
            AtomicLong ignore = CameraEventBus.version;
        }
        super.onStop();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        PermissionRequester.dismissOverlayFor(this, requestCode);
        if (requestCode == 19715) {
            ArrayList items = pendingItems;
            pendingItems = null;
            // If permission is granted and items are parked, they are saved; a denial, empty
            // results or nothing parked shows gallery_permission_required.
            if (results.length > ZERO_VALUE && results[ZERO_VALUE] == android.content.pm.PackageManager.PERMISSION_GRANTED && items != null) {
                saveItems(items);
            } else {
                Toast.makeText(this, R.string.gallery_permission_required, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 19713 are handled, and only while the view exists.
        if (requestCode != 19713 || galleryView == null) return;
        String resultId = data == null ? null : data.getStringExtra("com.mm.camera.extra.RESULT_LIBRARY_ID");
        // A changed library triggers a reload aimed at resultId that skips the loading reset
        // (preScroll true); otherwise the view only scrolls to resultId.
        if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getBooleanExtra("com.mm.camera.extra.RESULT_LIBRARY_CHANGED", false)) {
            loadItems(resultId, true, false);
        } else {
            galleryView.scrollToKey(resultId);
        }
    }

    public final void loadItems(String id, boolean preScroll, boolean ignoreGrace) {
        int gen;
        RotationState load = loadTicket;
        // Claim the next generation unless a load is already pending
        {
            if (load.pending) {
                gen = -1;
            } else {
                load.pending = true;
                gen = ++load.orientation;
            }
        }
        // A load is already pending: a preScroll request becomes a deferred refresh through
        // needsRefresh, and any other request is dropped.
        if (gen < 0) {
            if (preScroll) {
                needsRefresh = true;
                scheduleRefresh();
            }
            return;
        }
        lastLoadTime = android.os.SystemClock.elapsedRealtime();
        // With preScroll, the current list stays on screen; otherwise the picker state is reset to
        // status 1 with no anchor, and the view is redrawn before the task runs.
        if (preScroll) galleryView.getClass();
        else {
            LibraryView view = galleryView;
            MediaPickerState state = view.library;
            state.status = 1;
            state.anchorId = null;
            view.invalidate();
        }
        try {
            // The claimed generation travels with the task, along with id, preScroll and
            // ignoreGrace.
            loadExecutor.execute(new LibraryLoadTask(this, gen, preScroll, id, ignoreGrace));
        } catch (RejectedExecutionException e) {
            // A single-thread executor rejects work only after shutdown; in that case the ticket
            // is advanced and a refresh is scheduled instead of the load.
            load.advance();
            if (preScroll && galleryView != null) galleryView.invalidate();
            scheduleRefresh();
        }
    }

    public final void scheduleRefresh() {
        // All three conditions must hold; removing the task first keeps at most one refreshTask
        // queued.
        if (resumed && galleryView != null && needsRefresh) {
            galleryView.removeCallbacks(refreshTask);
            galleryView.post(refreshTask);
        }
    }

    public final void saveItems(List items) {
        if (items == null || items.isEmpty() || galleryView == null) return;
        // On API 28 or lower without the permission, the list is copied into pendingItems and the
        // save resumes from onRequestPermissionsResult once access is granted.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pendingItems = new ArrayList(items);
            PermissionRequester.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 19715);
            return;
        }
        String caption = getString(R.string.event_photo_saved);
        // Progress starts at 0 of items.size(), for example 0 of 5, under the photo-saved caption.
        galleryView.showProgress(0, items.size(), caption);
        exportExecutor.execute(new SaveMediaTask(this, items, caption, 0));
    }

    /**
     * Runs on the export executor: deletes the negatives of the given items one by one (their
     * photos stay), with the progress shown under label, then reloads the list.
     */
    public final void deleteNegatives(List items, String label) {
        FilmRollLibrary library = new FilmRollLibrary(this);
        int done = 0;
        int skipped = 0;
        // A failing item is counted as skipped and the loop moves on; for example, three items
        // with the second failing end with done 2 and skipped 1.
        for (int i = 0; i < items.size(); i++) {
            try {
                library.deleteNegatives(Collections.singleton(((SessionMetadata) items.get(i)).displayName));
                done++;
            } catch (Exception e) {
                skipped++;
            }
            // Progress is posted after every item, whether it succeeded or failed, with the count
            // so far (i + 1).
            runOnUiThread(new GalleryCallbackTask(this, label, i + 1, items, 0));
        }
        // Registered bus listeners are notified before the result toast and the reload run on the
        // UI thread.
        CameraEventBus.notifyListeners();
        final DeleteResultToast result = new DeleteResultToast(this, 0, done, skipped);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                result.run();
                // Reloads with preScroll and ignoreGrace both true, after the result toast has
                // run.
                loadItems(null, true, true);
            }
        });
    }

    public final boolean deleteItem(MediaItem4 item) {
        Uri sourceUri = item.sourceUri;
        try {
            // A live-photo pair is deleted as a unit: first the matching media, then both URIs,
            // then the pair record, whose result is returned.
            UriPair live = sourceUri == null ? null : ColorTools.loadLivePhotoPair(this, sourceUri);
            if (live != null) {
                Uri source = live.sourceUri;
                CameraLibraryMigrator.deleteMatchingMedia(this, source);
                getContentResolver().delete(source, null, null);
                getContentResolver().delete(live.resultUri, null, null);
                return ColorTools.removeLivePhotoPair(this, live);
            }
            // file-scheme URIs are never passed to the content resolver; only non-file URIs are
            // deleted here.
            if (sourceUri != null && !"file".equals(sourceUri.getScheme())) {
                CameraLibraryMigrator.deleteMatchingMedia(this, sourceUri);
                getContentResolver().delete(sourceUri, null, null);
            }
            Uri output = item.outputUri;
            if (output != null && !"file".equals(output.getScheme())) {
                getContentResolver().delete(output, null, null);
            }
            return true;
        } catch (Exception e) { return false; }
    }

}
