package app.camera;

import java.util.LinkedHashSet;

/** The preview monitors (histogram, waveform, ...) that want live preview frames. */
public final class MonitorRegistry {
    public final LinkedHashSet targets = new LinkedHashSet();
}
