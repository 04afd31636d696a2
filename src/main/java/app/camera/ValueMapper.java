/*
 * Maps an input to a value according to index. Cases 0 and default return a new empty ArrayList,
 * and case 2 returns a new access-ordered LinkedHashMap. Case 1 reads a project's "updatedAt"
 * string, case 3 returns a session's display name, and cases 4 and 5 return a file's path or name.
 */
package app.camera;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Function;

public final class ValueMapper implements Function {
    public final int index;

    public ValueMapper(int index) {
        this.index = index;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.index) {
            case 0: {
                String key = (String)input;
                return new ArrayList();
            }
            case 1: {
                // Passes the project's underlying data and the key "updatedAt" to
                // FilmRollProject.requireString.
                return FilmRollProject.requireString(((FilmRollProject)input).project, "updatedAt");
            }
            case 2: {
                String key = (String)input;
                // Access order (true) makes iteration run from least to most recently accessed,
                // starting with capacity 4 and load factor 0.75.
                return new LinkedHashMap(4, 0.75F, true);
            }
            case 3: {
                return ((SessionMetadata)input).displayName;
            }
            case 4: {
                // getPath gives the path as the File was built. Case 5's getName gives only the
                // last path segment.
                return ((File)input).getPath();
            }
            case 5: {
                return ((File)input).getName();
            }
            default: {
                String key = (String)input;
                return new ArrayList();
            }
        }
    }
}
