package app.camera;

import java.io.File;
import java.io.FileFilter;

/** Accepts regular files whose name ends with ".jpg". */
public final class JpegFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        // The check is case-sensitive, so ".JPG" and ".jpeg" are rejected. Directories are
        // excluded.
        return file.isFile() && file.getName().endsWith(".jpg");
    }
}
