/*
 * Immutable holder for a name, a file and a MIME type. Both constructors take the same three
 * values with name and file in either order, and they store them the same way.
 */
package app.camera;

import java.io.File;

public final class FileRef {
    public final String name;
    public final File file;
    public final String mimeType;

    public FileRef(String name, File file, String mimeType) {
        this.name = name;
        this.file = file;
        this.mimeType = mimeType;
    }

    public FileRef(File file, String name, String mimeType) {
        this.file = file;
        this.name = name;
        this.mimeType = mimeType;
    }
}
