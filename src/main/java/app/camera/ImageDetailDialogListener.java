/*
 * Handles clicks in the dialogs opened from the image detail screen, chosen by the action code: 0
 * submits a CameraTask for the current media, 1 submits a MediaActionTask for a removable item,
 * and any other code handles the two-item share list. Both background paths first lock the screen
 * by marking the controls pending and disabling the pager, then submit to the activity's
 * loadExecutor. If submission throws, they unlock the screen and show a toast. The share path
 * builds a SEND or SEND_MULTIPLE intent that grants read access to every URI and opens the system
 * chooser, and any failure there becomes a toast.
 */
package app.camera;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.ShareFileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class ImageDetailDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ImageDetailActivity activity;

    public ImageDetailDialogListener(ImageDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0: {
                ImageDetailActivity imageDetailActivity = this.activity;
                // Nothing happens once the activity is destroyed or when it has no controls view.
                if (imageDetailActivity.destroyed) return;
                PhotoDetailChrome photoDetailChrome = imageDetailActivity.controlsView;
                if (photoDetailChrome == null) return;
                // The pending flag and the disabled pager block other actions and paging while the
                // task runs. Only the failure path below unlocks them in this listener.
                photoDetailChrome.setPending(true);
                imageDetailActivity.pager.setEnabled(false);
                MediaItem4 item = imageDetailActivity.currentItem;
                int index = imageDetailActivity.currentIndex;
                // With no library item, the URI currently on screen is used instead.
                Uri uri = item == null ? imageDetailActivity.currentUri : item.uri;
                try {
                    imageDetailActivity.loadExecutor.execute(new CameraTask(imageDetailActivity, item, uri, index));
                }
                catch (RuntimeException runtimeException) {
                    // Any RuntimeException from execute, a rejection included, counts as a failed
                    // start and restores both controls.
                    imageDetailActivity.controlsView.setPending(false);
                    imageDetailActivity.pager.setEnabled(true);
                    Toast.makeText(imageDetailActivity, 2131689595, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1: {
                ImageDetailActivity imageDetailActivity = this.activity;
                if (imageDetailActivity.destroyed) return;
                PhotoDetailChrome photoDetailChrome = imageDetailActivity.controlsView;
                if (photoDetailChrome == null) return;
                MediaItem4 item = imageDetailActivity.currentItem;
                if (item == null) return;
                // The item is read again at click time and must still be removable.
                if (!item.removable) return;
                String string = item.id;
                photoDetailChrome.setPending(true);
                imageDetailActivity.pager.setEnabled(false);
                try {
                    imageDetailActivity.loadExecutor.execute(new MediaActionTask(imageDetailActivity, string, 1));
                    return;
                }
                catch (RejectedExecutionException rejectedExecutionException) {
                    // Only a rejected submission is caught here, so other runtime errors from
                    // execute propagate.
                    imageDetailActivity.controlsView.setPending(false);
                    imageDetailActivity.pager.setEnabled(true);
                    Toast.makeText(imageDetailActivity, 2131689597, Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                ImageDetailActivity imageDetailActivity = this.activity;
                // The first item shares through the system chooser, the second one is handled by the activity.
                if (which != 0) {
                    imageDetailActivity.shareItem();
                    return;
                }
                try {
                    ArrayList arrayList;
                    String string;
                    // A missing record throws so that the shared catch below shows the
                    // share-failure toast.
                    if (imageDetailActivity.currentItem == null) {
                        throw new IOException("Library record is unavailable");
                    }
                    arrayList = new ArrayList();
                    boolean livePhoto = "livePhoto".equals(imageDetailActivity.currentItem.kind);
                    if (livePhoto && ImageDetailActivity.isContentUri(imageDetailActivity.currentItem.uri) && ImageDetailActivity.isContentUri(imageDetailActivity.currentItem.secondaryUri)) {
                        arrayList.add(imageDetailActivity.currentItem.uri);
                        arrayList.add(imageDetailActivity.currentItem.secondaryUri);
                        string = "*/*";
                    } else if (!livePhoto && ImageDetailActivity.isContentUri(imageDetailActivity.currentItem.uri)) {
                        arrayList.add(imageDetailActivity.currentItem.uri);
                        string = imageDetailActivity.getContentResolver().getType(imageDetailActivity.currentItem.uri);
                        if (string == null || string.trim().isEmpty()) {
                            string = "video".equals(imageDetailActivity.currentItem.kind) ? "video/mp4" : "image/jpeg";
                        }
                    } else {
                        PrivateLibraryMedia media = PrivateLibraryMedia.fromRecord(imageDetailActivity.currentItem);
                        arrayList.add(ShareFileProvider.buildShareUri(imageDetailActivity, media.primaryFile));
                        File pairedFile = media.pairedFile;
                        if (pairedFile != null) {
                            arrayList.add(ShareFileProvider.buildShareUri(imageDetailActivity, pairedFile));
                        }
                        string = media.mimeType;
                    }
                    // Two URIs, as for a live photo, select SEND_MULTIPLE with a list extra, while
                    // one URI selects SEND with a single stream extra.
                    Intent intent = new Intent(arrayList.size() > 1 ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND");
                    intent.setType(string);
                    if (arrayList.size() > 1) {
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
                    } else {
                        intent.putExtra("android.intent.extra.STREAM", (Parcelable) arrayList.get(0));
                    }
                    // Every URI also goes into ClipData so that flag 1, the read grant, covers
                    // each of them and not only the first.
                    ClipData clipData = ClipData.newRawUri("MM Cam media", (Uri) arrayList.get(0));
                    for (int i = 1; i < arrayList.size(); ++i) {
                        clipData.addItem(new ClipData.Item((Uri) arrayList.get(i)));
                    }
                    intent.setClipData(clipData);
                    intent.addFlags(1);
                    Fingerprints.prepareExternalLaunch(imageDetailActivity);
                    imageDetailActivity.startActivity(Intent.createChooser(intent, imageDetailActivity.getString(2131689614)));
                }
                catch (Exception exception) {
                    // Any exception while building or starting the chooser, including the
                    // missing-record IOException, ends in the same toast.
                    Toast.makeText(imageDetailActivity, 2131689615, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
