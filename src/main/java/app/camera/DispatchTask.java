/*
 * Runnable that carries a target, a payload and two ints; its kind selects which job run performs.
 * Cases 2, 3 and 4 decode files, use the thumbnail cache or render a preview, then hand results
 * back through runOnUiThread or View.post. The other cases update purchase, gallery, editor or
 * cutout state directly. Several cases first compare a request or generation number with the
 * target's current one. Work for a superseded request is then dropped, or its bitmap recycled.
 */
package app.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import com.mm.camera.GalleryActivity;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.filtercore.MMFilterCore;

import app.camera.async.TaskRunnable;
import app.editor.CutoutEditorController;
import app.camera.core.WorkflowHolder;

import java.io.File;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;

public final class DispatchTask implements Runnable {
   // selects which of the tasks below this runnable performs
   public final int kind;
   /**
    * Object each case acts on; its cast type depends on kind.
    */
   public final Object target;
   public final Object payload;
   /**
    * These two ints mean different things per kind: request id and purchase state, generation and
    * size, pixel limits, style and request id, or counts.
    */
   public final int primaryValue;
   public final int secondaryValue;

   public DispatchTask(Object target, Object payload, int primaryValue, int secondaryValue, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.primaryValue = primaryValue;
      this.secondaryValue = secondaryValue;
   }

