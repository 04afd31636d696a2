/*
 * Applies one of three changes to a film roll in the activity's library: action 0 finishes it,
 * action 1 deletes it, and any other action pauses it. Each branch locks the library, finds the
 * roll by id, checks its state code, changes the in-memory store, clears library.state if it named
 * this roll, and persists. If persisting fails, the store entry and library.state are put back
 * before the IOException is rethrown, so memory matches what was last saved.
 */
package app.camera;

import com.mm.camera.FilmRollActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FilmRollActionTask implements IoRunnable {
    public final int action;
    public final MediaExporter host;
    public final FilmRollProject filmRoll;

    public FilmRollActionTask(MediaExporter host, FilmRollProject filmRoll, int n) {
        this.action = n;
        this.host = host;
        this.filmRoll = filmRoll;
    }

    @Override
    public final void run() throws IOException {
        switch (this.action) {
            case 0: {
                FilmRollActivity ui = (FilmRollActivity)this.host.host;
                FilmRollProject project = this.filmRoll;
                LibraryMigration library = ui.library;
                String id = project.getId();
                // Holding the library's lock keeps the index from requireIndex valid through the
                // update and any rollback.
                synchronized (library) {
                    int index = library.requireIndex(id);
                    FilmRollProject current = (FilmRollProject)((ArrayList)library.store).get(index);
                    // Finishing needs at least one frame and state code 1 or 2; the roll then
                    // moves to state 3, stamped with the current time.
                    if (current.getFrameCount() == 0) {
                        throw new IllegalStateException("An empty Film Roll cannot be finished");
                    }
                    if (current.getStateCode() != 1 && current.getStateCode() != 2) {
                        throw new IllegalStateException("Film Roll cannot be finished in this state");
                    }
                    // The previous value is kept so that a failed persist can restore it.
                    String previousCurrentManifestId = (String)library.state;
                    ((ArrayList)library.store).set(index, current.withState(3, null, System.currentTimeMillis()));
                    // If this roll was the current one, it stops being current once it is
                    // finished.
                    if (id.equals(library.state)) {
                        library.state = null;
                    }
                    try {
                        library.persist();
                    }
                    catch (IOException e) {
                        ((ArrayList)library.store).set(index, current);
                        library.state = previousCurrentManifestId;
                        throw e;
                    }
                }
                return;
            }
            case 1: {
                FilmRollActivity ui = (FilmRollActivity)this.host.host;
                FilmRollProject project = this.filmRoll;
                LibraryMigration library = ui.library;
                String id = project.getId();
                synchronized (library) {
                    int index = library.requireIndex(id);
                    FilmRollProject current = (FilmRollProject)((ArrayList)library.store).get(index);
                    // A roll in any state except 4 may be deleted.
                    if (current.getStateCode() == 4) {
                        throw new IllegalStateException("A developing Film Roll cannot be deleted");
                    }
                    ((ArrayList)library.store).remove(index);
                    String previousCurrentManifestId = (String)library.state;
                    if (id.equals(previousCurrentManifestId)) {
                        library.state = null;
                    }
                    try {
                        library.persist();
                    }
                    catch (IOException e) {
                        ((ArrayList)library.store).add(index, current);
                        library.state = previousCurrentManifestId;
                        throw e;
                    }
                    // Frame files are removed only after the removal has been persisted, so a
                    // failed save never leaves a stored roll pointing at deleted files. Each
                    // frame's source path is removed, then its rendered path if that differs from
                    // the source, then its original path if one is recorded.
                    for (RenderedItem frame : (List<RenderedItem>)current.getFrames()) {
                        ((UiContract) library.context).remove(FilmRollProject.getStringOrNull(frame.json.asObject(), "sourceRelativePath"));
                        if (frame.getRenderedRelativePath() != null && !frame.getRenderedRelativePath().equals(FilmRollProject.getStringOrNull(frame.json.asObject(), "sourceRelativePath"))) {
                            ((UiContract) library.context).remove(frame.getRenderedRelativePath());
                        }
                        if (FilmRollProject.getStringOrNull(frame.json, "originalRelativePath") == null) continue;
                        ((UiContract) library.context).remove(FilmRollProject.getStringOrNull(frame.json, "originalRelativePath"));
                    }
                }
                return;
            }
        }
        FilmRollActivity ui = (FilmRollActivity)this.host.host;
        FilmRollProject project = this.filmRoll;
        LibraryMigration library = ui.library;
        String id = project.getId();
        synchronized (library) {
            int index = library.requireIndex(id);
            FilmRollProject current = (FilmRollProject)((ArrayList)library.store).get(index);
            // Only state 1 can be paused; the roll moves to state 2, stamped with the current
            // time.
            if (current.getStateCode() != 1) {
                throw new IllegalStateException("Only an active Film Roll can be paused");
            }
            String previousCurrentManifestId = (String)library.state;
            ((ArrayList)library.store).set(index, current.withState(2, null, System.currentTimeMillis()));
            if (id.equals(library.state)) {
                library.state = null;
            }
            try {
                library.persist();
            }
            catch (IOException e) {
                ((ArrayList)library.store).set(index, current);
                library.state = previousCurrentManifestId;
                throw e;
            }
        }
    }
}
