/*
 * Builds a 2-in-1 photo from two image URIs, saves it, and reports success or failure back through
 * runOnUiThread.
 */
package app.camera;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.mm.camera.R;
import com.mm.camera.TwoInOneStudioActivity;

public final class TwoInOnePhotoTask implements Runnable {
  public final TwoInOneStudioActivity activity;
  public final Uri leftUri;
  public final Uri rightUri;
  public final int mode;
  public final long requestId;

  public TwoInOnePhotoTask(TwoInOneStudioActivity activity, Uri leftUri, Uri rightUri, int mode, long requestId) {
    this.activity = activity;
    this.leftUri = leftUri;
    this.rightUri = rightUri;
    this.mode = mode;
    this.requestId = requestId;
  }

  @Override
  public void run() {
    Bitmap result = null;
    try {
      result = Fingerprints.decodeTwoInOne(activity, leftUri, rightUri, mode);
      // Results of an interrupted or superseded request, or of a destroyed activity, are dropped
      // without saving or reporting.
      if (Thread.currentThread().isInterrupted() || activity.destroyed || requestId != activity.latestRequestId) {
        return;
      }
      Fingerprints.saveTwoInOne(activity, result, mode);
      activity.runOnUiThread(new DeferredTask2(activity, requestId, 3));
    } catch (Exception | OutOfMemoryError error) {
      Log.e("MMTwoInOne", "Unable to create 2-in-1 photo", error);
      activity.runOnUiThread(new CompositionUpdateTask(activity, requestId, R.string.status_studio_template_failed));
    } finally {
      // The bitmap is recycled on every path, so saveTwoInOne must be done with it before it
      // returns.
      if (result != null && !result.isRecycled()) result.recycle();
    }
  }
}
