/*
 * Handles action and result callbacks for one camera entry on the camera picker screen, with kind
 * choosing the branch in each callback. deliver treats kind 1 as menu actions (favorite, samples,
 * hide) and every other kind as an "option=value" setting for the model's recipe. onResult treats
 * kind 0 as an aspect choice and kind 2 as a lens choice checked against lock flags and
 * entitlement state. Any other kind is a lens selection applied only when enabled.
 */
package app.camera;

import android.content.Intent;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.ProActivity;

import app.catalog.CameraCatalog;

import java.util.LinkedHashMap;

public final class PickerListener implements ResultCallback, ResultListener2 {
    /**
     * deliver distinguishes only 1, while onResult distinguishes 0, 2 and everything else, so one
     * instance serves one role.
     */
    public final int kind;
    public final CameraPickerActivity activity;
    public final CameraModel model;

    public PickerListener(CameraPickerActivity cameraPickerActivity, CameraModel cameraModel, int kind) {
        this.kind = kind;
        this.activity = cameraPickerActivity;
        this.model = cameraModel;
    }

    @Override
    public void deliver(ActionEvent actionEvent) {
        CameraModel cameraModel = this.model;
        CameraPickerActivity cameraPickerActivity = this.activity;
        switch (this.kind) {
            case 1:
                int i = CameraPickerActivity.REQUEST_CODE;
                String str = actionEvent.id;
                boolean equals = "favorite".equals(str);
                String str2 = cameraModel.id;
                if (equals) {
                    // Favorites change only for ids present in the presets map, but the top items
                    // are rebuilt and redrawn either way.
                    CameraPickerScene pickerView = cameraPickerActivity.pickerView;
                    FilterPresetSelector filterPresetSelector = pickerView.state;
                    if (((LinkedHashMap) filterPresetSelector.presets).containsKey(str2)) {
                        CameraCatalog cameraCatalog = (CameraCatalog) filterPresetSelector.smoothed;
                        boolean contains = cameraCatalog.favorites.contains(str2);
                        // Ids rejected by isFavoriteAllowed leave the favorites untouched.
                        if (CameraCatalog.isFavoriteAllowed(str2)) {
                            // Moves the id to the end of the favorites, or drops it if it was already there
                            cameraCatalog.favorites.remove(str2);
                            if (!contains) {
                                cameraCatalog.favorites.add(str2);
                            }
                        }
                    }
                    pickerView.rebuildTopItems();
                    pickerView.scheduleInvalidate();
                    return;
                } else if ("samples".equals(str)) {
                    cameraPickerActivity.showCameraPreviewDialog(cameraModel);
                    return;
                } else if ("hide".equals(str)) {
                    CameraPickerScene cameraPickerScene = cameraPickerActivity.pickerView;
                    FilterPresetSelector filterPresetSelector2 = cameraPickerScene.state;
                    // Hide acts only on ids not yet in hiddenIds, so a repeated hide never reaches
                    // toggleItem.
                    if (((CameraCatalog) filterPresetSelector2.smoothed).hiddenIds.contains(str2)) {
                        return;
                    }
                    filterPresetSelector2.toggleItem(str2);
                    cameraPickerScene.rebuildTopItems();
                    cameraPickerScene.scheduleInvalidate();
                    return;
                } else {
                    return;
                }
            default:
                int i2 = CameraPickerActivity.REQUEST_CODE;
                String str3 = actionEvent.id;
                // Key has the form "option=value"
                int i3 = -1;
                if (str3 != null) {
                    i3 = str3.indexOf(61);
                }
                // The first '=' must be neither the first nor the last character, so key and value
                // are both non-empty. For example, "iso=400" gives key "iso" and value "400", and
                // "a=b=c" gives "a" and "b=c". "=400", "iso=" and a null id are ignored.
                if (i3 > 0 && i3 < str3.length() - 1) {
                    String substring = str3.substring(0, i3);
                    String substring2 = str3.substring(i3 + 1);
                    // Dynamic items are rebuilt only when setOptionValue returns true.
                    if (cameraPickerActivity.recipeCache.setOptionValue(cameraModel.id, substring, substring2)) {
                        cameraPickerActivity.pickerView.rebuildDynamicItems();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public void onResult(DecodeResult decodeResult) {
        switch (this.kind) {
            case 0:
                CameraPickerScene cameraPickerScene = this.activity.pickerView;
                // The result id is stored as this model's aspect.
                cameraPickerScene.saveAspect(this.model, decodeResult.id);
                return;
            case 2:
                int i = CameraPickerActivity.REQUEST_CODE;
                CameraPickerActivity cameraPickerActivity = this.activity;
                String str = decodeResult.id;
                CameraModel cameraModel = this.model;
                CameraOption findOptionByKey = CameraPickerActivity.findOptionByKey(cameraModel, str);
                // An option that exists but is not enabled, given the model's and option's lock
                // flags and the current entitlement state, is not applied directly.
                if (findOptionByKey != null && !CameraPhotoUtils.isEnabledWhen(cameraModel.locked, findOptionByKey.locked, cameraPickerActivity.entitlements.isEntitlementActive())) {
                    // Ids starting with "mm_camera_" may still be selected through selectCamera.
                    // When it returns true, the lens is marked selected and the result is
                    // returned; otherwise ProActivity is opened.
                    if (cameraModel.id.startsWith("mm_camera_") && cameraPickerActivity.selectCamera(cameraModel.id, findOptionByKey.key)) {
                        cameraPickerActivity.pickerView.selectLensByKey(findOptionByKey.key);
                        cameraPickerActivity.saveAndReturnResult();
                        return;
                    }
                    cameraPickerActivity.startActivity(new Intent(cameraPickerActivity, ProActivity.class));
                    return;
                }
                // When the option is missing or enabled, the shared cropper host and the trial
                // overlay are cleared under their own locks. Each is cleared only if the related
                // activity field is non-null.
                if (cameraPickerActivity.selectionRepo != null) {
                    CacheHolder lock = BitmapCropper.LOCK;
                    synchronized (lock) {
                        lock.host = null;
                    }
                }
                if (cameraPickerActivity.recipeCache != null) {
                    synchronized (RecipeOptions.TRIAL_LOCK) {
                        RecipeOptions.trialOverlay = null;
                    }
                    return;
                }
                return;
            default:
                int i2 = CameraPickerActivity.REQUEST_CODE;
                CameraPickerActivity cameraPickerActivity2 = this.activity;
                String str2 = decodeResult.id;
                CameraModel cameraModel2 = this.model;
                CameraOption findOptionByKey2 = CameraPickerActivity.findOptionByKey(cameraModel2, str2);
                // Here an unknown or not-enabled option is simply ignored.
                if (findOptionByKey2 != null && CameraPhotoUtils.isEnabledWhen(cameraModel2.locked, findOptionByKey2.locked, cameraPickerActivity2.entitlements.isEntitlementActive())) {
                    cameraPickerActivity2.pickerView.selectLens(str2);
                    return;
                }
                return;
        }
    }
}
