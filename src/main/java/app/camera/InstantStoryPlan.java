/*
 * Checks an Instant Story request and derives its timing. The request must have 1–60 assets and a
 * seed within the unsigned 32-bit range. The mode is normalised, stepSeconds is chosen from it,
 * and totalDuration is the asset count times the step. slotAt mixes the seed and a slot index
 * through mixHash to get a signed integer offset and a signed phase for that slot.
 */
package app.camera;

public final class InstantStoryPlan {
    public final int assetCount;
    public final int mode;
    public final int stepSeconds;
    public final long seed;
    public final int totalDuration;

    public InstantStoryPlan(int assetCount, int mode, long random32) {
        if (assetCount < 1 || assetCount > 60) {
            throw new IllegalArgumentException("Instant Story selection must contain 1...60 assets");
        }
        this.assetCount = assetCount;
        this.mode = mode == 1 || mode == 2 ? mode : 0;
        // Any mode other than 1 or 2 is stored as 0 and gets 30 seconds. For example, mode 5 gives
        // 30.
        this.stepSeconds = mode == 1 ? 45 : (mode == 2 ? 12 : 30);
        if (random32 < 0 || random32 > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Random seed must fit UInt32");
        }
        this.seed = random32;
        // The largest possible product is 60 × 45 = 2700, so the overflow check never trips for
        // valid input.
        this.totalDuration = Math.multiplyExact(assetCount, stepSeconds);
    }

    public final IndexedValue slotAt(int i) {
        if (i < 0 || i >= this.assetCount) {
            // An index outside 0 to assetCount-1 yields null.
            return null;
        }
        int rs = (int) this.seed;
        int mhPart = MediaPublisher.mixHash(rs + (i * -1640531527));
        long stalePhaseMs = (((MediaPublisher.mixHash(rs ^ 0xa17e2026) & 4294967295L) % 997) + ((i / 2L) * ((MediaPublisher.mixHash(rs ^ 0xc0de5331) & 4294967295L) % 996 + 1))) % 997;
        // The base phase is between 0 and 996, so phase is between 800 and 1796. The integer part
        // uses the top 16 bits modulo 10, giving 0–9, and both values are negated for slots that
        // do not reveal.
        long phase = stalePhaseMs + 800;
        boolean startsOutboard = (MediaPublisher.mixHash(rs ^ 0x49535331) & 4294967295L) % 2 == 0;
        // Even and odd slots alternate direction; the seed picks which one starts.
        boolean reveal = (i % 2 == 0) == startsOutboard;
        return new IndexedValue(
            (int) (((mhPart >>> 16) & 4294967295L) % 10) * (reveal ? 1 : -1),
            phase / 1000.0 * (reveal ? 1.0 : -1.0)
        );
    }
}
