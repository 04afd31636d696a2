/*
 * Checks diagnostics export file names against a fixed pattern and resolves, creating it if
 * needed, the directory they are written into.
 */
package app.camera;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public abstract class DiagnosticsFiles {

    /**
     * The whole name must match: eight digits, a dash, six digits, a dash, eight lowercase hex
     * characters, then .json.
     */
    public static final Pattern FILE_NAME_PATTERN = Pattern.compile("MMCam-Diagnostics-[0-9]{8}-[0-9]{6}-[a-f0-9]{8}\\.json");

    public static boolean isDiagnosticsFileName(String name) {
        return name != null && FILE_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Works on the canonical path. It throws when the directory cannot be created or the path
     * exists but is not a directory.
     */
    public static File ensureExportDir(File parent) throws IOException {
        File directory = parent.getCanonicalFile();
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Unable to create MM Cam settings export directory");
        if (!directory.isDirectory()) throw new IOException("Unable to create MM Cam settings export directory");
        return directory;
    }
}
