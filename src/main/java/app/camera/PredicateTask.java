package app.camera;

import java.io.IOException;

/**
 * Rolls back the private library record of a failed publication (kind 4: a Live Photo). A record
 * that existed before the publication is kept. False means the record could not be removed.
 */
public final class PredicateTask {
    public final FilmRollLibrary library;
    public final CaptureInfo record;
    public final int kind;

    public PredicateTask(FilmRollLibrary library, CaptureInfo record, int kind) {
        this.library = library;
        this.record = record;
        this.kind = kind;
    }

    public final boolean rollback() {
        if (record.existing) {
            return true;
        }
        try {
            library.deleteRecord(record.id);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
