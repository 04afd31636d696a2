package app.camera;

/**
 * The exposure and white-balance lock parameters of a capture: the locks requested and applied
 * (bit 1 white balance, bit 2 exposure; flags is the applied mask) and why a lock failed.
 */
public final class ParamsSnapshot {
    private static final ParamsSnapshot UNLOCKED = new ParamsSnapshot(0, 0, null, null);

    public final int requestedLockOptions;
    public final int appliedLockOptions;
    public final int flags;
    public final String whiteBalanceLockReason;
    public final String exposureLockReason;

    public ParamsSnapshot(int requestedLockOptions, int appliedLockOptions, String whiteBalanceLockReason, String exposureLockReason) {
        this.requestedLockOptions = requestedLockOptions;
        this.appliedLockOptions = appliedLockOptions;
        this.flags = appliedLockOptions;
        this.whiteBalanceLockReason = whiteBalanceLockReason;
        this.exposureLockReason = exposureLockReason;
    }

    /** No lock requested or applied. */
    public static ParamsSnapshot unlocked() {
        return UNLOCKED;
    }

    public static ParamsSnapshot empty() {
        return UNLOCKED;
    }

    public static ParamsSnapshot snapshot() {
        return UNLOCKED;
    }

    public static ParamsSnapshot current() {
        return UNLOCKED;
    }
}
