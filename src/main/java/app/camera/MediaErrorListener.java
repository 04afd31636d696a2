/*
 * Handles MediaPlayer errors for two kinds of screen, chosen by kind. Kind 0 treats target as a
 * MediaPreviewLayout and hides its video view; any other kind treats target as a
 * VideoPlaybackActivity and hides its loading spinner, and either may show a long toast. Returning
 * true from onError marks the error as handled, so MediaPlayer does not go on to call its
 * completion listener.
 */
package app.camera;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.R;
import com.mm.camera.VideoPlaybackActivity;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public MediaErrorListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int errorWhat, int extra) {
        switch (kind) {
            case 0:
                MediaPreviewLayout videoView = (MediaPreviewLayout) target;
                if (videoView.videoView != null) videoView.videoView.setAlpha(0f);
                // The storage-error toast needs all three: playback already prepared, a non-null
                // host callback, and a host activity that is not destroyed.
                if (videoView.prepared) {
                    MediaExporter exporter = videoView.host.callback;
                    if (exporter != null && !((ImageDetailActivity) exporter.host).destroyed) {
                        Toast.makeText((ImageDetailActivity) exporter.host, R.string.storage_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            default:
                final VideoPlaybackActivity activity = (VideoPlaybackActivity) target;
                activity.loadingSpinner.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.video_format_unsupported, Toast.LENGTH_LONG).show();
                return true;
        }
    }
}
