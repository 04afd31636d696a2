package app.editor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Image Studio source copies (Sources/...) that photo imports added to a workspace while the
 * app runs, by absolute path, in import order.
 */
public final class ImportedFiles {
    private static final Set<String> PATHS = Collections.synchronizedSet(new LinkedHashSet<>());

    private ImportedFiles() {
    }

    /** Records one imported source copy; a path seen before is kept once. */
    public static void register(String path) {
        if (path != null) {
            PATHS.add(path);
        }
    }
}
