/*
 * Completion listener whose owner type depends on kind. Kind 0 marks a MediaPreviewLayout
 * completed and fades its video view out over 120 ms. Any other kind clears resumePlaying on a
 * VideoPlaybackActivity and refreshes its controls, play/pause button and progress.
 */
package app.camera;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import com.mm.camera.VideoPlaybackActivity;

public final class PlaybackListener implements MediaPlayer.OnCompletionListener {

  public final int kind;

  public final KeyEvent.Callback owner;

  public PlaybackListener(KeyEvent.Callback owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onCompletion(MediaPlayer mp) {
    switch (kind) {
      case 0:
        MediaPreviewLayout preview = (MediaPreviewLayout) owner;
        preview.completed = true;
        View videoView = preview.videoView;
        if (videoView != null) {
          videoView.animate().alpha(0.0f).setDuration(120L).start();
        }
        return;
      default:
        VideoPlaybackActivity activity = (VideoPlaybackActivity) owner;
        activity.resumePlaying = false;
        activity.showControls();
        activity.updatePlayPauseButton();
        activity.updateProgress();
        return;
    }
  }
}
