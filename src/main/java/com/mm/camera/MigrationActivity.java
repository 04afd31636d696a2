/*
 * A migration screen that imports a library from a scanned QR payload. onCreate shows a
 * MigrationScene and first tries to recover an unfinished migration transaction; if that throws,
 * the scene switches to an error state. A request 7101 result either starts an import attempt on
 * the single-thread executor or shows the scanner's error. attemptCounter numbers each attempt,
 * and cancelMigration increments it and closes whichever reader and importer are set.
 */
package com.mm.camera;

import app.text.TextRef;

import app.ui.ActivityTransitions;

import app.camera.async.TaskRunnable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.camera.CameraLibraryMigrator;
import app.camera.CameraPhotoUtils;
import app.camera.LocalizedActivity;
import app.camera.MigrationScene;
import app.camera.MigrationSession;
import app.camera.MigrationSession2;
import app.camera.StorageInfo;
import app.camera.UiContract;

public final class MigrationActivity extends LocalizedActivity {

    public static final int DEFAULT_STATE = 0;

    public MigrationScene progressView;
    public ExecutorService executor;
    /**
     * Incremented for each new import and each cancel; the new value is passed to each import
     * task.
     */
    public final AtomicInteger attemptCounter = new AtomicInteger();

    /**
     * Both sessions are volatile because cancelMigration reads and clears them, while onDestroy
     * and other threads may also touch them.
     */
    public volatile MigrationSession2 payloadReader;
    public volatile MigrationSession importer;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 34 and later set both transitions here; older versions use overridePendingTransition
        // in finish.
        if (Build.VERSION.SDK_INT >= 34) {
            ActivityTransitions.overrideOpenTransition(this);
            ActivityTransitions.overrideCloseTransition(this);
        }
        CameraPhotoUtils.setSystemBarColors(getWindow(), Color.BLACK);
        executor = Executors.newSingleThreadExecutor();
        progressView = new MigrationScene(this);
        progressView.overlay = new UiContract(9, this);
        CameraPhotoUtils.setContentViewFullscreen(this, progressView, true);
        // If recovery throws, the scene switches to state kind 1 with zero progress and disabled
        // input.
        try {
            new CameraLibraryMigrator(this).recoverPendingTransaction();
        } catch (final Exception error) {
            error.getMessage();
            final StorageInfo state = progressView.state;
            state.kind = 1;
            state.rangeStart = TextRef.of(2131690319);
            state.rangeEnd = TextRef.of(2131690288);
            state.ratio = 0.0f;
            state.enabled = false;
            progressView.refresh();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7101
                && resultCode == Activity.RESULT_OK && data != null) {
            final String payload = data.getStringExtra(
                    "com.mm.camera.extra.MIGRATION_QR_PAYLOAD");
            if (payload != null) {
                // The attempt number is taken before the UI changes, and the screen is kept on
                // while the import runs.
                final int attempt = attemptCounter.incrementAndGet();
                setKeepScreenOn(true);
                progressView.recycleBitmap();
                final StorageInfo state = progressView.state;
                state.kind = 4;
                state.rangeStart = TextRef.of(2131690314);
                state.rangeEnd = TextRef.of(2131690283);
                state.ratio = 0.0f;
                state.enabled = false;
                progressView.refresh();
                // The payload is processed off the main thread on the single-thread executor.
                executor.execute(new TaskRunnable(this, payload, attempt, 11));
            }
        } else if (requestCode == 7101 && resultCode == 1
                && data != null) {
            final String error = data.getStringExtra(
                    "com.mm.camera.extra.MIGRATION_QR_ERROR");
            progressView.showFailure(error == null
                    ? getString(R.string.migration_scan_failed) : error);
        }
    }

    @Override
    public final void onDestroy() {
        // Cancels without changing the scene, because the screen is going away.
        cancelMigration(false);
        setKeepScreenOn(false);
        progressView.recycleBitmap();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void finish() {
        super.finish();
        // Before API 34 the close transition is set here, after super.finish.
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public final void cancelMigration(final boolean clearError) {
        // Incrementing the counter makes any running attempt's number stale.
        attemptCounter.incrementAndGet();
        setKeepScreenOn(false);
        // Each field is cleared before its session is closed, so a later call finds null and does
        // not close the same session again.
        final MigrationSession2 reader = payloadReader;
        payloadReader = null;
        if (reader != null) reader.close();
        final MigrationSession activeImporter = importer;
        importer = null;
        if (activeImporter != null) activeImporter.close();
        // When requested, the scene is reset to state kind 8 with zero progress and disabled
        // input.
        if (clearError) {
            progressView.recycleBitmap();
            final StorageInfo state = progressView.state;
            state.kind = 8;
            state.rangeStart = TextRef.of(2131690312);
            state.rangeEnd = TextRef.of(2131690281);
            state.ratio = 0.0f;
            state.enabled = false;
            progressView.refresh();
        }
    }

    public final void setKeepScreenOn(final boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
