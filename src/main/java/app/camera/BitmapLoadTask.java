/*
 * Hands the result of a background page decode back to a RenderHost. It first checks whether the
 * decoded bitmap still belongs to a page that is visible for the current request. If so it stores
 * the bitmap in the PageSlot and in the host's image view; if not it recycles the bitmap, and in
 * one case also asks the host to decode the visible pages again. A null bitmap marks the slot
 * failed, records the key on the host's CameraSampleDialog delegate, evicts it from the shared
 * memory cache, and either starts a reload or reports the failure. Host state is read when the
 * task runs, so a decode that finishes after the user paged away, or after the host was released,
 * is discarded.
 */
package app.camera;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

public final class BitmapLoadTask implements Runnable {
    public final RenderHost cache;
    public final PageSlot entry;
    public final int page;
    public final int generation;
    public final int sampleSize;
    public final Bitmap bitmap;

    public BitmapLoadTask(RenderHost cache, PageSlot entry, int page, int generation, int sampleSize, Bitmap bitmap) {
        this.cache = cache;
        this.entry = entry;
        this.page = page;
        this.generation = generation;
        this.sampleSize = sampleSize;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        RenderHost cache = this.cache;
        PageSlot entry = this.entry;
        int page = this.page;
        int generation = this.generation;
        int sampleSize = this.sampleSize;
        Bitmap bitmap = this.bitmap;
        // Cleared first on every path, so the slot can be requested again whether the bitmap is
        // kept or dropped.
        entry.loading = false;
        int currentPage = cache.selectedIndex;
        int size = cache.entries.size();
        // the decoded page is the shown page or one next to it
        boolean nearCurrent = page >= 0 && page < size && size > 0
                && Math.abs(page - Math.max(0, Math.min(size - 1, currentPage))) <= 1;
        // Guards against the entry list being rebuilt during the decode: the index must still hold
        // this exact PageSlot instance, compared by reference.
        boolean sameSlot = page >= 0 && page < cache.entries.size() && cache.entries.get(page) == entry;
        boolean released = cache.released;
        // The generation and sample size captured when the decode was queued are compared with the
        // host's targetWidth and targetHeight fields as read now.
        int currentGeneration = cache.targetWidth;
        int currentSampleSize = cache.targetHeight;
        // 1: keep the bitmap, 2: drop it, 3: drop it and decode the pages again
        int outcome;
        // A released host, a different generation, a far page or a replaced slot all drop the
        // bitmap. Only a still-matching slot whose sample size changed triggers a fresh decode of
        // the visible pages.
        if (!released && generation == currentGeneration && nearCurrent && sameSlot) {
            if (sampleSize != currentSampleSize) {
                outcome = 3;
            } else {
                outcome = 1;
            }
        } else {
            outcome = 2;
        }
        if (outcome != 1) {
            // Recycling frees the pixels of a bitmap that will not be shown; the isRecycled check
            // avoids recycling it twice here.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (outcome == 3) {
                // Returns before the trailing refresh, leaving the visible pages to
                // loadVisibleImages.
                cache.loadVisibleImages();
                return;
            }
        } else {
            if (bitmap == null) {
                entry.failed = true;
                UiContract host = cache.callbacks;
                String key = entry.key;
                CameraSampleDialog repository = (CameraSampleDialog) host.delegate;
                // A null or empty key skips all retry bookkeeping, leaving only the failed flag,
                // the log line and the refresh.
                if (key != null && !key.isEmpty()) {
                    repository.failedKeys.add(key);
                    CameraSampleDialog.memoryCache.remove(key);
                    // No reload is started or reported once the dialog is dismissing or released.
                    if (!repository.dismissing && !repository.released) {
                        // add returns false when the key is already in loadingKeys, so a failure
                        // for a key already being loaded takes the else branch and is marked
                        // failed instead of queuing a duplicate load.
                        if (repository.loadingKeys.add(key)) {
                            RenderHost view = repository.sheet;
                            if (view != null) {
                                PageSlot slot = view.findEntry(key);
                                // The slot is switched from failed to reloading before the load is
                                // queued, and the view is refreshed so it draws that state.
                                if (slot != null) {
                                    slot.failed = false;
                                    slot.reloading = true;
                                    view.refresh();
                                }
                            }
                            LensVariant source = null;
                            // Looks for the LensVariant whose buildCacheKey equals the failed key;
                            // the first match wins.
                            Iterator iterator = repository.plan.iterator();
                            while (iterator.hasNext()) {
                                LensVariant candidate = (LensVariant) iterator.next();
                                if (repository.buildCacheKey(candidate).equals(key)) {
                                    source = candidate;
                                    break;
                                }
                            }
                            // Without a matching variant nothing can be reloaded, so the entry is
                            // marked failed and a PageCacheTask is posted to the UI executor.
                            if (source == null) {
                                RenderHost sheet = repository.sheet;
                                if (sheet != null) {
                                    sheet.markEntryLoadFailed(key);
                                }
                                try {
                                    repository.uiExecutor.execute(new PageCacheTask(repository, key, 1));
                                } catch (RejectedExecutionException ignored) {
                                    // executor shut down, nothing left to do
                                }
                            } else {
                                // The generation value read at this moment travels with the reload
                                // task.
                                long requestId = repository.generation.get();
                                try {
                                    repository.cacheExecutor.execute(new ActionTask2(repository, key, source, requestId, 1));
                                } catch (RejectedExecutionException e) {
                                    RenderHost sheet = repository.sheet;
                                    if (sheet != null) {
                                        sheet.markEntryLoadFailed(key);
                                    }
                                }
                            }
                        } else {
                            RenderHost sheet = repository.sheet;
                            if (sheet != null) {
                                sheet.markEntryLoadFailed(key);
                            }
                            try {
                                repository.uiExecutor.execute(new PageCacheTask(repository, key, 1));
                            } catch (RejectedExecutionException ignored) {
                                // executor shut down, nothing left to do
                            }
                        }
                    }
                }
                Log.w("MMSamplePerf", "sample_page_decode_failed page=" + page);
            } else {
                entry.reloading = false;
                entry.bitmap = bitmap;
                // The pager's bitmaps are kept by page index, not by slot key.
                cache.imageView.setPageBitmap(page, bitmap);
                cache.refresh();
            }
            // After a failed decode the host is refreshed, so the failed flag set above is drawn.
            if (bitmap == null) {
                cache.refresh();
            }
        }
    }
}
