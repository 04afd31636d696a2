package app.camera;

import app.migration.ResultSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The G-HALF dual-shot store: the first shutter's rendered JPEG and evidence wait here until the
 * second shutter of the same pair arrives, and both are then handed over together for the
 * collage (GHalfShutterTask).
 */
public final class GhalfCapture {
    /** The render profiles (recipe132_render_recipes.json) a G-HALF pair may carry. */
    public static final Set<String> ghalfProfileKeys =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("mm_camera_g_half")));

    private byte[] pendingJpeg;
    private ShotEvidence pendingEvidence;
    private CameraIdentity pendingIdentity;

    /**
     * Stores one rendered shot. Shot 1 is kept and returned alone with enabled set: the pair waits
     * for its second shot. Shot 2 needs the first shot of the same identity and returns both,
     * first and second, with enabled clear; the store is then empty again. Incomplete evidence
     * or exposure (a null value, a non-JPEG) throws IllegalArgumentException.
     */
    public synchronized ByteBundle store(ResultSink sink, byte[] jpeg, RenderReport report,
                                         Double iso, Double evValue, Boolean flashFired) {
        FrozenShotConfig settings = new FrozenShotConfig(sink.shotIndex, evValue, iso, flashFired);
        ShotEvidence evidence = new ShotEvidence(sink.shotIndex, jpeg, report, settings);
        if (sink.shotIndex == 1) {
            pendingJpeg = jpeg.clone();
            pendingEvidence = evidence;
            pendingIdentity = sink.identity;
            return new ByteBundle(true, jpeg, null, sink.identity, evidence, null);
        }
        if (pendingEvidence == null || !pendingIdentity.equals(sink.identity)) {
            throw new IllegalStateException("G-HALF first shot is missing");
        }
        ByteBundle pair = new ByteBundle(false, pendingJpeg, jpeg, sink.identity, pendingEvidence, evidence);
        discardPending();
        return pair;
    }

    /** Drops a first shot still waiting for its pair. */
    public synchronized void discardPending() {
        pendingJpeg = null;
        pendingEvidence = null;
        pendingIdentity = null;
    }
}
