package app.camera;

import android.content.Intent;
import android.view.View;

import com.mm.camera.CameraCollageActivity;

/**
 * The collage screens' buttons. On the result screen: kind 0 goes back to the setup screen (the
 * picks stay), 1 picks the people photos again, 2 shows another arrangement (a new seed), 3
 * renders and saves the collage. On the setup screen: kind 4 cancels (a running job, else the
 * screen), 5 picks the people photos (up to 15, request 4101), 6 picks the main photo (request
 * 4102) and 7 builds the collage.
 */
public final class CollageClickListener implements View.OnClickListener {
    public final CameraCollageActivity activity;
    public final int kind;

    public CollageClickListener(CameraCollageActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        CameraCollageActivity collage = activity;
        switch (kind) {
            case 0:
                collage.onBackPressed();
                return;
            case 1:
                if (!collage.busy) collage.startActivityForResult(pickImages(true), 4101);
                return;
            case 2:
                collage.generateCollage(true);
                return;
            case 3:
                if (collage.busy || collage.collageView == null) return;
                collage.cancelled.set(false);
                collage.setBusy(collage.getString(2131689771), true);
                collage.executor.execute(new CollageTask(collage, 1));
                return;
            case 4:
                if (collage.busy) collage.cancelled.set(true);
                else collage.finish();
                return;
            case 5:
                if (!collage.busy) collage.startActivityForResult(pickImages(true), 4101);
                return;
            case 6:
                if (!collage.busy) collage.startActivityForResult(pickImages(false), 4102);
                return;
            default:
                collage.generateCollage(false);
        }
    }

    public static Intent pickImages(boolean multiple) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
