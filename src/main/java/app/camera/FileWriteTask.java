/*
 * IoRunnable2 task that, when run, passes a FilterPresetSelector and a Uri to
 * FilmRollLibrary.linkSystemUri with a null third argument; any IOException from that call passes
 * out of run to its caller.
 */
package app.camera;

import android.net.Uri;

import java.io.IOException;

public final class FileWriteTask implements IoRunnable2 {

    public final FilmRollLibrary writer;
    public final int mode;

    public final FilterPresetSelector target;
    public final Uri uri;

    public FileWriteTask(FilmRollLibrary writer, FilterPresetSelector target, Uri uri, int mode) {
        this.mode = mode;
        this.writer = writer;
        this.target = target;
        this.uri = uri;
    }

    @Override
    public final void run() throws IOException {
        // Every branch, including default, makes the identical call, so the mode stored at
        // construction does not change what run does.
        switch (mode) {
            case 0:
                writer.linkSystemUri(target, uri, null);
                return;
            case 1:
                writer.linkSystemUri(target, uri, null);
                return;
            case 2:
                writer.linkSystemUri(target, uri, null);
                return;
            case 3:
                writer.linkSystemUri(target, uri, null);
                return;
            default:
                writer.linkSystemUri(target, uri, null);
                return;
        }
    }
}
