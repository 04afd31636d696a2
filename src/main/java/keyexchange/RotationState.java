/*
 * The validating constructor accepts only 0, 90, 180 or 270, but advance and tryConsume treat the
 * value as a counter: advance adds one and clears pending, and tryConsume succeeds only when
 * pending is set and the argument matches.
 */
package keyexchange;

import java.io.IOException;

/**
 * Holds an orientation or counter value together with a pending flag.
 */
public final class RotationState {
    public int orientation;
    public boolean pending;

    public RotationState(int orientation, int kind, boolean pending) throws IOException {
        // Kind 4 and every other kind run the same check and differ only in the exception message;
        // for example, 360 or -90 throws.
        switch (kind) {
            default:
                if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270)
                    throw new IOException("Camera2 RAW orientation must be a normalized quarter turn");
                this.orientation = orientation;
                this.pending = pending;
                return;
            case 4:
                if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270)
                    throw new IOException("Reference external-stage orientation must be a normalized quarter turn");
                this.orientation = orientation;
                this.pending = pending;
                return;
        }
    }

    /**
     * Stores both values unchecked, and tag is not read.
     */
    public RotationState(byte tag, int orientation, boolean pending) {
        this.orientation = orientation;
        this.pending = pending;
    }

    public void advance() {
        orientation++;
        pending = false;
    }

    /**
     * Succeeds at most once per pending value: with orientation 3 and pending set, tryConsume(3)
     * returns true and a second call returns false.
     */
    public boolean tryConsume(int n) {
        if (!pending || n != orientation)
            return false;
        pending = false;
        return true;
    }

    public RotationState() {}
}
