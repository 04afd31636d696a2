/*
 * Holds buffer settings: an enabled flag, a byte cap and a read-only list of segments.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BufferConfig {

    public boolean enabled = true;
    /**
     * 8L << 20 is 8,388,608 bytes (8 MiB).
     */
    public long maxBytes = 8L << 20;
    public final List<Integer> segments;

    public BufferConfig(ArrayList<Integer> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }
}
