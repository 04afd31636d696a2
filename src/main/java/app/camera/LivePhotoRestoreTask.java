/*
 * Relinks a photo to its video in the film-roll store and, when the video is kept, records the
 * photo–video pair. The two kinds behave the same and differ only in their error message.
 */
package app.camera;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class LivePhotoRestoreTask {
    public final int kind;
    public final FilmRollLibrary store;
    public final FilterPresetSelector selector;
    public final Uri photoUri;
    public final Uri videoUri;
    public final Context context;

    public LivePhotoRestoreTask(FilmRollLibrary store, FilterPresetSelector selector, Uri photoUri, Uri videoUri, Context context, int kind) {
        this.kind = kind;
        this.store = store;
        this.selector = selector;
        this.photoUri = photoUri;
        this.videoUri = videoUri;
        this.context = context;
    }

    public final void restore(boolean keepVideo) throws IOException {
        // Kind 0 and every other value run the same steps; only the exception text differs.
        switch (kind) {
            case 0: {
                // When the video is not kept, the store relinks the photo with a null video and no
                // pair record is written.
                Uri video = keepVideo ? videoUri : null;
                store.relink(selector, photoUri, video);
                // The relink has already happened when the pair record fails. The IOException is
                // thrown after it, and the relink is not reversed.
                if (keepVideo && !ColorTools.savePairRecord(context, photoUri, videoUri)) {
                    throw new IOException("Unable to restore the retained Live Photo relationship");
                }
                break;
            }
            default: {
                Uri video = keepVideo ? videoUri : null;
                store.relink(selector, photoUri, video);
                if (keepVideo && !ColorTools.savePairRecord(context, photoUri, videoUri)) {
                    throw new IOException("Unable to restore the Live Photo relationship");
                }
                break;
            }
        }
    }
}
