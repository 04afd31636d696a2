package app.camera;

import com.mm.camera.ImageDetailActivity;

import java.util.ArrayList;

/**
 * Puts the loaded library list into the detail screen (UI thread): the items replace the launch
 * item, the one with the launched id stays current (else the first), and the pager rebinds. A
 * destroyed screen ignores it.
 */
public final class ShowPhotoListTask implements Runnable {
    public final ImageDetailActivity activity;
    public final long requestTime;
    public final ArrayList<MediaItem4> items;
    public final String currentId;

    public ShowPhotoListTask(ImageDetailActivity activity, long requestTime, ArrayList<MediaItem4> items,
            String currentId) {
        this.activity = activity;
        this.requestTime = requestTime;
        this.items = items;
        this.currentId = currentId;
    }

    @Override
    public final void run() {
        ImageDetailActivity detail = activity;
        if (detail.destroyed || detail.pager == null || items.isEmpty()) return;
        int index = ImageDetailActivity.indexOfItem(currentId, items);
        detail.items.clear();
        detail.items.addAll(items);
        int current = MediaPublisher.clampIndex(detail.items.size(), Math.max(0, index));
        detail.showItem(current);
        detail.pager.setItems(current, detail.items);
    }
}
