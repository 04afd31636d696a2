package app.camera;

import android.net.Uri;

import java.io.IOException;

/**
 * Every mode makes the same writeTo call with a null third argument, so mode does not change what
 * is written.
 */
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

    /**
     * An IOException from writeTo propagates to whoever runs this task.
     */
    @Override
    public final void run() throws IOException {
        switch (mode) {
            case 0:
                FilmRollLibrary writer = this.writer;
                writer.linkSystemUri(target, uri, null);
                return;
            case 1:
                FilmRollLibrary writer2 = this.writer;
                writer2.linkSystemUri(target, uri, null);
                return;
            case 2:
                FilmRollLibrary writer3 = this.writer;
                writer3.linkSystemUri(target, uri, null);
                return;
            case 3:
                FilmRollLibrary writer4 = this.writer;
                writer4.linkSystemUri(target, uri, null);
                return;
            default:
                FilmRollLibrary writer5 = this.writer;
                writer5.linkSystemUri(target, uri, null);
                return;
        }
    }
}
