/*
 * Supplies the current System.nanoTime reading: raw nanoseconds when clockKind is 0, and whole
 * milliseconds (divided by 1,000,000) for any other kind.
 */
package app.camera;

import java.util.function.LongSupplier;

public final class ClockSupplier implements LongSupplier {
    static final int NANO_SECONDS = 0;

    public final int clockKind;

    public ClockSupplier(final int clockKind) {
        this.clockKind = clockKind;
    }
    @Override
    public final long getAsLong() {
        switch (clockKind) {
            case NANO_SECONDS: {
                return System.nanoTime();
            }
            default: {
                return System.nanoTime() / 1000000L;
            }
        }
    }
}
