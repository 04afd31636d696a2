/*
 * Runs one of three jobs picked by kind. Kind 0 sets a favorite value on gallery sessions whose
 * display names match the given list, then refreshes the gallery. Kind 1 and every other kind
 * import a picked background image from a content Uri into a cutout editor: they store it, check
 * its hash, build an oriented preview, record it as the background, and post a success or failure
 * callback to the main handler. The import does its blocking I/O on whatever thread calls run().
 * The fields mean different things for each kind. On success the preview bitmap belongs to the
 * posted callback; on failure it is recycled here.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import app.editor.CutoutHintTask;
import app.editor.CutoutPresenter;
import app.editor.DelayedStatusRunnable;
import app.editor.EditorSource;
import app.editor.PrivacyRenderer;
import app.common.WorkspaceTask;

import com.mm.camera.GalleryActivity;
import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioCutoutActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BackgroundImportTask implements Runnable {
    /**
     * Selects the job in run(): 0 is the gallery favorite update, 1 is the project-backed import,
     * and any other value is the presenter-backed import.
     */
    public final int kind;
    /**
     * Cast in run() to GalleryActivity, ImageStudioCutoutActivity or CutoutPresenter according to
     * kind. A kind that does not match the object throws ClassCastException before any work is
     * done.
     */
    public final Object target;
    /**
     * An ArrayList of session display names for kind 0, otherwise the picked image Uri.
     */
    public final Object payload;
    /**
     * For kind 0, the value written into each matched session; for the imports, the
     * replace-foreground choice passed to setBackgroundPhoto.
     */
    public final boolean flag;
    /**
     * For kind 0, the number shown in the toast, with no toast when it is 0 or less; for the
     * imports, a generation number passed unchanged to whichever callback is posted.
     */
    public final int count;
    @Override
    public void run() {
                switch (this.kind) {
                      case 0: {
                           GalleryActivity activity = (GalleryActivity) target;
                           LibraryView galleryView = activity.galleryView;
                           // When the gallery view is gone, nothing is updated and no toast is
                           // shown.
                           if (galleryView == null) {
                               return;
                           }
                           ArrayList<String> favoriteIds = (ArrayList<String>) this.payload;
                           MediaPickerState pickerState = galleryView.library;
                           // Each id is compared with items by displayName, and the break means
                           // only the first matching item is replaced.
                           for (String sessionId : favoriteIds) {
                               for (int index = 0; index < pickerState.items.size(); index++) {
                                   SessionMetadata session = pickerState.items.get(index);
                                   if (session.displayName.equals(sessionId)) {
                                       // The session is rebuilt with each of its fields copied
                                       // except the one taken from flag, and the result replaces
                                       // the item at the same index.
                                       pickerState.items.set(index, new SessionMetadata(session.displayName, session.baseName, session.prefix, session.mediaType, session.appName, session.style, session.createdAt, this.flag, session.hasDepth));
                                       break;
                                   }
                               }
                               // Pruning and the status refresh run once for each id, after its
                               // search, whether or not a match was found.
                               pickerState.pruneSelection();
                               pickerState.refreshStatus();
                           }
                           // The selection is cleared only after every id is processed, and busy
                           // is reset before the UI, list and thumbnail refreshes.
                           pickerState.clearSelection();
                           galleryView.busy = false;
                           galleryView.refreshUi();
                           galleryView.refreshAll();
                           activity.galleryView.requestThumbnails();
                           // count is not checked against the number of matches found here: a
                           // count of 3 shows the toast with 3 even if no names matched.
                           if (count > 0) {
                               Toast.makeText(activity, activity.getString(R.string.filter_favorite_updated, count), Toast.LENGTH_LONG).show();
                           }
                           break;
                      }
                case 1: {
                                Uri uri = (Uri) this.payload;
                                boolean replaceForeground = this.flag;
                                int importGeneration = this.count;
                                ImageStudioCutoutActivity imageActivity = (ImageStudioCutoutActivity) this.target;
                                Handler importHandler = imageActivity.mainHandler;
                                // Both bitmaps are declared outside the try so that the cleanup
                                // after the catch can recycle whatever had been created before a
                                // failure.
                                Bitmap originalPreview = null;
                                Bitmap backgroundPreview = null;
                                // try-with-resources closes the input stream on every exit,
                                // including the early return after the success callback is posted.
                                try (InputStream input =
                                        imageActivity.getContentResolver()
                                                .openInputStream(
                                                        uri)) {
                                    // openInputStream can return null; that case is turned into an
                                    // IOException so that it takes the same failure path.
                                    if (input
                                            == null) {
                                        throw new IOException(
                                                "Background picker returned no data");
                                    }
                                    // The stored result's primary is passed to createPhoto as a
                                    // string, secondary is the expected hash, and tertiary is the
                                    // stored File.
                                    WorkspaceTask importedAsset =
                                            imageActivity.projectStore
                                                    .importBackground(
                                                            imageActivity
                                                                    .projectId,
                                                            input);
                                    EditorSource source =
                                            EditorSource
                                                    .createPhoto(
                                                            imageActivity,
                                                            ((File) importedAsset
                                                                    .tertiary)
                                                                    .getAbsolutePath(),
                                                            null,
                                                            (String) importedAsset
                                                                    .primary);
                                    // Reloading from the stored file and comparing its hash
                                    // rejects the import whenever the reloaded file's hash differs
                                    // from the one importBackground reported.
                                    if (!importedAsset
                                            .secondary
                                            .equals(
                                                    source
                                                            .hash)) {
                                        throw new IOException(
                                                "Imported background hash mismatch");
                                    }
                                    originalPreview =
                                            source
                                                    .createPreview(
                                                            imageActivity,
                                                            1600);
                                    backgroundPreview =
                                            PrivacyRenderer
                                                    .orientBitmap(
                                                            source
                                                                    .rotation,
                                                            originalPreview);
                                    // orientBitmap may return its input unchanged. The original is
                                    // freed only when a new bitmap came back, and nulling it keeps
                                    // the cleanup from touching it.
                                    if (backgroundPreview
                                            != originalPreview) {
                                        originalPreview
                                                .recycle();
                                        originalPreview =
                                                null;
                                    }
                                    // Records the hash, the scaled size, the Uri's last path
                                    // segment, the replace choice and the current wall-clock time.
                                    // The project is then saved before any callback is posted.
                                    imageActivity
                                            .project
                                            .setBackgroundPhoto(
                                                    (String) importedAsset
                                                            .secondary,
                                                    source
                                                            .getScaledWidth(),
                                                    source
                                                            .getScaledHeight(),
                                                    uri
                                                            .getLastPathSegment(),
                                                    replaceForeground,
                                                    System
                                                            .currentTimeMillis());
                                    imageActivity
                                            .projectStore
                                            .saveCutoutProject(
                                                    imageActivity
                                                            .project);
                                    // The success callback takes the oriented preview and the
                                    // stored asset, so from here on that bitmap is released by the
                                    // callback, not by this task.
                                    importHandler
                                            .post(
                                                    new CameraTask(imageActivity,
                                                            importGeneration,
                                                            backgroundPreview,
                                                            importedAsset,
                                                            11));
                                    backgroundPreview =
                                            null;
                                    return;
                                } catch (
                                        Exception ignored) {
                                    // Failures fall through to the cleanup and the failure callback.
                                }
                                // Depending on where the failure happened, either bitmap may be
                                // null, already recycled, or still live, so each is checked before
                                // it is recycled.
                                if (backgroundPreview
                                        != null
                                        && !backgroundPreview
                                                .isRecycled()) {
                                    backgroundPreview
                                            .recycle();
                                }
                                if (originalPreview
                                        != null
                                        && !originalPreview
                                                .isRecycled()) {
                                    originalPreview
                                            .recycle();
                                }
                                // The failure callback carries the same generation so it can be
                                // matched to this import.
                                importHandler
                                        .post(
                                                new CutoutHintTask(imageActivity,
                                                        importGeneration,
                                                        1));
                                break;
                            }
                        default: {
                        Uri uri = (Uri) this.payload;
                        boolean replaceForeground = this.flag;
                        int importGeneration = this.count;
                        CutoutPresenter editor = (CutoutPresenter) this.target;
                        Handler mainHandler = editor.mainHandler;
                        Context context = editor.activity;
                        Bitmap imported = null;
                        Bitmap oriented = null;
                        // Same steps as kind 1, but it reads through the presenter's activity and
                        // cache store and does not save a project file afterwards.
                        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                            if (input == null) throw new IOException("Background picker returned no data");
                            WorkspaceTask stored = editor.cacheStore.importBackground(editor.layer.projectId, input);
                            EditorSource reloaded = EditorSource.createPhoto(context, ((File) stored.tertiary).getAbsolutePath(), null, (String) stored.primary);
                            if (!stored.secondary.equals(reloaded.hash)) throw new IOException("Imported background hash changed");
                            imported = reloaded.createPreview(context, 1600);
                            oriented = PrivacyRenderer.orientBitmap(reloaded.rotation, imported);
                            // imported is recycled but not nulled here, so the cleanup below
                            // relies on its isRecycled check to skip it.
                            if (oriented != imported) {
                                imported.recycle();
                            }
                            editor.session.setBackgroundPhoto((String) stored.secondary, reloaded.getScaledWidth(), reloaded.getScaledHeight(), uri.getLastPathSegment(), replaceForeground, System.currentTimeMillis());
                            // The JSON is taken after setBackgroundPhoto, so it already includes
                            // the new background.
                            String previousBackground = editor.session.toJsonString();
                            // The return follows the post directly, so the cleanup below never
                            // runs on the bitmap handed to StudioTask.
                            mainHandler.post(new StudioTask(editor, importGeneration, oriented, stored, previousBackground));
                            return;
                        } catch (Exception ignored) {
                            // Failures fall through to the cleanup and the failure callback.
                        }
                        // Reached only after an exception. It frees any bitmap that was created
                        // before the failure and not yet recycled.
                        if (oriented != null && !oriented.isRecycled()) oriented.recycle();
                        if (imported != null && !imported.isRecycled()) imported.recycle();
                        // The failure callback carries the generation, and this path writes
                        // nothing to the store.
                        mainHandler.post(new DelayedStatusRunnable(editor, importGeneration, 1));
                        break;
                        }
                      }
    }

    /**
     * kind comes last in the argument list even though run() dispatches on it first.
     */
    public BackgroundImportTask(Object target, Object payload, boolean flag, int count, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.count = count;
    }
}
