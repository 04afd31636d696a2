package app.camera;

import android.view.View;

import com.mm.camera.VideoPlaybackActivity;

/**
 * The video player's buttons: kind 0 closes the player, kind 1 toggles play and pause.
 */
public final class ControlClickListener implements View.OnClickListener {
    public final VideoPlaybackActivity activity;
    public final int kind;

    public ControlClickListener(VideoPlaybackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        VideoPlaybackActivity player = activity;
        if (kind == 0) {
            player.finish();
            return;
        }
        // Nothing plays before the video is prepared.
        if (!player.prepared || player.videoSurface == null) return;
        if (player.videoSurface.video.isPlaying()) {
            player.videoSurface.video.pause();
            player.resumePlaying = false;
        } else {
            // A finished video starts again from the beginning.
            int duration = player.videoSurface.video.getDuration();
            if (duration > 0 && player.videoSurface.video.getCurrentPosition() >= duration) {
                player.videoSurface.video.seekTo(0);
            }
            player.videoSurface.video.start();
            player.resumePlaying = true;
        }
        player.showControls();
        player.updatePlayPauseButton();
        player.updateProgress();
    }
}
