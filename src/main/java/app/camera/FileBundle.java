/*
 * Immutable holder that pairs a name and a size with two files.
 */
package app.camera;

import java.io.File;

public final class FileBundle {
    public final String name;
    public final long size;
    public final File primaryFile;
    public final File secondaryFile;

    public FileBundle(String name, long size, File primaryFile, File secondaryFile) {
        this.name = name;
        this.size = size;
        this.primaryFile = primaryFile;
        this.secondaryFile = secondaryFile;
    }
}
