/*
 * A Runnable whose kind picks one of two jobs, with the generic fields holding different types for
 * each. Kind 0 passes a preview request, film recipe, timestamp and throwable to
 * CameraController.onRenderResult. Any other kind filters an ImageDetailActivity's items by album
 * and filter name on the running thread. It then orders them by the user's placement preference
 * and posts the list to the UI thread through ShowPhotoListTask.
 */
package app.camera;

import android.content.Context;
import android.util.Log;

import com.mm.camera.ImageDetailActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoListLoader implements Runnable {
    public final int kind;
    public final Object target;
    public final Object album;
    public final Object filter;
    public final long timestamp;
    public final Serializable title;

    public PhotoListLoader(Object target, Object album, Object filter, long timestamp, Serializable title, int kind) {
        this.kind = kind;
        this.target = target;
        this.album = album;
        this.filter = filter;
        this.timestamp = timestamp;
        this.title = title;
    }

    @Override
    public final void run() {
        Object obj = target;
        Serializable title = this.title;
        Object filter = this.filter;
        Object album = this.album;
        switch (kind) {
            case 0:
                PreviewRequest previewRequest = (PreviewRequest) album;
                ((CameraController) obj).onRenderResult(previewRequest, (app.recipe.FilmRecipe) filter, timestamp, (Throwable) title);
                break;
            default:
                String albumName = (String) album;
                String filterName = (String) filter;
                long requestTime = timestamp;
                String titleText = (String) title;
                ImageDetailActivity activity = (ImageDetailActivity) obj;
                Throwable error;
                try {
                    ArrayList<MediaItem4> matches = new ArrayList<>();
                    for (MediaItem4 item : activity.detailHelper.items()) {
                        // matchesFilter decides inclusion, and kept items stay in the order
                        // detailHelper.items() yields them.
                        if (ImageDetailActivity.matchesFilter(item, albumName, filterName)) {
                            matches.add(item);
                        }
                    }
                    // Newest photos first when the user placed the latest photo at the top
                    if ("top".equals(new PrefsStore((Context) activity).load().getSelection("latestPhotoPlacement"))) {
                        Collections.reverse(matches);
                    }
                    // The list goes to the UI thread only on success, and the return skips the
                    // logging below.
                    activity.runOnUiThread(new ShowPhotoListTask(activity, requestTime, matches, titleText));
                    return;
                } catch (Exception e) {
                    error = e;
                } catch (LinkageError e) {
                    error = e;
                } catch (OutOfMemoryError e) {
                    error = e;
                }
                Log.w("MMMediaDetail", "Unable to load private library", error);
                break;
        }
    }
}
