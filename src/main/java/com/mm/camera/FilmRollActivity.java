/*
 * Shows a film-roll screen of saved projects, built from launch extras and backed by a
 * LibraryMigration store, with renders run as FilmRollTask jobs on two single-thread executors.
 * refreshView snapshots the library into the view, then starts a background render for the
 * activity's selectedId through scheduleRender. requestRender sends a mode-1 task to
 * renderExecutor, after a storage permission round trip when one is needed. Each path claims a
 * generation from its own RotationState ticket, so a request made while one is pending is dropped.
 * onDestroy advances both tickets, cancels the queued future, recycles the view's bitmaps and
 * shuts both executors down.
 */
package com.mm.camera;

import app.input.CallbackDispatcher;

import imageStudioButton.EdgeToEdgeUtils;

import I1.t_2;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import keyexchange.RotationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import app.camera.SettingsStore;
import app.camera.MediaExporter;
import app.camera.FilmRollTask;
import app.camera.ValueMapper;
import app.camera.IoRunnable;
import app.camera.FilmRollProject;
import app.camera.LibraryMigration;
import app.camera.PermissionRequester;
import app.camera.ListHolder;
import app.camera.FilmRollView;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;

import w0.a_2;

public final class FilmRollActivity extends LocalizedActivity {
    public static final int ZERO_VALUE = 0;
    /**
     * Serves requestRender, whose tasks are fire-and-forget with no Future kept.
     */
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Serves scheduleRender; its latest Future is kept in renderFuture so cancelPending can
     * interrupt it.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Generation ticket for scheduleRender and backgroundExecutor; cancelPending advances it.
     */
    public final RotationState submitTicket = new RotationState();
    /**
     * Generation ticket for requestRender and renderExecutor; onDestroy advances it.
     */
    public final RotationState executeTicket = new RotationState();
    public FilmRollView filmRollView;
    public LibraryMigration library;
    public String cameraId;
    public String presetId;
    public String aspect;
    public t_2 frozenRenderRequest;
    /**
     * Read by refreshView to pick the project to render; it is separate from the view's own
     * selectedId.
     */
    public String selectedId;
    /**
     * Id of the project waiting on permission request 3101; onRequestPermissionsResult reads it
     * and clears it.
     */
    public String pendingPath;
    public Future renderFuture;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            EdgeToEdgeUtils.setupFilmRoll(this);
        }
        // Each missing or blank extra falls back to a default; for example, an aspect of "  "
        // becomes "4:3".
        cameraId = getIntent().getStringExtra("com.mm.camera.film_roll.camera_id");
        if (cameraId == null || cameraId.trim().isEmpty()) cameraId = "mm_camera_native";
        presetId = getIntent().getStringExtra("com.mm.camera.film_roll.preset_id");
        if (presetId == null || presetId.trim().isEmpty()) presetId = "original";
        aspect = getIntent().getStringExtra("com.mm.camera.film_roll.aspect");
        if (aspect == null || aspect.trim().isEmpty()) aspect = "4:3";
        // A bad render request or a failing LibraryMigration constructor shows the error toast and
        // finishes before any view is created, so filmRollView stays null and onResume and
        // onBackPressed skip it.
        try {
            String renderJson = getIntent().getStringExtra("com.mm.camera.film_roll.frozen_render_request");
            frozenRenderRequest = renderJson == null ? null : a_2.q(renderJson).h();
            library = new LibraryMigration(this);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.film_roll_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        filmRollView = new FilmRollView(this, new MediaExporter(this));
        setContentView(filmRollView);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), new CallbackDispatcher(16, this), false);
    }

    @Override
    public final void onBackPressed() {
        // The view gets the first chance to consume back; the activity closes only when handleBack
        // returns false.
        if (filmRollView != null && filmRollView.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume rebuilds the list, so projects changed while paused show up.
        if (filmRollView != null) {
            refreshView();
        }
    }

    @Override
    public final void onDestroy() {
        PermissionRequester.dismissOverlay(this);
        // Both tickets are advanced here (cancelPending advances submitTicket), and the queued
        // background task is cancelled before the view's bitmaps are recycled and the view is
        // dropped.
        executeTicket.advance();
        cancelPending();
        if (filmRollView != null) {
            FilmRollView.recycleBitmaps(filmRollView.items);
            filmRollView.items = Collections.emptyList();
        }
        filmRollView = null;
        // shutdownNow interrupts running tasks, and later execute or submit calls throw
        // RejectedExecutionException, which requestRender and scheduleRender catch.
        renderExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void finish() {
        super.finish();
        if (android.os.Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(R.anim.camera_close_enter, R.anim.camera_close_exit);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        PermissionRequester.dismissOverlayFor(this, requestCode);
        // The project is looked up again by id; if no project is found, a granted result does
        // nothing, while a denial or an empty results array shows export_failed.
        if (requestCode == 3101) {
            String path = pendingPath;
            pendingPath = null;
            if (results.length > ZERO_VALUE && results[ZERO_VALUE] == android.content.pm.PackageManager.PERMISSION_GRANTED && path != null) {
                FilmRollProject item = library.findProject(path);
                if (item != null) {
                    requestRender(item);
                }
            } else {
                Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void requestRender(FilmRollProject item) {
        int gen;
        // Only projects that export to Photos on API 28 or lower need WRITE_EXTERNAL_STORAGE;
        // without it, the id is parked in pendingPath and the render resumes from
        // onRequestPermissionsResult.
        if (item.shouldExportToPhotos() && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pendingPath = item.getId();
            PermissionRequester.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3101);
            return;
        }
        RotationState exec = executeTicket;
        // Claim the next generation unless one is already pending
        {
            if (exec.pending) {
                gen = -1;
            } else {
                exec.pending = true;
                gen = ++exec.orientation;
            }
        }
        // A negative generation means a render is already pending on this ticket, so this request
        // is dropped rather than queued.
        if (gen < 0) return;
        try {
            // The last argument selects the task's mode; scheduleRender passes 0 here instead of
            // 1.
            renderExecutor.execute(new FilmRollTask(this, item, gen, 1));
        } catch (RejectedExecutionException e) {
            // execute throws once the executor is shut down; in that case the ticket is advanced
            // and no task runs.
            exec.advance();
        }
    }

    public final void scheduleRender(FilmRollProject item) {
        // Any earlier background render is cancelled first, even when this call ends up scheduling
        // nothing.
        cancelPending();
        // Projects with mystery mode enabled are rendered here only when their state code is 5.
        if (item.isMysteryModeEnabled() && item.getStateCode() != 5) return;
        RotationState submit = submitTicket;
        int gen;
        // Claim the next generation unless one is already pending
        {
            if (submit.pending) {
                gen = -1;
            } else {
                submit.pending = true;
                gen = ++submit.orientation;
            }
        }
        if (gen < 0) return;
        try {
            // The Future is stored so that cancelPending can interrupt this task with
            // cancel(true).
            renderFuture = backgroundExecutor.submit(new FilmRollTask(this, item, gen, 0));
        } catch (RejectedExecutionException e) {
            submit.advance();
        }
    }

    public final void cancelPending() {
        submitTicket.advance();
        // cancel(true) interrupts a running task, and nulling the field stops a second call from
        // cancelling it again.
        if (renderFuture != null) renderFuture.cancel(true);
        renderFuture = null;
    }

    public final void refreshView() {
        if (filmRollView != null && library != null) {
            cancelPending();
            List<ListHolder> dataList = new ArrayList<>();
            List items;
            // Snapshot the projects under the library's lock, sorted by descending key
            synchronized (library) {
                ArrayList sorted = new ArrayList<>((ArrayList) library.store);
                sorted.sort(Comparator.comparing(new ValueMapper(1)).reversed());
                items = Collections.unmodifiableList(sorted);
            }
            for (FilmRollProject item : (List<FilmRollProject>) items) {
                // Each holder starts with one null slot per frame; for example, a 36-frame project
                // gets a list of 36 nulls.
                dataList.add(new ListHolder(item, new ArrayList<>(Collections.nCopies(item.getFrameCount(), null))));
            }
            FilmRollView view = filmRollView;
            boolean entitlementActive = new SettingsStore((Context) this).isEntitlementActive();
            // The old holders' bitmaps are recycled before the new list replaces them.
            FilmRollView.recycleBitmaps(view.items);
            view.items = Collections.unmodifiableList(new ArrayList<>(dataList));
            view.isPro = entitlementActive;
            String openId = view.selectedId;
            // Close the open project if it no longer exists
            if (openId != null && view.findItem(openId) == null) {
                view.screen = 1;
                view.selectedId = null;
                view.scrollY = view.savedScrollY;
            }
            // Clamps the scroll offset so that a shorter list does not leave the view scrolled
            // past its end.
            view.scrollY = Math.min(view.scrollY, view.maxScrollY);
            view.invalidate();
            // When a project is found for the activity's selectedId, it gets a background render
            // through scheduleRender.
            FilmRollProject project = library.findProject(selectedId);
            if (project != null) {
                scheduleRender(project);
            }
        }
    }

    public final void showError() {
        Toast.makeText(this, getString(R.string.film_roll_error), Toast.LENGTH_LONG).show();
    }

    public static void runAndRefresh(FilmRollActivity activity, IoRunnable action) {
        // getClass() throws NullPointerException at once for a null activity, before the try block
        // is entered.
        activity.getClass();
        // An exception from the action skips the refresh and shows the error toast instead.
        try {
            action.run();
            activity.refreshView();
        } catch (Exception e) {
            activity.showError();
        }
    }

    public static android.graphics.Bitmap decodeSampled(byte[] data) {
        if (data == null || data.length == ZERO_VALUE) return null;
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        // The first pass only reads the bounds, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int w = opts.outWidth, h = opts.outHeight, sample = -1;
        // Smallest power-of-two sample size that fits within 360 x 360
        if (w > 0 && h > 0) {
            // For a 4000 x 3000 image, s doubles through 1, 2, 4, 8 and 16; at 16 the size is 250
            // x 187, so sample is 16. Images already within 360 keep s = 1.
            int s = 1;
            while (true) {
                if (w / s <= 360 && h / s <= 360) {
                    sample = s;
                    break;
                }
                // Stops before the shift would overflow into a negative int, which leaves sample
                // at -1.
                if (s > 0x3FFFFFFF) break;
                s <<= 1;
            }
        }
        // Data with unreadable bounds, or with no fitting sample, returns null without a second
        // decode.
        if (sample < 1) return null;
        android.graphics.BitmapFactory.Options dec = new android.graphics.BitmapFactory.Options();
        dec.inSampleSize = sample;
        dec.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, dec);
    }
}
