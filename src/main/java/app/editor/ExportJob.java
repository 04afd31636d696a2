package app.editor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Inputs for one export. resetRequested, committed, cancelled, exporter and outputPath are not set by
 * the constructor and start as false or null.
 */
public final class ExportJob {

    /** A privacy tool reset arrived while the job ran; it is replayed when the job ends. */
    public boolean resetRequested;
    /** Set under the job's monitor once the result is being committed; a reset no longer cancels it. */
    public boolean committed;
    public final StickerConfig source;
    public final StickerConfig target;
    public final ArrayList overlays;
    public AtomicBoolean cancelled;
    public final boolean useRelative;
    public PreviewBitmaps exporter;
    public final double[] transform;
    public String outputPath;

    public ExportJob(StickerConfig source, StickerConfig target, ArrayList overlays, boolean useRelative, double[] transform) {
        this.source = source;
        this.target = target;
        this.overlays = overlays;
        this.useRelative = useRelative;
        this.transform = transform;
    }
}
