/*
 * Pairs a MigrationActivity with an integer index so both can be passed on as a single value.
 */
package app.camera;

import com.mm.camera.MigrationActivity;

public final class MigrationTarget {
    public final MigrationActivity activity;
    public final int index;

    public MigrationTarget(MigrationActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }
}
