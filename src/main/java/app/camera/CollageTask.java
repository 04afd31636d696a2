/*
 * Runs one of several collage jobs, chosen by the state passed in. State 1 composes the collage
 * bitmap from the activity's main photo, person bitmaps, weights and candidates, encodes it as
 * JPEG, and feeds that through PhotoPipeline with the "collage" preset at 2:3. It then saves
 * through CameraMediaUtils, records the camera identifier in the catalog preferences, and posts
 * CameraTask 10 with the saved output to the activity's main handler. State 2 computes a placement
 * layout and posts CameraTask 9, and it reposts this class with state 0 if that fails. State 0, or
 * any other value, shows an error string. Between the expensive stages checkCancelled is called,
 * and anything thrown inside the state-1 try block ends in a posted CollageErrorTask.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import app.camera.task.CameraTask;
import app.catalog.CameraCatalog;

import com.mm.camera.CameraCollageActivity;
import com.mm.camera.filtercore.MMFilterCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public final class CollageTask implements Runnable {
  /**
   * Branch selector for run(): 1 renders and saves, 2 computes a layout, everything else reports
   * an error.
   */
  public final int getState;
  public final CameraCollageActivity shape;

  public CollageTask(CameraCollageActivity target, int state) {
    getState = state;
    shape = target;
  }

  @Override
  public void run() {
    final byte[] jpeg;
    switch (getState) {
      case 1: {
        Bitmap rendered = null;
        try {
          shape.checkCancelled();
          rendered = MMFilterCore.composeCollage(shape.mainPhoto, shape.personBitmaps, shape.weightsArray(), shape.candidates);
          try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // A false return from compress is turned into an exception so the failure takes the
            // same error path as any other.
            if (!rendered.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
              throw new IOException("Camera Collage JPEG encoder rejected the source");
            }
            jpeg = stream.toByteArray();
          }
          // The composed bitmap is released before the slower pipeline step, and nulling it stops
          // the catch block from recycling it a second time.
          rendered.recycle();
          rendered = null;
          shape.checkCancelled();
          final byte[] rendered2 = new PhotoPipeline(shape, false).renderPhotoWithCrop(jpeg, "collage", "2:3", shape.randomSeed, shape.timestampSeconds, 0, 0, 0.0, LensAccessory.none(), FilterPresets.findPreset("collage"), 1.0F);
          shape.checkCancelled();
          final app.compat.ui.DisplayCutoutPatch collageOutput = CameraMediaUtils.saveCollageNegative(shape, rendered2, jpeg, shape.saveNegative, shape.exportToPhotos, shape.randomSeed, shape.timestampSeconds, shape.frozenRequest);
          Context context = shape.getApplicationContext();
          String cameraIdentifier = CameraCollageActivity.optStringField(shape.frozenRequest, "cameraIdentifier");
          boolean trialPreviewOnly;
          try {
            // A missing, JSON-null or non-boolean "trialPreviewOnly" field counts as false; a
            // value that cannot be read as a boolean throws, and the catch maps that to false.
            trialPreviewOnly = shape.frozenRequest != null && shape.frozenRequest.has("trialPreviewOnly") && !shape.frozenRequest.get("trialPreviewOnly").isJsonNull() && shape.frozenRequest.get("trialPreviewOnly").getAsBoolean();
          } catch (RuntimeException ex) {
            trialPreviewOnly = false;
          }
          // Only identifiers found among the known preference asset names are recorded, and trial
          // previews never touch the stored selection.
          if (cameraIdentifier != null && PreferenceAssetSource.collectKnownNames().contains(cameraIdentifier)) {
            "mm_camera_g_half".equals(cameraIdentifier);
            if (!trialPreviewOnly) {
              // The read, sync, save and write of the shared catalog preference happen under one
              // lock, so concurrent writers cannot lose each other's selection.
              synchronized (CameraMediaUtils.catalogLock) {
                CameraCatalog selection = CameraCatalog.parse(context.getSharedPreferences("mm-camera-catalog-v1", 0).getString("preferences", ""));
                selection.syncWith(PreferenceAssetSource.collectKnownNames());
                selection.saveSelection(cameraIdentifier);
                context.getSharedPreferences("mm-camera-catalog-v1", 0).edit().putString("preferences", selection.serialize()).apply();
              }
            }
          }
          shape.mainHandler.post(new CameraTask(10, shape, collageOutput));
        } catch (Exception ex) {
          if (rendered != null && !rendered.isRecycled()) {
            rendered.recycle();
          }
          shape.mainHandler.post(new CollageErrorTask(shape, ex, 1));
        }
        break;
      }
      case 0:
      default:
        shape.showError(2131690026);
        break;
      case 2: {
        Handler h2 = shape.mainHandler;
        try {
          final List<MMFilterCore.CollagePlacement> layout = MMFilterCore.collageLayout(shape.personBitmaps, shape.weightsArray(), shape.randomSeed);
          h2.post(new CameraTask(9, shape, layout));
        } catch (Exception ex) {
          // On a layout failure this task is reposted with state 0 on the handler, so showError
          // runs from the handler's thread.
          h2.post(new CollageTask(shape, 0));
        }
        break;
      }
    }
  }
}
