/*
 * Imports a list of image URIs into an Image Studio project on a worker thread, posting progress
 * and the outcome to the activity's main handler. Mode 0 builds an output batch project, saves it
 * and records a history entry. Any other mode builds a collage, which is either saved as a new
 * project or committed into the loaded project's workspace session. Each source is read, copied to
 * the cache and read again from the copy. Any failure posts ImportFinishedNotifier (1 for batch, 3
 * for collage) instead of DeferredPanelTask (0 or 2).
 */
package app.editor;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public final class ProjectImportTask implements Runnable {
    public final int mode;
    public final ImageStudioActivity activity;
    public final java.util.ArrayList uris;
    public final ProjectInfo settings;

    public ProjectImportTask(ImageStudioActivity activity, java.util.ArrayList uris, ProjectInfo settings, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uris = uris;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ArrayList uris = this.uris;
                ProjectInfo settings = this.settings;
                ImageStudioActivity activity = this.activity;
                Handler main = activity.mainHandler;
                try {
                    ArrayList<SourceImage> batchSources = new ArrayList<>();
                    // Each element is cast to Uri, so a non-Uri element throws and ends in the
                    // failure notification.
                    for (int i = 0; i < uris.size(); i++) {
                        Uri uri = (Uri) uris.get(i);
                        EditorSource input = EditorSource.createPhoto(activity, null,
                                uri, null);
                        // The cache copy is keyed by the hash read from the URI and then re-read
                        // from its absolute path, so the stored file is the one checked below.
                        File source = activity.copySourceToCache(uri, input.hash);
                        EditorSource verified = EditorSource.createPhoto(activity, source.getAbsolutePath(), null, null);
                        // A mismatch in hash, scaled width or scaled height between the URI read
                        // and the cached copy aborts the whole batch, not just this item.
                        if (!input.hash.equals(verified.hash)
                                || input.getScaledWidth() != verified.getScaledWidth()
                                || input.getScaledHeight() != verified.getScaledHeight()) {
                            throw new IOException("Imported batch source failed verification");
                        }
                        // Ids are 1-based and use the first 16 hash characters: the third source
                        // with a hash starting 0123456789abcdef gets source-3-0123456789abcdef. A
                        // hash shorter than 16 characters throws and fails the import.
                        String itemId = "source-" + (i + 1) + "-" + verified.hash.substring(0, 16);
                        batchSources.add(new SourceImage(verified.getScaledWidth(), verified.getScaledHeight(),
                                itemId, source.getAbsolutePath(), verified.hash, source.getName()));
                        // Progress is posted after each verified source as done and total, e.g. 2
                        // and 5 after the second of five URIs.
                        main.post(new ExportResultTask(activity, i + 1, uris.size(), 0));
                    }
                    long timestamp = System.currentTimeMillis();
                    String projectId = "android-studio-" + UUID.randomUUID();
                    // The first source sets the default export size and the history entry's path
                    // and hash. An empty URI list makes get(0) throw, ending in the failure
                    // notification.
                    SourceImage first = batchSources.get(0);
                    ExportOptions exportPreset = ExportPresets.defaultExport(first.width, first.height);
                    ArrayList projectItems = new ArrayList<>(batchSources.size());
                    for (SourceImage item : batchSources) {
                        projectItems.add(BatchItem.createPending(item));
                    }
                    OutputBatchProject batchProject = new OutputBatchProject(projectId, settings.id,
                            timestamp, timestamp, exportPreset, null, projectItems);
                    // The project is saved before history is recorded, so a failed save leaves no
                    // history entry and no panel task.
                    new ProjectStore(new File(activity.studioDirectory(), "Projects/OutputBatch"), 7)
                            .saveBatchProject(batchProject);
                    StudioHistoryEntry batchEntry = new StudioHistoryEntry(projectId,
                            activity.launchSource(), settings.id,
                            first.sourcePath, first.sha256,
                            batchSources.size(), timestamp, timestamp);
                    activity.projectStore.recordHistory(batchEntry);
                    main.post(new DeferredPanelTask(activity, batchEntry, 0));
                } catch (Exception error) {
                    main.post(new ImportFinishedNotifier(activity, 1));
                }
                return;
            }
            default: {
                ArrayList uris = this.uris;
                ProjectInfo settings = this.settings;
                ImageStudioActivity activity = this.activity;
                Handler main = activity.mainHandler;
                // Holds cache files created by this run so the catch block can delete them.
                ArrayList<File> copiedFiles = new ArrayList<>();
                try {
                    ArrayList<ImageStudioCollageProject.Source> collageSources = new ArrayList<>();
                    for (int i = 0; i < uris.size(); i++) {
                        Uri uri = (Uri) uris.get(i);
                        EditorSource mPhoto = EditorSource.createPhoto(activity, null,
                                uri, null);
                        boolean exists = true;
                        File file = activity.createSourceFile(uri, mPhoto.hash);
                        // The file from createSourceFile counts as already present only if it is a
                        // regular file of 1 byte up to 512 MiB (536,870,912 bytes). Otherwise the
                        // cache copy made next is treated as new.
                        if (!file.isFile() || file.length() <= 0
                                || file.length() > 512 * 1024 * 1024) {
                            exists = false;
                        }
                        File cached = activity.copySourceToCache(uri, mPhoto.hash);
                        // Only files newly copied by this import are removed if it fails
                        if (!exists && !copiedFiles.contains(cached)) {
                            copiedFiles.add(cached);
                        }
                        EditorSource verified = EditorSource.createPhoto(activity, cached.getAbsolutePath(), null, null);
                        if (!mPhoto.hash.equals(verified.hash)
                                || mPhoto.getScaledWidth() != verified.getScaledWidth()
                                || mPhoto.getScaledHeight() != verified.getScaledHeight()) {
                            throw new IOException("Imported collage source failed verification");
                        }
                        collageSources.add(new ImageStudioCollageProject.Source(cached.getAbsolutePath(),
                                verified.hash, verified.getScaledWidth(), verified.getScaledHeight()));
                        // Progress is reported exactly as in the batch mode.
                        main.post(new ExportResultTask(activity, i + 1, uris.size(), 0));
                    }
                    long timestamp = System.currentTimeMillis();
                    // With no loaded project a fresh project is created. Otherwise the id, launch
                    // source, original source path and hash, and createdAt carry over from the
                    // resumed entry.
                    boolean newProject = activity.loadedProject == null;
                    String projectId;
                    if (newProject) {
                        projectId = "android-studio-" + UUID.randomUUID();
                    } else {
                        projectId = activity.loadedProject.projectId;
                    }
                    // The collage always uses the current launch source, while the history entry
                    // below keeps the loaded project's launch source when resuming.
                    ImageStudioCollageProject collageProject = ImageStudioCollageProject.create(
                            projectId, activity.launchSource(),
                            settings.id, collageSources, timestamp);
                    ImageStudioCollageProject.Source sourceFirst = collageSources.get(0);
                    String launchSource = (newProject) ? activity.launchSource()
                            : activity.loadedProject.launchSource;
                    // Resuming a project created at time T keeps createdAt T, sets updatedAt to
                    // now and records the new source count.
                    StudioHistoryEntry historyEntry = new StudioHistoryEntry(projectId, launchSource,
                            settings.id,
                            newProject
                                    ? sourceFirst.path : activity.loadedProject.sourcePath,
                            newProject
                                    ? sourceFirst.sha256 : activity.loadedProject.sourceSha256,
                            collageSources.size(), newProject ? timestamp : activity.loadedProject.createdAt, timestamp);
                    // A new collage is saved under Projects/Collage and added to history. A
                    // resumed one needs both workspace files and a session, or it fails with an
                    // IOException.
                    if (newProject) {
                        new ProjectStore(new File(activity.studioDirectory(), "Projects/Collage"), 2)
                                .saveCollageProject(collageProject);
                        activity.projectStore.recordHistory(historyEntry);
                    } else if (activity.workspaceFiles == null || activity.session == null) {
                        throw new IOException("Image Studio workspace session is unavailable");
                    } else {
                        // A resumed collage is committed through ImageOps with the new project
                        // JSON and the newly copied files.
                        ImageOps.commitFirstCollage(activity.buildPreviewParams(historyEntry,
                                activity.workspaceFiles),
                                activity.session, settings.id, collageProject.toJson(), copiedFiles);
                    }
                    // Cleared after the save or commit succeeds, so an exception after this point
                    // deletes none of the files the project now uses.
                    copiedFiles.clear();
                    main.post(new DeferredPanelTask(activity, historyEntry, 2));
                } catch (Exception error) {
                    Log.e("MMImageStudio", "Collage source import failed", error);
                    // On failure each listed new cache file that still exists is deleted before
                    // the failure notification is posted.
                    for (File file : copiedFiles) {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                    main.post(new ImportFinishedNotifier(activity, 3));
                }
                return;
            }
        }
    }
}
