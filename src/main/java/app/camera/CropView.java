package app.camera;

/**
 * What a touch lock can do on the open camera (CameraController.getLockInfo): whether exposure
 * compensation is adjustable, whether AE and AF meter at the touch point, and whether a touch
 * point is currently held.
 */
public final class CropView {
    public final boolean aeSupported;
    public final boolean aeLocked;
    public final boolean afLocked;
    public final boolean active;
    public final boolean locked;

    public CropView(boolean aeSupported, boolean aeLocked, boolean afLocked, boolean active, boolean locked) {
        this.aeSupported = aeSupported;
        this.aeLocked = aeLocked;
        this.afLocked = afLocked;
        this.active = active;
        this.locked = locked;
    }

    /** A touch point can lock AE or AF. */
    public final boolean canLock() {
        return aeLocked || afLocked;
    }

    /** A touch point is set and the camera can meter at it; locked says it is held (AF trigger). */
    public final boolean isValid() {
        return active && canLock();
    }
}
