/*
 * Holds two File references without checking them for null.
 */
package app.camera;

import java.io.File;

public final class FilePair {
    public final File first;
    public final File second;

    public FilePair(File first, File second) {
        this.first = first;
        this.second = second;
    }
}
