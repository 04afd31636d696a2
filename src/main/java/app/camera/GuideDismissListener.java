/*
 * When the guide dialog closes, clears the saved "seen" mark for a fisheye lens unless the
 * dialog's first checkbox was ticked, so the guide can appear again. It then detaches the dialog
 * from the picker activity.
 */
package app.camera;

import android.content.Context;
import android.content.DialogInterface;

import com.mm.camera.CameraPickerActivity;

public final class GuideDismissListener implements DialogInterface.OnDismissListener {
  public final CameraPickerActivity activity;
  public final ItemProgressDialog dialog;
  public final LensType guideItem;

  public GuideDismissListener(
      CameraPickerActivity owner,
      ItemProgressDialog source,
      LensType item
  ) {
    activity = owner;
    dialog = source;
    guideItem = item;
  }

  @Override
  public void onDismiss(DialogInterface ignored) {
    CameraPickerActivity owner = activity;
    ItemProgressDialog source = dialog;
    LensType item = guideItem;
    // An empty checked array counts as unticked, so the mark is removed.
    if (source.checked.length <= 0 || !source.checked[0]) {
      String key = item.key;
      // Forget that the guide was seen so it is shown again.
      synchronized (FisheyeTextures.class) {
        if (FisheyeTextures.isFisheyeKey(key)) {
          // Falls back to the activity itself when no application context is returned.
          Context appContext = owner.getApplicationContext();
          (appContext == null ? owner : appContext)
              .getSharedPreferences("mm-lens-sample-guide-v2", Context.MODE_PRIVATE)
              .edit()
              .remove("seen." + key)
              .apply();
        }
      }
    }
    // Clears the field only if it still points at this dialog, so a newer dialog stored there
    // later stays registered.
    if (owner.progressDialog == source) {
      owner.progressDialog = null;
    }
  }
}
