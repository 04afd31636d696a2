/*
 * Exports a batch of source images for resize or format conversion, either publishing them to
 * media storage or staging share files. onCreate validates the extras and queues a load on a
 * single-thread executor. startExport queues an export task; runExport resets every item to
 * pending, renders the items in order, then records results in the batch project and posts the
 * outcome to the main thread. Cancellation is the shared flag or thread interruption, checked
 * between steps by throwIfCancelled. Share files sit in a cache directory and are pruned once
 * older than 24 hours.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.UiTaskRunnable;
import app.camera.ExportTask;
import app.camera.PublishResult;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;
import app.camera.MediaPublisher;

import app.editor.ExportResult;
import app.editor.OutputPreviewView;
import app.editor.ActionRunnable;
import app.editor.EditorSource;
import app.editor.MultiSourceDelegate;
import app.editor.EditorEventAdapter;
import app.editor.ImageOps;
import app.editor.SaveImageTask;
import app.editor.ExportStatusMessage;
import app.editor.FailureResult;
import app.editor.BatchItem;
import app.editor.SourceImage;
import app.editor.ProjectStore;
import app.editor.OutputBatchProject;
import app.editor.ExportOptions;
import app.editor.OutputSettingsView;
import app.editor.ExportResultTask;

public final class ImageStudioOutputActivity extends LocalizedActivity {
    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    private static final String SHARE_DIR = "mmstudio-share";
    private static final String TAG = "MMImageStudioOutput";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long SHARE_RETENTION_MILLIS = 24L * 60L * 60L * 1000L;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public File sourceFile;
    public String sourceSha256;
    public String projectId;
    public String quickAction;
    public ExportOptions settings;
    public OutputPreviewView outputPreview;
    public ProjectStore store;
    public ProjectStore batchStore;
    public OutputBatchProject batch;
    /**
     * Deleted and cleared when a result for request code 7311 arrives and on destroy.
     */
    public final ArrayList<File> pendingFiles = new ArrayList<File>();
    public boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceFile = new File(getIntent().getStringExtra("imageStudio.output.sourcePath") != null
                ? getIntent().getStringExtra("imageStudio.output.sourcePath") : "");
        sourceSha256 = getIntent().getStringExtra("imageStudio.output.sourceSha256") != null
                ? getIntent().getStringExtra("imageStudio.output.sourceSha256") : "";
        projectId = getIntent().getStringExtra("imageStudio.output.projectId") != null
                ? getIntent().getStringExtra("imageStudio.output.projectId") : "";
        quickAction = getIntent().getStringExtra("imageStudio.output.quickAction") != null
                ? getIntent().getStringExtra("imageStudio.output.quickAction") : "";
        // quickAction must be one of two names, the hash 64 lowercase hex digits and the id 1 to
        // 512 safe characters; missing extras read as empty strings and fail.
        if ((!"resize".equals(quickAction)
                && !"formatConversion".equals(quickAction))
                || !sourceSha256.matches("[0-9a-f]{64}")
                || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            finish();
            return;
        }
        store = new ProjectStore(new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects"), 8);
        batchStore = new ProjectStore(new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/OutputBatch"), 7);
        outputPreview = new OutputPreviewView(this, ImageOps.outputActionCode(quickAction));
        outputPreview.callback = new EditorEventAdapter(7, this);
        CameraPhotoUtils.setContentViewFullscreen(this, outputPreview, true);
        outputPreview.showHint(getString(R.string.is_output_loading), true);
        executor.execute(new SaveImageTask(this, 0));
    }

    public static void startExport(ImageStudioOutputActivity activity, boolean share) {
        ExportOptions options = activity.settings;
        // Does nothing before settings exist or while the settings view is busy, so two exports
        // are not queued at once.
        if (options == null || activity.outputPreview.workspace.busy) return;
        // The only place in this class that resets the flag, so a cancellation from an earlier run
        // does not stop this one.
        activity.cancelled.set(false);
        activity.outputPreview.showHint(activity.getString(share
                ? R.string.is_output_sharing : R.string.is_output_saving), true);
        activity.executor.execute(new ExportTask(activity, options, share, 3));
    }

    public final void runExport(ExportOptions options,
            boolean share) throws IOException {
        // The same flag object as cancelled; it is passed into each render call.
        AtomicBoolean localCancelled = cancelled;
        OutputBatchProject candidate = batch.withSettings(options, System.currentTimeMillis());
        long resetAt = System.currentTimeMillis();
        // Every item starts the run again from its source.
        ArrayList<BatchItem> resetItems = new ArrayList<BatchItem>(candidate.items.size());
        for (BatchItem item : (List<BatchItem>) candidate.items) {
            resetItems.add(BatchItem.createPending(item.source));
        }
        candidate = candidate.copy(candidate.settings, candidate.recipeFingerprint,
                resetItems, resetAt);
        // The reset batch is saved before any item is rendered.
        batchStore.saveBatchProject(candidate);
        ArrayList<ExportResult> results = new ArrayList<ExportResult>();
        ArrayList<BatchItem> completed = new ArrayList<BatchItem>();
        // Old share files are pruned once per share run, which is why stageShareFile is called
        // below with removeStale false.
        if (share) deleteStaleShares(new File(getCacheDir(), SHARE_DIR));
        for (int index = 0; index < candidate.items.size(); index++) {
            throwIfCancelled();
            final int position = index + 1;
            final int total = candidate.items.size();
            // Positions are 1-based; the first of three items posts 1 of 3.
            handler.post(new ExportStatusMessage(this, share, position, total));
            BatchItem item = (BatchItem) candidate.items.get(index);
            try {
                results.add(ImageOps.renderBatchOutput(this,
                        new File(item.source.sourcePath),
                        candidate.settingsFor(item), localCancelled));
                completed.add(item);
            } catch (Exception error) {
                String reason = localCancelled.get() || Thread.currentThread().isInterrupted()
                        ? "CANCELLED" : error.getMessage();
                if (reason == null || reason.trim().isEmpty()) reason = error.getClass().getSimpleName();
                candidate = candidate.updateItem(item.source.sourceId, new FailureResult(reason),
                        System.currentTimeMillis());
                batchStore.saveBatchProject(candidate);
                batch = candidate;
                throw error;
            }
        }
        throwIfCancelled();
        // A count mismatch stops the run before anything is published or staged.
        if (results.size() != candidate.items.size()) {
            throw new IOException("Batch render did not produce every requested output");
        }
        if (share) {
            // Every file is staged before any item is marked done, so a failure part way through
            // deletes the staged files and leaves the stored batch unchanged.
            ArrayList<File> staged = new ArrayList<File>();
            try {
                for (int index = 0; index < results.size(); index++) {
                    throwIfCancelled();
                    staged.add(stageShareFile(results.get(index), index + 1, false));
                }
                throwIfCancelled();
                for (int index = 0; index < results.size(); index++) {
                    // results and completed are appended in the same loop pass, so one index
                    // refers to the same item in both.
                    candidate = candidate.updateItem(completed.get(index).source.sourceId,
                            new MultiSourceDelegate(2, results.get(index)),
                            System.currentTimeMillis());
                }
                batchStore.saveBatchProject(candidate);
                batch = candidate;
            } catch (Exception error) {
                for (File file : staged) file.delete();
                deleteStaleShares(new File(getCacheDir(), SHARE_DIR));
                throw error;
            }
            handler.post(new UiTaskRunnable(this, results, staged, candidate, 23));
            return;
        }
        // Publications made so far are kept so a later failure can roll all of them back.
        ArrayList<PublishResult> publications = new ArrayList<PublishResult>();
        try {
            for (int index = 0; index < results.size(); index++) {
                throwIfCancelled();
                BatchItem item = completed.get(index);
                publications.add(MediaPublisher.publishImageStudioRecipe(
                        this, results.get(index), projectId + "-" + item.source.sourceId));
            }
            throwIfCancelled();
            for (int index = 0; index < results.size(); index++) {
                candidate = candidate.updateItem(completed.get(index).source.sourceId,
                        new MultiSourceDelegate(2, results.get(index)),
                        System.currentTimeMillis());
            }
            batchStore.saveBatchProject(candidate);
            batch = candidate;
        } catch (Exception error) {
            try {
                // The rollback may throw IOException without declaring it.
                if (false) {
                    throw (IOException) null;
                }
                // A failure during rollback is attached to the original error as suppressed, and
                // the original error is the one rethrown.
                MediaPublisher.rollbackPublications(this, publications);
            } catch (IOException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
        // Counts only publications that came back with a saved URI, which may be fewer than the
        // rendered results.
        int saved = 0;
        for (PublishResult publication : publications) {
            if (publication.savedUri != null) saved++;
        }
        handler.post(new ExportResultTask(this, results.size(), saved, 1));
    }

    /**
     * isInterrupted reads the interrupt status without clearing it, so later checks in the same
     * run also see it.
     */
    public final void throwIfCancelled() throws IOException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    /**
     * Logs on the calling thread and posts the error to the main thread for display.
     */
    public final void reportFailure(Exception error) {
        Log.w(TAG, "Output failed", error);
        handler.post(new ActionRunnable(3, this, error));
    }

    /**
     * Writes the bytes to a .tmp file, syncs them to disk and renames the file to its final name,
     * for example MMStudio-<millis>-2.png. The final name appears only after the data is synced,
     * and the temp file is deleted on any write or rename failure.
     */
    public final File stageShareFile(ExportResult result, int index,
            boolean removeStale) throws IOException {
        File directory = new File(getCacheDir(), SHARE_DIR);
        // Proceeds when the directory already exists or is created now; otherwise it throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to stage share");
        }
        if (removeStale) {
            deleteStaleShares(directory);
        }
        File file = new File(directory, "MMStudio-" + System.currentTimeMillis()
                + "-" + index + "." + result.extension);
        File temp = new File(directory, file.getName() + ".tmp");
        try {
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(result.bytes);
                stream.flush();
                stream.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to commit share file");
            }
            return file;
        } catch (IOException ioError) {
            temp.delete();
            throw ioError;
        }
    }

    /**
     * Reloads each item's source and compares its hash, scaled width and scaled height with the
     * recorded values; the first mismatch throws, and later items are not checked.
     */
    public final void verifySourceIdentity(OutputBatchProject project) throws IOException {
        for (BatchItem item : (List<BatchItem>) project.items) {
            EditorSource loaded = EditorSource.createPhoto(this,
                    new File(item.source.sourcePath).getAbsolutePath(), null, null);
            SourceImage expected = item.source;
            if (!expected.sha256.equals(loaded.hash) || expected.width != loaded.getScaledWidth()
                    || expected.height != loaded.getScaledHeight()) {
                throw new IOException("Image Studio batch source identity changed");
            }
        }
    }

    public static void deleteStaleShares(File directory) {
        // listFiles returns null when the path is not a directory or cannot be read, and this
        // method then does nothing.
        File[] entries = directory.listFiles();
        if (entries == null) return;
        long oldest = System.currentTimeMillis() - SHARE_RETENTION_MILLIS;
        for (File entry : entries) {
            // Only regular files older than the cutoff are deleted; subdirectories are left alone.
            if (entry.isFile() && entry.lastModified() < oldest) entry.delete();
        }
    }

    public final void clearPendingFiles() {
        for (File file : pendingFiles) file.delete();
        pendingFiles.clear();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7311) clearPendingFiles();
    }

    @Override
    public final void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT < 34) overridePendingTransition(R.anim.is_stage_back_in, R.anim.is_editor_close_out);
    }

    @Override public final void onBackPressed() {
        // While the settings view is busy, back cancels the export and the screen stays open.
        if (outputPreview != null && outputPreview.workspace.busy) {
            cancelled.set(true);
            return;
        }
        // An open settings panel is closed before leaving the screen.
        if (outputPreview != null) {
            OutputSettingsView settingsView = outputPreview.workspace;
            if (settingsView.panelShown) {
                settingsView.hidePanel();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override public final void onDestroy() {
        destroyed = true;
        cancelled.set(true);
        // Deletes pending files even when no result for request 7311 ever arrived.
        clearPendingFiles();
        // shutdownNow interrupts a running export, which throwIfCancelled also detects on its next
        // check.
        executor.shutdownNow();
        if (outputPreview != null) outputPreview.clearPreview();
        super.onDestroy();
    }
}
