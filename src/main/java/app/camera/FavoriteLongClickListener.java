/*
 * Handles a long press on a camera entry in the picker by opening an anchored context menu for
 * that camera. The menu holds a favorite toggle and a samples entry, plus a hide entry unless the
 * entry sits in the favorites category. Whether the camera is already a favorite is read from the
 * picker scene's catalog, and a PickerListener for the item receives the chosen action.
 */
package app.camera;

import android.view.View;

import app.catalog.CameraCatalog;
import com.mm.camera.CameraPickerActivity;

import java.util.ArrayList;

public final class FavoriteLongClickListener implements View.OnLongClickListener {
    public final CameraPickerScene host;
    public final CameraModel item;
    public final ItemCategory category;

    public FavoriteLongClickListener(CameraPickerScene host, CameraModel item, ItemCategory category) {
        this.host = host;
        this.item = item;
        this.category = category;
    }

    @Override
    public boolean onLongClick(View v) {
        // A set pending flag swallows exactly one long press and then clears. Every path
        // returns true, so the long press is always consumed.
        if (host.gestureState.pending) {
            host.gestureState.pending = false;
        } else {
            // With no host reference, no menu is shown, but the press is still consumed.
            MediaExporter metadata = host.hostRef;
            if (metadata != null) {
                boolean favoritesMenu = category == ItemCategory.FAVORITE;
                // The host must be a CameraPickerActivity, or this cast throws ClassCastException.
                CameraPickerActivity activity = (CameraPickerActivity) metadata.host;
                CameraPickerScene scene = activity.pickerView;
                if (scene != null && v != null) {
                    ArrayList<?> favorites = (ArrayList<?>) ((CameraCatalog) scene.state.smoothed).favorites;
                    String cameraId = item.id;
                    // Matching uses equals between the camera id string and the stored favorites.
                    boolean contains = favorites.contains(cameraId);
                    ArrayList<ActionEvent> list = new ArrayList<>();
                    // The label resource and the last flag both follow whether the camera is
                    // already a favorite.
                    list.add(ActionEvent.create("favorite", activity.getString(contains ? 2131690730 : 2131689682), null, false, contains));
                    list.add(ActionEvent.create("samples", activity.getString(2131690592), null, false, false));
                    // The favorites category gets two entries; every other category gets three.
                    if (!favoritesMenu) {
                        list.add(ActionEvent.create("hide", activity.getString(2131689754), null, false, true));
                    }
                    CameraPickerScene menuScene = activity.pickerView;
                    // The menu key is unique per camera; for example, id "abc" gives
                    // "cameraContext.abc".
                    String menuKey = "cameraContext.".concat(cameraId);
                    PickerListener action = new PickerListener(activity, item, 1);
                    menuScene.showAnchorMenu(menuKey, item.name, v, list, action);
                }
            }
        }
        return true;
    }
}
