/*
 * Adds each successfully loaded SoundPool sample id to the ready set held by the CollageShutter
 * passed in.
 */
package app.camera;

import android.media.SoundPool;

import java.util.HashSet;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final CollageShutter registry;

    public SoundLoadListener(CollageShutter registry) {
        this.registry = registry;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        CollageShutter registry_ref = this.registry;
        // SoundPool reports status 0 for a successful load, and other statuses are ignored. The
        // cast requires readySoundIdsOrSelection to hold a HashSet at this point.
        if (status == 0) {
            ((HashSet) registry_ref.readySoundIdsOrSelection).add(sampleId);
        }
    }
}
