/*
 * Lets the user pick still images for an ordered story workflow and hands them to an
 * OrderedStillsExporter2. onCreate reads the workflow kind and a frozen request from intent
 * extras, builds the exporter, reads its speed options and opens the system document picker; any
 * launch failure shows a failure message instead. The picker result is capped to the free slots in
 * the exporter's staging store, read permission is persisted, and a TaskDispatcher is queued on
 * the single-thread executor. pushState copies the exporter state, progress, status and error into
 * the view. The workflow is cancelled on back, on an empty pick, or on destroy before a terminal
 * phase.
 */
package com.mm.camera;

import app.cache.CacheEntry;

import I1.t_2;

import w0.a_2;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.CameraPhotoUtils;
import app.camera.LocalizedActivity;
import app.camera.OrderedStillsExporter2;
import app.camera.StagingStore;
import app.camera.StillsWorkflowView;
import app.camera.StoryMode;
import app.camera.TaskDispatcher;
import app.camera.TrialPreviewDialog;

public final class OrderedStillsWorkflowActivity extends LocalizedActivity {
    public static final int DEFAULT_STATE = 0;
    public final CacheEntry stateHolder = new CacheEntry();
    public StillsWorkflowView workflowView;
    public TrialPreviewDialog task;
    public OrderedStillsExporter2 workflow;
    public ExecutorService executor;
    /**
     * progress, statusText and errorMessage are shown by pushState; a picker result resets them
     * before the export task starts.
     */
    public double progress;
    public String statusText = "";
    public String errorMessage;
    /**
     * Filled from the frozen request's "speed" option, with different read arguments for SLIDE_P
     * and the other modes.
     */
    public int c2StickerCount = 0;
    /**
     * Keeps its default of 2 unless the mode is SLIDE_P.
     */
    public int speedJitter = 2;

    /**
     * JPEG has no alpha channel, so the image is first drawn onto a white ARGB copy to fix what
     * transparent areas become; the copy is recycled on both paths, and the source is left
     * untouched.
     */
    public static byte[] encodeJpeg(final int quality, final Bitmap source) throws IOException {
        final Bitmap flat = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(flat);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!flat.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            flat.recycle();
            throw new IOException("Unable to encode staged photo");
        }
        flat.recycle();
        return out.toByteArray();
    }

    /**
     * Returns the source itself when it already fits; otherwise both sides are scaled by
     * maxDimension over the longest side, so 4000x3000 with a limit of 2048 gives 2048x1536.
     */
    public static Bitmap scaleBitmap(final int maxDimension, final Bitmap source) {
        final int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= maxDimension) return source;
        final double scale = (double) maxDimension / largest;
        return Bitmap.createScaledBitmap(source,
                Math.max(1, (int) Math.round(source.getWidth() * scale)),
                Math.max(1, (int) Math.round(source.getHeight() * scale)), true);
    }

    public final void openDocumentPicker() {
        // Multi-select image picker; request 4101 is matched in onActivityResult, and the
        // persistable flag lets that result take lasting read permission.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 4101);
    }

    public final void pushState() {
        final StillsWorkflowView view = workflowView;
        if (view == null) return;
        final OrderedStillsExporter2 current = workflow;
        // Without an exporter the view is given the "failed" value and an empty list.
        if (current == null) {
            view.update(null, new ArrayList<>(), "failed", progress, statusText, errorMessage);
            return;
        }
        // The third argument comes from getSessionId, the same value onDestroy compares against
        // "completed", "failed" and "cancelled".
        view.update(current.storyType, current.stagingStore.snapshot(),
                workflow.getSessionId(), progress, statusText, errorMessage);
    }

    public final String requireExtra(final String key) {
        // Null or empty values throw IllegalArgumentException, which onCreate catches.
        final String value = getIntent().getStringExtra(key);
        if (value == null || value.length() == 0)
            throw new IllegalArgumentException("Missing workflow launch value ".concat(key));
        return value;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newSingleThreadExecutor();
        workflowView = new StillsWorkflowView(this);
        workflowView.activity = this;
        CameraPhotoUtils.setContentViewFullscreen(this, workflowView, false);
        try {
            final String workflowKind = requireExtra("mm.workflow.kind");
            StoryMode mode = null;
            // The mode is the first StoryMode whose videoName equals the extra; no match throws.
            for (StoryMode candidate : StoryMode.values())
                if (candidate.videoName.equals(workflowKind)) {
                    mode = candidate;
                    break;
                }
            if (mode == null)
                throw new IllegalArgumentException("Unsupported ordered-stills workflow " + workflowKind);
            final t_2 request = a_2.q(requireExtra("mm.workflow.frozen-request")).h();
            workflow = new OrderedStillsExporter2(this, mode, request, this);
            if (mode == StoryMode.SLIDE_P) {
                c2StickerCount = CameraPhotoUtils.readFrozenRecipeOption(request, "speed", 4, 2);
                this.speedJitter = CameraPhotoUtils.readFrozenRecipeOption(request, "speedJitter", 4, 2);
            } else {
                c2StickerCount = CameraPhotoUtils.readFrozenRecipeOption(request, "speed", 2, 0);
            }
            pushState();
            openDocumentPicker();
        } catch (Exception error) {
            errorMessage = getString(R.string.workflow_failed);
            pushState();
        }
    }

    @Override public final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, as is a result that arrives when onCreate failed to
        // build the exporter.
        if (requestCode != 4101 || workflow == null) return;
        // A cancelled or empty pick cancels the workflow and closes the screen.
        if (resultCode != RESULT_OK || data == null) {
            workflow.cancel();
            finish();
            return;
        }
        final int availableSlots;
        final StagingStore staging = workflow.stagingStore;
        // Free slots are read while holding the staging store's lock; capacity 10 with 7 staged
        // gives 3, and max keeps an over-full store at 0.
        synchronized (staging) {
            availableSlots = Math.max(0, staging.capacity - staging.assets.size());
        }
        final ArrayList<Uri> selectedUris = new ArrayList<>();
        final ClipData clip = data.getClipData();
        if (clip != null) {
            // Picks beyond the free slots are dropped in picker order, so 5 picks into 3 slots
            // keep the first 3; a single pick arrives through getData.
            for (int i = 0; i < clip.getItemCount() && selectedUris.size() < availableSlots; i++) {
                final Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) selectedUris.add(uri);
            }
        } else if (data.getData() != null && availableSlots > 0) {
            selectedUris.add(data.getData());
        }
        for (final Uri uri : selectedUris) {
            try {
                // Persisting can fail for URIs without a persistable grant; that is ignored, and
                // the URI is still passed on.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) { }
        }
        // This also covers a full store, where no URI was kept.
        if (selectedUris.isEmpty()) {
            workflow.cancel();
            finish();
            return;
        }
        errorMessage = null;
        progress = 0;
        // Status starts as the story type's subtitle before the task is queued.
        statusText = getString(workflow.storyType.subtitleResId);
        pushState();
        executor.execute(new TaskDispatcher(0, this, selectedUris));
    }

    @Override public final void onBackPressed() {
        if (workflow != null) workflow.cancel();
        finish();
    }

    @Override public final void onDestroy() {
        if (task != null) {
            task.releaseMedia();
            task = null;
        }
        // A configuration change does not cancel the workflow, and neither does a phase that is
        // already terminal.
        if (workflow != null && !isChangingConfigurations()) {
            final String terminalPhase = workflow.getSessionId();
            if (!"completed".equals(terminalPhase) && !"failed".equals(terminalPhase)
                    && !"cancelled".equals(terminalPhase)) workflow.cancel();
        }
        // Interrupts the export task if it is still running.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

}
