/*
 * A Runnable-like action whose run method may throw IOException.
 */
package app.camera;

import java.io.IOException;

public interface IoRunnable {
    void run() throws IOException;
}
