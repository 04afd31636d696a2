/*
 * Deferred I/O action that undoes a saved media item for one Uri. Kinds 0 to 3 delete a system
 * media entry with the label video, paired video or photo. Kind 4 and every other kind roll back a
 * live-photo video with the label paired video or cover photo. The label is the only thing that
 * differs between cases that call the same helper.
 */
package app.camera;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class MediaScanTask implements IoRunnable2 {
    /**
     * 0 is video, 1 is paired video, and 2 and 3 are both photo deletions. 4 is a paired-video
     * rollback, and any other value is a cover-photo rollback.
     */
    public final int kind;
    public final Context context;
    public final Uri uri;
    @Override
    public void run() throws IOException {
                switch (this.kind) {
                       case 0: {
                        CameraMediaUtils.deleteSystemEntry(context, uri, "video");
                        return;
                       }
                       case 1: {
                        CameraMediaUtils.deleteSystemEntry(this.context, this.uri, "paired video");
                        return;
                       }
                case 2: {
                        CameraMediaUtils.deleteSystemEntry(this.context, this.uri, "photo");
                        return;
                }
                      case 3: {
                        CameraMediaUtils.deleteSystemEntry(this.context, this.uri, "photo");
                        return;
                      }
                      case 4: {
                        MediaPublisher.rollbackLivePhotoVideo(context, uri, "paired video");
                        return;
                }
                      default: {
                        MediaPublisher.rollbackLivePhotoVideo(context, uri, "cover photo");
                        return;
                      }
                }
    }

/**
 * kind is the last argument, after the context and the Uri it acts on.
 */
public MediaScanTask(Context context, Uri uri, int kind) {
        this.kind = kind;
        this.context = context;
        this.uri = uri;
    }
}
