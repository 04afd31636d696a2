package app.camera;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.mm.camera.ImageDetailActivity;

/**
 * Continuations posted to the UI thread, chosen by kind:
 * 4 a favorite mark was saved (a = the detail screen, b = the item id, c = the request sequence),
 * 5 saving it failed (d = the error), 7 a pager page's bitmap was decoded (a = the pager,
 * b = its cache key, c = the bitmap, d = when decoding started, in elapsed nanoseconds),
 * 6 the launch's photo history check (a = the app context, b = the launch time in ms, c = the
 * camera screen, d = its prompt check), 8 the studio's transparent-background apply failed
 * (a = the studio, b = its workspace, c = the request sequence, d = the error), 12 the rate
 * prompt's dismiss button (a = the dialog).
 */
public final class ActionTask2 implements Runnable, View.OnClickListener {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final int kind;

    public ActionTask2(Object a, Object b, Object c, Object d, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.kind = kind;
    }

    public ActionTask2(int kind, Object a) {
        this(a, null, null, null, kind);
    }

    @Override
    public final void onClick(View view) {
        run();
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A sample page whose image would not decode is rendered again (BitmapLoadTask):
                // the stored copy is dropped first, then the page is replaced on the UI thread.
                CameraSampleDialog dialog = (CameraSampleDialog) a;
                String key = (String) b;
                long token = (Long) d;
                if (!dialog.isActive(token)) return;
                SampleDiskCache disk = dialog.getDiskCache();
                byte[] page = null;
                try {
                    if (disk != null) disk.remove(key);
                    page = SampleLoadTask.loadPage(dialog, (LensVariant) c, key, disk);
                } catch (java.io.IOException | RuntimeException e) {
                    android.util.Log.w("MMSamplePerf", "sample_page_retry_failed", e);
                }
                dialog.activity.runOnUiThread(new ActionTask2(dialog, key, page, token, 13));
                return;
            }
            case 13: {
                CameraSampleDialog dialog = (CameraSampleDialog) a;
                String key = (String) b;
                byte[] page = (byte[]) c;
                RenderHost sheet = dialog.sheet;
                if (!dialog.isActive((Long) d) || sheet == null || sheet.released) return;
                PageSlot slot = sheet.findEntry(key);
                if (slot == null) return;
                if (page == null) {
                    sheet.markEntryLoadFailed(key);
                    return;
                }
                // The slot's bytes are final, so the page gets a fresh slot with the same labels.
                sheet.entries.set(sheet.entries.indexOf(slot), new PageSlot(page, slot.title, slot.authorKey, key));
                sheet.loadVisibleImages();
                sheet.refreshState();
                return;
            }
            case 4: {
                ImageDetailActivity activity = (ImageDetailActivity) a;
                String id = (String) b;
                long sequence = (Long) c;
                TimedFlag pending = activity.pendingFavorites.get(id);
                // Only the latest toggle settles the mark; an older one was superseded.
                if (pending != null && pending.timeMillis == sequence) {
                    activity.pendingFavorites.remove(id);
                    activity.favoriteFlags.remove(id);
                }
                activity.libraryChanged = true;
                return;
            }
            case 5:
                ((ImageDetailActivity) a).onFavoriteFailed((Long) c, (String) b, (Throwable) d);
                return;
            case 7: {
                ImagePagerView pager = (ImagePagerView) a;
                String key = (String) b;
                Bitmap bitmap = (Bitmap) c;
                pager.pendingKeys.remove(key);
                if (bitmap == null) return;
                if (pager.destroyed) {
                    bitmap.recycle();
                    return;
                }
                pager.bitmapCache.put(key, bitmap);
                for (MediaPreviewLayout page : pager.pages) {
                    if (page == null || !key.equals(page.currentPath)) continue;
                    if (page.applyThumbnail(page.requestCode, bitmap, key) && page == pager.pages[1]
                            && pager.callback != null) {
                        pager.callback.logDetailReady(SystemClock.elapsedRealtimeNanos() - (Long) d, false,
                                bitmap.getWidth(), bitmap.getHeight());
                    }
                }
                return;
            }
            case 6: {
                // MMProBenefitsHistory (CameraBaseActivity.continueStartup): a photo kept in the
                // library before this launch (b) is a successful photo experience as well; the
                // camera screen (c) records it as a kept capture and checks the prompt again (d).
                android.content.Context context = (android.content.Context) a;
                long launchedAt = (Long) b;
                boolean found = false;
                try {
                    for (MediaItem4 item : new FilmRollLibrary(context).items()) {
                        if (!"video".equals(item.type) && item.createdAt <= launchedAt) {
                            found = true;
                            break;
                        }
                    }
                } catch (java.io.IOException | RuntimeException e) {
                    android.util.Log.w("MMProBenefits", "photo_history_unreadable", e);
                }
                if (!found) return;
                CameraBaseActivity camera = (CameraBaseActivity) c;
                camera.recordLastCapture(null, false);
                camera.runOnUiThread((Runnable) d);
                return;
            }
            case 8: {
                // The studio's transparent-background apply failed (CutoutTask): the workspace (b)
                // is released; unless another request (c) moved on, the error (d) is shown.
                com.mm.camera.editor.ImageStudioActivity studio = (com.mm.camera.editor.ImageStudioActivity) a;
                com.mm.camera.editor.CollageEditorView view = (com.mm.camera.editor.CollageEditorView) b;
                view.setLocked(false);
                if (studio.destroyed || (Long) c != studio.cutoutRequest || studio.editorView != view) return;
                String message = ((Exception) d).getMessage();
                view.showMessage(message != null ? message : studio.getString(2131690154));
                return;
            }
            case 12:
                // The rate prompt's dismiss button.
                ((android.app.Dialog) a).dismiss();
                return;
            default:
                throw new IllegalStateException("Unknown ActionTask2 kind " + kind);
        }
    }
}
