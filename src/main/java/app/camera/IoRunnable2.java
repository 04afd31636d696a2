/*
 * Declares a unit of work whose single run method may throw IOException.
 */
package app.camera;

import java.io.IOException;

public interface IoRunnable2 {
    void run() throws IOException;
}
