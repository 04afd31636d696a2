/*
 * Runs one of five actions, picked by kind, on the two-in-one studio activity that the owning
 * scene currently holds. The actions are closing the studio, setting status 1 or 2, opening a
 * document picker for images and videos, or starting a photo job for the two staged items. Each
 * kind returns quietly when the scene has no activity.
 */
package app.camera;

import android.content.Intent;
import android.net.Uri;

import app.input.BitmapRecord;

import com.mm.camera.R;
import com.mm.camera.TwoInOneStudioActivity;


public final class StudioActionTask implements Runnable {
    public final int kind;
    public final TwoInOneScene owner;

    public StudioActionTask(TwoInOneScene owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TwoInOneStudioActivity closing = owner.activity;
                if (closing == null) {
                    return;
                }
                // Raising the request id first means that an id handed to an earlier
                // TwoInOnePhotoTask is no longer the latest. State 9 is then set, and case 3
                // refuses to open the picker in that state.
                closing.latestRequestId += 1L;
                BitmapRecord previous = closing.uiState;
                closing.uiState = new BitmapRecord(previous.mode, 9, null, previous.items);
                closing.finish();
                return;
            }
            case 1: {
                TwoInOneStudioActivity target = owner.activity;
                if (target != null) {
                    target.setStatus(1);
                }
                return;
            }
            case 2: {
                TwoInOneStudioActivity target = owner.activity;
                if (target != null) {
                    target.setStatus(2);
                }
                return;
            }
            case 3:
                TwoInOneStudioActivity activity = owner.activity;
                if (activity == null) {
                    return;
                }
                BitmapRecord current = activity.uiState;
                // No picker opens while the studio is busy or after closing has set state 9.
                if (current.isBusy() || current.state == 9) {
                    return;
                }
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"})
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // If the picker cannot be launched, for example because no app handles the intent,
                // an error dialog is shown instead of the exception escaping.
                try {
                    activity.startActivityForResult(picker, 4301);
                } catch (RuntimeException e) {
                    activity.showErrorDialog(R.string.error_twoinone_picker);
                }
                return;
            default:
                TwoInOneStudioActivity stage = owner.activity;
                // Requires a ready state and exactly two staged items.
                if (stage == null || !stage.uiState.isReady() || stage.closeables.size() != 2) {
                    return;
                }
                BitmapRecord readyU = stage.uiState;
                // The state moves to 6 and is pushed to the view before the job is queued. The
                // request id is pre-incremented, so the task carries the newest id.
                stage.uiState = readyU.isReady() ? new BitmapRecord(readyU.mode, 6, null, readyU.items) : readyU;
                stage.pushStateToView();
                long request = ++stage.latestRequestId;
                Uri first = ((StagedItem) stage.closeables.get(0)).uri;
                Uri second = ((StagedItem) stage.closeables.get(1)).uri;
                int mode = stage.uiState.mode;
                stage.executor.execute(new TwoInOnePhotoTask(stage, first, second, mode, request));
        }
    }
}
