package app.camera;

import java.io.IOException;

/** One step of row-parallel work: accept(i) handles row (or item) i. */
public interface IoConsumer {
    void accept(int index) throws IOException;
}
