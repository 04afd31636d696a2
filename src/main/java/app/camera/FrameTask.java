package app.camera;

import com.mm.camera.FilmRollActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A change to one frame of a film roll. Kind 4 skips a frame that failed to develop: it is marked
 * "skipped" (its error cleared), so developing the roll again passes over it. As with the roll
 * actions, memory is changed first and restored if persisting fails.
 */
public final class FrameTask implements IoRunnable {
    public final MediaExporter host;
    public final FilmRollProject project;
    public final RenderedItem frame;
    public final int kind;

    public FrameTask(MediaExporter host, FilmRollProject project, RenderedItem frame, int kind) {
        this.host = host;
        this.project = project;
        this.frame = frame;
        this.kind = kind;
    }

    @Override
    public final void run() throws IOException {
        FilmRollActivity ui = (FilmRollActivity) host.host;
        LibraryMigration library = ui.library;
        synchronized (library) {
            int index = library.requireIndex(project.getId());
            ArrayList projects = (ArrayList) library.store;
            FilmRollProject current = (FilmRollProject) projects.get(index);
            List<RenderedItem> frames = current.getFrames();
            for (int i = 0; i < frames.size(); i++) {
                if (!frames.get(i).getId().equals(frame.getId())) continue;
                if (!"failed".equals(frames.get(i).getState())) {
                    throw new IllegalStateException("Only a failed Film Roll frame can be skipped");
                }
                I1.t_2 json = frames.get(i).json.copy();
                json.putString("state", "skipped");
                json.put(I1.s_2.a, "lastError");
                projects.set(index, current.replaceFrame(i, json, System.currentTimeMillis()));
                try {
                    library.persist();
                } catch (IOException e) {
                    projects.set(index, current);
                    throw e;
                }
                return;
            }
            throw new IOException("Film Roll frame not found");
        }
    }
}
