/*
 * Runs one of two jobs for a CameraSampleDialog, chosen by kind. Kind 0 looks up the variant for
 * key and, while the dialog is neither dismissing nor released, queues an ActionTask2 load on its
 * cacheExecutor tagged with the current generation. Any other kind removes key from the dialog's
 * disk cache.
 */
package app.camera;

import android.util.Log;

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
                LensVariant variant = owner.findVariant(key);
                if (variant != null && !owner.dismissing && !owner.released) {
                    try {
                        owner.cacheExecutor.execute(new ActionTask2(owner, key, variant, owner.generation.get(), 1));
                    } catch (java.util.concurrent.RejectedExecutionException ignored) {
                        // the dialog closed meanwhile, nothing left to load
                    }
                }
                break;
            }
            default: {
                try {
                    // Eviction is best effort: a null cache is skipped and runtime failures are
                    // only logged.
                    SampleDiskCache cache = owner.getDiskCache();
                    if (cache != null) {
                        cache.remove(key);
                    }
                } catch (RuntimeException e) {
                    Log.w("MMSamplePerf", "display_rejected_cache_evict_failed", e);
                }
                break;
            }
        }
    }
}
