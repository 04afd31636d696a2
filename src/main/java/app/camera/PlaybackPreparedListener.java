/*
 * Handles the media player's prepared callback for three screens, chosen by kind. Kind 0 is the
 * media preview layout, 1 is the trial preview dialog, and any other value is the video playback
 * activity. Each case casts the stored callback object back to its screen and reacts to the player
 * being ready.
 */
package app.camera;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import com.mm.camera.VideoPlaybackActivity;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
  public final int kind;
  public final KeyEvent.Callback callback;

  @Override
  public final void onPrepared(MediaPlayer player) {
    switch(this.kind) {
    case 0: {
      MediaPreviewLayout layout = (MediaPreviewLayout) this.callback;
      // Ignored once the layout is inactive. The video fades in over 120 ms and starts only when
      // the pager is live (not paused).
      if(layout.prepared) {
        View video = layout.videoView;
        if(video != null) {
          video.animate().alpha(1.0F).setDuration(120L).start();
          if(layout.host.swipeEnabled) {
            layout.videoView.start();
          }
        }
      }

      return;
    }
    case 1: {
      TrialPreviewDialog dialog = (TrialPreviewDialog) this.callback;
      // The trial preview is set not to loop and is moved to position 1 ms; it is not started
      // here.
      player.setLooping(false);
      dialog.videoView.seekTo(1);
      return;
    }
    default: {
      VideoPlaybackActivity activity = (VideoPlaybackActivity) this.callback;
      // A destroyed activity ignores the callback entirely.
      if(!activity.destroyed) {
        activity.prepared = true;
        ZoomSurfaceLayout surface = activity.videoSurface;
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        // Dimensions are clamped to at least 1, since the player reports 0 when it has no video
        // size.
        surface.sourceWidth = Math.max(1, videoWidth);
        surface.sourceHeight = Math.max(1, videoHeight);
        surface.layoutContent(surface.getWidth(), surface.getHeight());
        activity.loadingSpinner.setVisibility(View.GONE);
        ZoomSurfaceLayout fadeSurface = activity.videoSurface;
        fadeSurface.video.animate().alpha(1.0F).setDuration(120L).start();
        // Cross-fade over 120 ms: the video fades in while the placeholder image fades out, and
        // then a view action runs on the surface.
        fadeSurface.image.animate().alpha(0.0F).setDuration(120L).withEndAction(new ViewAction(4, fadeSurface)).start();
        int duration = Math.max(0, activity.videoSurface.video.getDuration());
        // A seek bar max of at least 1 keeps the bar usable when the duration is 0 or unknown; a
        // negative duration was already turned into 0.
        activity.timelineSeekBar.setMax(Math.max(1, duration));
        activity.durationView.setText(VideoPlaybackActivity.formatTime(duration));
        int resumePosition = activity.resumePosition;
        // Restores a saved position, where 0 means start from the beginning.
        if(resumePosition > 0) {
          activity.videoSurface.video.seekTo(resumePosition);
        }

        if(activity.resumePlaying) {
          activity.videoSurface.video.start();
        }

        activity.updatePlayPauseButton();
        // Removing before posting leaves one pending hide-controls run instead of stacking them.
        activity.rootLayout.removeCallbacks(activity.hideControlsTask);
        activity.rootLayout.post(activity.hideControlsTask);
      }
    }
    }
  }

  public PlaybackPreparedListener(KeyEvent.Callback callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }
}
