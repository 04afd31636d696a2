/*
 * Hosts a full-screen TwoInOneScene and drives it with a BitmapRecord state that is always
 * replaced, never edited, and then handed to the scene by pushStateToView. The result for request
 * 4301 yields at most two media URIs. These go to a MediaLoadTask on a single background thread,
 * tagged with a request id. latestRequestId is raised on each new pick, on back and on destroy, so
 * isCurrentRequest lets older tasks see that their results are stale. closeables is passed to the
 * scene along with the state, and its StagedItem entries are closed on destroy.
 */
package com.mm.camera;

import app.input.BitmapRecord;

import imageStudioButton.EdgeToEdgeUtils;

import dialogs.DialogBuilder;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.LocalizedActivity;
import app.camera.MediaLoadTask;
import app.camera.ModeDialogListener;
import app.camera.PaddingListener;
import app.camera.StagedItem;
import app.camera.TwoInOneScene;
import app.camera.CameraPhotoUtils;

public final class TwoInOneStudioActivity extends LocalizedActivity {
    public static final int defaultFlag = 0;

    private static final int REQUEST_CODE_PICK_MEDIA = 4301;

    /**
     * Raw list whose entries closeAll casts to StagedItem, so any other object added would throw
     * ClassCastException during onDestroy.
     */
    public final ArrayList closeables = new ArrayList();
    /**
     * One thread means load tasks run one at a time in the order they were submitted; shutdownNow
     * in onDestroy interrupts the running one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TwoInOneScene studioView;
    /**
     * Volatile because background tasks read this through isCurrentRequest.
     */
    public volatile boolean destroyed;
    public volatile long latestRequestId;
    /**
     * The starting state has status 1, phase 1, no message and no items.
     */
    public BitmapRecord uiState = new BitmapRecord(1, 1, null, Collections.EMPTY_LIST);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            EdgeToEdgeUtils.configureOpenTransition(this);
            EdgeToEdgeUtils.configureCloseTransition(this);
        }
        studioView = new TwoInOneScene(this);
        // The scene gets a reference back to this activity.
        studioView.activity = this;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(studioView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        PaddingListener paddingListener = new PaddingListener(root, 3);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), paddingListener, true);
        // Pushes the starting state so the scene has something to draw before any media is picked.
        pushStateToView();
    }

    @Override
    public final void finish() {
        super.finish();
        // On newer versions the transitions configured in onCreate apply instead of this override.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(2130772013, 2130772014);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results with no intent.
        if (requestCode != REQUEST_CODE_PICK_MEDIA || resultCode != RESULT_OK || data == null) return;

        ArrayList uris = new ArrayList();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            // Stops once two URIs are collected, and null URIs are skipped without counting. For
            // example, a pick of five items keeps the first two with a URI.
            for (int i = 0; i < clipData.getItemCount() && uris.size() < 2; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Object o : uris) {
            Uri uri = (Uri) o;
            try {
                // If the picker gave no persistable grant, this throws SecurityException; the
                // error is ignored and the URI is still loaded.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
        if (uris.isEmpty()) {
            showErrorDialog(R.string.two_in_one_error);
            return;
        }

        BitmapRecord state = uiState;
        // Moves to phase 5 with the message cleared, unless the state is locked or in phase 9,
        // which onBackPressed sets when the screen closes.
        uiState = !state.isLocked() && state.phase != 9
                ? new BitmapRecord(state.status, 5, null, state.items) : state;
        pushStateToView();
        // The counter is raised before the task is submitted, so the new task holds the latest id
        // and any earlier task's id no longer matches.
        final long requestId = ++latestRequestId;
        executor.execute(new MediaLoadTask(this, requestId, uris, 0));
    }

    @Override
    public final void onBackPressed() {
        // Invalidates any load still running before the screen finishes.
        latestRequestId++;
        BitmapRecord state = uiState;
        uiState = new BitmapRecord(state.status, 9, null, state.items);
        finish();
    }

    @Override
    public final void onDestroy() {
        // The flag and the id are updated before the shutdown, so an interrupted task that checks
        // isCurrentRequest already sees itself as stale; the staged items are closed after that.
        destroyed = true;
        latestRequestId++;
        executor.shutdownNow();
        closeAll(closeables);
        closeables.clear();
        super.onDestroy();
    }

    public static void closeAll(ArrayList items) {
        for (Object o : items) ((StagedItem) o).close();
    }

    /**
     * For example, a task started with id 3 gets false once a second pick has raised
     * latestRequestId to 4, and every task gets false after destroy.
     */
    public final boolean isCurrentRequest(long requestId) {
        return !destroyed && !isFinishing() && requestId == latestRequestId;
    }

    /**
     * Replaces only the status and keeps the phase, message and items. A locked or phase-9 state
     * is kept unchanged but is still pushed.
     */
    public final void setStatus(int status) {
        BitmapRecord state = uiState;
        if (!state.isLocked()) {
            int phase = state.phase;
            if (phase != 9) {
                List items = state.items;
                String message = (String) state.message;
                state = new BitmapRecord(status, phase, message, items);
            }
        }
        uiState = state;
        pushStateToView();
    }

    public final void showErrorDialog(int messageRes) {
        // No dialog is shown once the activity is finishing or destroyed.
        if (!destroyed && !isFinishing()) {
            DialogBuilder.newBuilder(this)
                    .setTitle(2131690895)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, new ModeDialogListener(this, 0))
                    .show();
        }
    }

    /**
     * The null check covers calls made before onCreate has built the scene.
     */
    public final void pushStateToView() {
        if (studioView != null) studioView.updateState(uiState, closeables);
    }

}
