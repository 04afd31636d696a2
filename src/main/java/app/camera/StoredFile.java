/*
 * Groups a name, a File and a key in final fields set once by the constructor.
 */
package app.camera;

import java.io.File;

public final class StoredFile {
    public final String name;
    public final File file;
    public final String key;

    public StoredFile(String name, File file, String key) {
        this.name = name;
        this.file = file;
        this.key = key;
    }
}
