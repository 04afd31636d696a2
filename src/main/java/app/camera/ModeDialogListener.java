/*
 * Handles a dialog click, with kind choosing the target type. Kind 0 treats the target as a
 * TwoInOneStudioActivity. When its state is at stage 8, the state is rebuilt with a stage derived
 * from its media types, and the result is pushed to the view. Any other kind treats the target as
 * a MainActivity: it resets the hide controller, then refreshes the preview layout and the
 * controls. The which argument is not read.
 */
package app.camera;

import android.content.DialogInterface;

import app.input.BitmapRecord;

import com.mm.camera.MainActivity;
import com.mm.camera.TwoInOneStudioActivity;

import java.util.List;

public final class ModeDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LocalizedActivity target;

    public ModeDialogListener(LocalizedActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        BitmapRecord sizeInfo;
        switch (this.kind) {
            case 0:
                // Kind 0 must be paired with a TwoInOneStudioActivity target; otherwise this cast
                // throws ClassCastException.
                TwoInOneStudioActivity twoInOneStudioActivity = (TwoInOneStudioActivity) this.target;
                BitmapRecord sizeInfo2 = twoInOneStudioActivity.uiState;
                if (sizeInfo2.stage != 8) {
                    sizeInfo = sizeInfo2;
                } else {
                    List list = sizeInfo2.mediaTypes;
                    // The stage stays 8 when the list contains UNSUPPORTED. A null or empty list
                    // gives 1, any VIDEO entry gives 4, exactly two entries give 3, and anything
                    // else gives 2. For example, two non-video entries give 3.
                    int i2 = 8;
                    if (list == null || list.isEmpty()) {
                        i2 = 1;
                    } else if (!list.contains(MediaType.UNSUPPORTED)) {
                        i2 = list.contains(MediaType.VIDEO) ? 4 : list.size() == 2 ? 3 : 2;
                    }
                    // The slot and media types carry over, and the third field is passed as null.
                    sizeInfo = new BitmapRecord(sizeInfo2.slot, i2, null, list);
                }
                twoInOneStudioActivity.uiState = sizeInfo;
                twoInOneStudioActivity.pushStateToView();
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.hideController.reset();
                mainActivity.refreshPreviewLayout();
                mainActivity.refreshControls();
                return;
        }
    }
}
