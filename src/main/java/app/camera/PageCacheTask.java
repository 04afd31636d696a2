package app.camera;

import android.util.Log;

/**
 * Dispatches on kind: 0 hands the key to the sample loader, and any other value evicts it from the
 * sample cache.
 */
public final class PageCacheTask implements Runnable {
    public final int kind;
    public final CameraSampleDialog owner;
    public final String key;

    public PageCacheTask(CameraSampleDialog dialog, String key, int kind) {
        this.kind = kind;
        this.owner = dialog;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Hand the key to the sample loader unless the dialog is already closed
                SampleLoader loader = owner.sampleLoader;
                if (loader != null && !owner.closed) {
                    loader.load(key);
                }
                break;
            }
            default: {
                // An eviction failure is logged and swallowed so it never propagates out of run().
                try {
                    SampleCache cache = owner.getSampleCache();
                    if (cache != null) {
                        cache.evict(key);
                    }
                } catch (RuntimeException e) {
                    Log.w("MMSamplePerf", "display_rejected_cache_evict_failed", e);
                }
                break;
            }
        }
    }
}