   /**
    * Builds a kind 2 thumbnail job. primaryValue is the view generation the job was started for,
    * and secondaryValue is the thumbnail size.
    */
   public DispatchTask(LibraryView target, int primaryValue, SessionMetadata payload, int secondaryValue) {
      this.kind = 2;
      this.target = target;
      this.primaryValue = primaryValue;
      this.payload = payload;
      this.secondaryValue = secondaryValue;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         WorkflowHolder purchase = (WorkflowHolder)this.payload;
         int purchaseState = this.secondaryValue;
         BillingController controller = (BillingController)this.target;
         int requestId = this.primaryValue;
         // The request id is checked before verification and again afterwards. A result that
         // arrives after a newer request has started is therefore discarded.
         if (controller.isCurrentRequest(requestId)) {
            try {
               PurchaseResult2 verification = controller.bindingPoller.verifyPurchase(purchase);
               if (!controller.isCurrentRequest(requestId)) {
                  return;
               }

               // Granted: the pending order is cleared, and a success result is built. It uses the
               // verification's period, expiry and product id, plus the purchase key as the order
               // id.
               if (verification.granted) {
                  controller.clearPendingOrder();
                  BillingPeriod period = verification.period;
                  Long expiresAt = verification.expiresAt;
                  String orderId = (String) purchase.key;
                  String productId = verification.productId;
                  controller.failPurchase(new PurchaseResult(true, null, true, period, null, expiresAt, orderId, productId));
               } else if (verification.completed) {
                  controller.clearPendingOrder();
                  String errorCode = null;
                  if (verification.rejected) {
                     errorCode = "billing_verification_failed";
                  }

                  controller.failPurchase(new PurchaseResult(errorCode));
               } else if (purchaseState == 4) {
                  controller.failPurchase(new PurchaseResult("purchase_pending"));
               }
            } catch (Exception e) {
               // Errors are surfaced only for state 4 while the request is still current;
               // otherwise they are swallowed.
               if (purchaseState == 4 && controller.isCurrentRequest(requestId)) {
                  controller.reportVerifyError(e);
                  controller.failPurchase(new PurchaseResult("purchase_pending"));
               }
            }
         }
         return;
      }
      case 1: {
         GalleryActivity activity = (GalleryActivity)this.target;
         LibraryView view = activity.galleryView;
         if (view == null) {
            return;
         }

         // The payload is a list of removed ids. For each one, the matching items, its selection,
         // its cached bitmap and its cache file are dropped.
         for (Object element : (ArrayList)this.payload) {
            String id = (String)element;
            MediaPickerState pickerState = view.library;
            if (id != null) {
               ArrayList items = pickerState.items;

               // Iterates backwards so that removing an index does not shift entries still to be
               // checked. Every item with a matching displayName is removed, not just the first.
               for(int i = items.size() - 1; i >= 0; --i) {
                  if (id.equals(((SessionMetadata)items.get(i)).displayName)) {
                     items.remove(i);
                  }
               }

               AbstractCollection selectedIds = pickerState.selectedIds;
               selectedIds.remove(id);
               // Selection mode ends once the last selected id is gone.
               if (selectedIds.isEmpty()) {
                  pickerState.selectionMode = false;
               }

               pickerState.refreshStatus();
            }

            LibraryView.recycleIfPresent((Bitmap)view.bitmapCache.remove(id));
            view.navigator.cacheFile(id).delete();
         }

         view.library.clearSelection();
         view.rebuildFilters();
         view.refreshUi();
         view.refreshAll();
         activity.galleryView.library.anchorId = null;
         int firstCount = this.primaryValue;
         int secondCount = this.secondaryValue;
         // primaryValue takes precedence: with counts 2 and 1, the first message is shown with 2.
         // The toast is skipped when neither count is positive.
         if (firstCount <= 0 && secondCount <= 0) {
            return;
         }

         Toast.makeText(activity,
               firstCount > 0 ? activity.getString(2131690186, firstCount)
               : activity.getString(2131690220, secondCount), Toast.LENGTH_LONG).show();
         return;
      }
      case 2: {
         LibraryView view = (LibraryView)this.target;
         int generation = this.primaryValue;
         SessionMetadata item = (SessionMetadata)this.payload;
         int size = this.secondaryValue;
         // Skips loading when the view has moved to a new generation or the item is no longer in
         // the visible set, and posts the kind 9 task instead.
         if (generation == view.generation && view.visibleKeys.contains(item.displayName)) {
            Object thumbnail = null;

            // Failures, including OutOfMemoryError, are swallowed so the UI task is still posted,
            // possibly with a null thumbnail.
            try {
               long lastModified;
               // Without a prefix path, 0 is used as the modification time in the cache lookup.
               if (item.prefix != null) {
                  lastModified = (new File(item.prefix)).lastModified();
               } else {
                  lastModified = 0L;
               }

               // The cache lookup is keyed by size, name and modification time. On a miss, the
               // full decoded bitmap is written to the cache before it is scaled down to size.
               thumbnail = view.navigator.loadThumbnail(size, item.displayName, lastModified);
               if (thumbnail == null) {
                  Bitmap bitmap = LibraryView.decodeThumbnail(item.prefix);
                  if (bitmap != null) {
                     view.navigator.writeThumbnail(bitmap, item.displayName);
                     thumbnail = LibraryView.scaleToMax(size, bitmap);
                  }
               }
            } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
            }

            ((Activity)view.getContext()).runOnUiThread(new CameraTask(view, item, generation, thumbnail, 6));
         } else {
            ((Activity)view.getContext()).runOnUiThread(new TaskRunnable(view, item, generation, 9));
         }
         return;
      }
      case 3: {
         int playbackFlag = VideoPlaybackActivity.defaultFlag;
         Activity activity = (VideoPlaybackActivity)this.target;
         BitmapFactory.Options bounds = new BitmapFactory.Options();
         bounds.inJustDecodeBounds = true;
         File file = (File)this.payload;
         // This first pass reads only the dimensions and allocates no pixels.
         BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
         int sampleSize;

         // Doubles the sample size until the integer-divided width fits primaryValue and the
         // height fits secondaryValue. Example: 4000x3000 with limits 1080x1920 tries 1 and 2,
         // then stops at 4, giving 1000x750.
         for(sampleSize = 1; bounds.outWidth / sampleSize > this.primaryValue || bounds.outHeight / sampleSize > this.secondaryValue; sampleSize *= 2) {
         }

         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inSampleSize = Math.max(1, sampleSize);
         options.inPreferredConfig = Bitmap.Config.ARGB_8888;
         // The decoded bitmap, which may be null, goes to the UI thread as a kind 3
         // TaskDispatcher.
         Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
         activity.runOnUiThread(new TaskDispatcher(3, activity, bitmap));
         return;
      }
      case 4: {
         LibraryMigration watermark = (LibraryMigration)this.payload;
         WatermarkSettingsView view = (WatermarkSettingsView)this.target;
         Bitmap preview = null;
         String errorMessage;

         try (InputStream stream = ProtectedResources.openResource(view.getContext(), "CCDCamera/Resources/Textures/Samples/MMBase/mm_sample_city_day.jpg")) {
            Bitmap source = BitmapFactory.decodeStream(stream);
            if (source == null) {
               throw new IllegalStateException("Missing preview photo");
            }

            // Paint flag 2 is FILTER_BITMAP_FLAG, so the sample photo is drawn with filtering into
            // an 800x600 preview whatever its own size.
            preview = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            (new Canvas(preview)).drawBitmap(source, null, new RectF(0.0F, 0.0F, 800.0F, 600.0F), new Paint(2));
            // The source is recycled once drawn, since only the preview is used afterwards.
            source.recycle();
            FilmFilterSettings settings = FilmFilterSettings.create("mm_camera_native", Collections.EMPTY_MAP).withWatermark(watermark);
            long now = System.currentTimeMillis();
            // Frame time is the current wall clock converted to seconds.
            MMFilterCore.FrameContextV2 frameContext = WatermarkRenderer.buildFrameContext(settings, (double)now / 1000.0, 36896.0D);
            int style = this.primaryValue;
            // style 5 is the VHS look and uses timestamp style 4; style 6 stays 6; others shift by one
            int timestampStyle;
            if (style == 5) {
               timestampStyle = 4;
            } else if (style == 6) {
               timestampStyle = 6;
            } else {
               timestampStyle = style + 1;
            }

            frameContext.timestampStyle = timestampStyle;
            frameContext.timestampEnabled = 1;
            // Style 5 is rendered with the vhs look, and every other style with original.
            WatermarkRenderer.applyWatermark(view.getContext(), preview, style == 5 ? "vhs" : "original", frameContext);
            errorMessage = null;
         } catch (Exception e) {
            // A partly built preview is recycled and replaced by null. The posted task thus gets
            // either a preview with no error, or an error message with no preview.
            if (preview != null) {
               preview.recycle();
            }

            errorMessage = view.getStringById(2131690934);
            Log.e("WatermarkSettings", "Preview failed", e);
            preview = null;
         }

         int requestId = this.secondaryValue;
         // Carries secondaryValue as the request id along with the result.
         view.post(new CameraTask(view, requestId, preview, errorMessage, 9));
         return;
      }
      case 5: {
         ImageStudioActivity activity = (ImageStudioActivity)this.target;
         CollageEditorView current = activity.editorView;
         CollageEditorView editor = (CollageEditorView)this.payload;
         // Only updates the editor the activity still shows; a replaced editor is ignored.
         if (current == editor) {
            editor.busyText = activity.getString(2131689984, this.primaryValue, this.secondaryValue);
            // Long.MAX_VALUE gives the busy text no time-based expiry.
            editor.busyUntil = Long.MAX_VALUE;
            editor.invalidate();
         }
         return;
      }
      default: {
         CutoutEditorController controller = (CutoutEditorController)this.target;
         Bitmap bitmap = (Bitmap)this.payload;
         int requestCounter = this.primaryValue;
         int eventValue = this.secondaryValue;
         if (bitmap != null) {
            // The bitmap is installed only when the controller is still active, the request
            // counter matches and an editor view exists. In every other case it is recycled, so a
            // stale result does not hold memory.
            if (controller.active && requestCounter == controller.requestCounter) {
               CollageEditorView editorView = controller.editorView;
               if (editorView != null) {
                  editorView.replaceBackgroundBitmap(bitmap);
               } else {
                  bitmap.recycle();
               }
            } else {
               bitmap.recycle();
            }
         }

         // The event is posted in all cases, including a null or discarded bitmap.
         controller.postJsEvent("cutoutDisplayReady", eventValue);
         return;
      }
      }
   }
}
