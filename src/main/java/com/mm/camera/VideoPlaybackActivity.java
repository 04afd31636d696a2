/*
 * Plays one video full screen, with an overlay of close, play/pause, time and seek controls. The
 * source is the path extra if it names an existing file, otherwise the intent data; with neither,
 * the activity finishes at once. The position and playing flag survive recreation through the
 * saved bundle, by way of resumePosition and resumePlaying. An optional poster is decoded on a
 * single background thread. prepared gates every read of position, duration and play state.
 * Listener and task objects are built with this activity, and its public fields and methods are
 * left open to them.
 */
package com.mm.camera;

import app.input.CallbackDispatcher;

import ui.ViewUtils;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.ToolIconView;
import app.camera.SeekBarDispatcher;
import app.camera.ZoomSurfaceLayout;
import app.camera.DelayedUiTask;
import app.camera.DispatchTask;
import app.camera.PlaybackPreparedListener;
import app.camera.MediaErrorListener;
import app.camera.PlaybackListener;
import app.camera.CameraMediaUtils;
import app.camera.ViewTaskRunnable;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;
import app.camera.ControlClickListener;

public final class VideoPlaybackActivity extends LocalizedActivity {
    public static final int defaultFlag = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * onDestroy removes this task from rootLayout's queue, so it cannot run after teardown.
     */
    public final DelayedUiTask hideControlsTask = new DelayedUiTask(this, 3);

    public FrameLayout rootLayout;
    public FrameLayout controlsLayer;
    public ZoomSurfaceLayout videoSurface;
    public ProgressBar loadingSpinner;
    public ToolIconView playPauseButton;
    public TextView currentTimeView;
    public SeekBar timelineSeekBar;
    public TextView durationView;
    /**
     * Starts true, matching the overlay, which is visible when the screen opens.
     */
    public boolean controlsVisible = true;
    /**
     * While true, updateProgress still updates the time text but leaves the seek bar alone, so it
     * does not move under the user's finger.
     */
    public boolean userSeeking;
    public boolean prepared;
    /**
     * Set from the saved bundle and by onPause; onResume restarts playback only when this flag is
     * set.
     */
    public boolean resumePlaying;
    public int resumePosition;
    public boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        Uri source = null;
        // The path extra wins over the intent data. A path that is not an existing regular file
        // falls through to the data URI.
        String sourcePath = getIntent().getStringExtra("com.mm.camera.extra.VIDEO_SOURCE_PATH");
        if (sourcePath != null && !sourcePath.trim().isEmpty()) {
            File sourceFile = new File(sourcePath);
            source = sourceFile.isFile() ? Uri.fromFile(sourceFile) : null;
        }
        if (source == null) source = getIntent().getData();
        if (source == null) {
            finish();
            return;
        }
        // A negative saved position is clamped to 0. With no bundle, as on a first launch,
        // playback starts from 0 and is meant to play.
        resumePosition = savedInstanceState == null ? 0 : Math.max(0, savedInstanceState.getInt("video.position", 0));
        resumePlaying = savedInstanceState == null || savedInstanceState.getBoolean("video.playing", true);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        videoSurface = new ZoomSurfaceLayout(this);
        rootLayout.addView(videoSurface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loadingSpinner = new ProgressBar(this);
        loadingSpinner.setContentDescription(getString(R.string.video_player_loading));
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dpToPx(42), dpToPx(42));
        spinnerParams.gravity = Gravity.CENTER;
        rootLayout.addView(loadingSpinner, spinnerParams);

        controlsLayer = new FrameLayout(this);
        ToolIconView closeButton = new ToolIconView(this, 1);
        closeButton.setContentDescription(getString(R.string.video_player_close));
        closeButton.setOnClickListener(new ControlClickListener(this, 0));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
        closeParams.gravity = Gravity.START | Gravity.TOP;
        closeParams.leftMargin = dpToPx(16);
        closeParams.topMargin = dpToPx(12);
        closeButton.setTag("video.player.close");
        controlsLayer.addView(closeButton, closeParams);

        LinearLayout bottomControls = new LinearLayout(this);
        bottomControls.setOrientation(LinearLayout.HORIZONTAL);
        bottomControls.setGravity(Gravity.CENTER_VERTICAL);
        bottomControls.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(12));

        playPauseButton = new ToolIconView(this, 3);
        playPauseButton.setOnClickListener(new ControlClickListener(this, 1));
        playPauseButton.setTag("video.player.playPause");
        LinearLayout.LayoutParams playPauseParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        bottomControls.addView(playPauseButton, playPauseParams);

        currentTimeView = createTimeView();
        bottomControls.addView(currentTimeView, new LinearLayout.LayoutParams(dpToPx(54), dpToPx(44)));

        timelineSeekBar = new SeekBar(this);
        timelineSeekBar.setContentDescription(getString(R.string.video_player_timeline));
        timelineSeekBar.setTag("video.player.timeline");
        // Progress is written by updateProgress in milliseconds, clamped to the duration.
        timelineSeekBar.setMax(1);
        timelineSeekBar.setOnSeekBarChangeListener(new SeekBarDispatcher(this, 0));
        // A width of zero with weight 1 lets the seek bar fill the row space left between the two
        // fixed 54dp time views.
        LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(0,
                dpToPx(48), 1f);
        bottomControls.addView(timelineSeekBar, timelineParams);

        durationView = createTimeView();
        bottomControls.addView(durationView, new LinearLayout.LayoutParams(dpToPx(54), dpToPx(44)));

        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(76));
        bottomParams.gravity = Gravity.BOTTOM;
        bottomControls.setTag("video.player.controls");
        controlsLayer.addView(bottomControls, bottomParams);
        rootLayout.addView(controlsLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        CallbackDispatcher insetsListener = new CallbackDispatcher(26, this);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), insetsListener, false);

        videoSurface.zoomCallback = new ViewTaskRunnable(3, this);

        String posterPath = getIntent().getStringExtra("com.mm.camera.extra.VIDEO_POSTER_PATH");
        File posterFile = posterPath == null || posterPath.trim().isEmpty()
                ? null : new File(posterPath);
        if (posterFile != null && posterFile.isFile()) {
            // The poster is decoded at twice the screen size in each dimension, with a minimum of
            // 1; for example, a 1080x2400 display gives 2160x4800.
            int targetWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels * 2);
            int targetHeight = Math.max(1, getResources().getDisplayMetrics().heightPixels * 2);
            Runnable posterTask = new DispatchTask(this, posterFile,
                    targetWidth, targetHeight, 3);
            executor.execute(posterTask);
        }

        // The prepared, completion and error listeners are attached before setVideoURI starts
        // loading the source.
        videoSurface.video.setOnPreparedListener(new PlaybackPreparedListener(this, 2));
        videoSurface.video.setOnCompletionListener(new PlaybackListener(this, 1));
        videoSurface.video.setOnErrorListener(new MediaErrorListener(this, 1));
        videoSurface.video.setVideoURI(source);
        overridePendingTransition(2130772015, 2130772016);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until the video is prepared, so a recreation before then restarts at 0
        // and plays.
        if (prepared) {
            outState.putInt("video.position", videoSurface.video.getCurrentPosition());
            outState.putBoolean("video.playing",
                    resumePlaying || videoSurface.video.isPlaying());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Does nothing before preparation.
        if (prepared && resumePlaying) videoSurface.video.start();
    }

    @Override
    public final void onPause() {
        // Only a video that is actually playing sets resumePlaying. A video the user has paused
        // leaves the flag as it was.
        if (prepared && videoSurface.video.isPlaying()) {
            resumePlaying = true;
            videoSurface.video.pause();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // The listeners are cleared before stopPlayback, so the video view has no callbacks into a
        // destroyed activity.
        destroyed = true;
        if (rootLayout != null) rootLayout.removeCallbacks(hideControlsTask);
        executor.shutdownNow();
        if (videoSurface != null) {
            videoSurface.video.setOnPreparedListener(null);
            videoSurface.video.setOnCompletionListener(null);
            videoSurface.video.setOnErrorListener(null);
            videoSurface.video.stopPlayback();
            if (videoSurface.image.getDrawable() != null) videoSurface.image.setImageDrawable(null);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        finish();
        overridePendingTransition(2130772013, 2130772014);
    }

    /**
     * For example, 3,725,000 ms is 3,725 s and gives "1:02:05", 65,000 ms gives "1:05", and a
     * negative value gives "0:00". Minutes are unpadded when there are no hours.
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, remainingSeconds);
    }

    /**
     * Rounds to the nearest pixel; for example, 42 dp at density 2.625 is 110.25, which rounds to
     * 110.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * A running fade is cancelled before a new one starts. With animations off, full alpha is set
     * at once.
     */
    public final void showControls() {
        controlsVisible = true;
        controlsLayer.setVisibility(View.VISIBLE);
        controlsLayer.animate().cancel();
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            controlsLayer.setAlpha(1f);
            return;
        }
        controlsLayer.animate().alpha(1f).setDuration(160)
                .setListener(null)
                .start();
    }

    /**
     * Variant 3 is used while playing and 2 otherwise. The content description names the action a
     * tap would take, pause or play.
     */
    public final void updatePlayPauseButton() {
        if (playPauseButton == null) return;
        boolean playing = prepared && videoSurface.video.isPlaying();
        playPauseButton.variant = playing ? 3 : 2;
        playPauseButton.invalidate();
        playPauseButton.setContentDescription(getString(playing
                ? R.string.video_player_pause : R.string.video_player_play));
    }

    public final TextView createTimeView() {
        TextView textView = new TextView(this);
        textView.setText(formatTime(0));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(12f);
        textView.setGravity(Gravity.CENTER);
        ViewUtils.applyTextStyle(textView, 9);
        // Tabular figures give every digit the same width, so the time text does not shift as it
        // counts.
        textView.setFontFeatureSettings("tnum");
        return textView;
    }

    /**
     * The duration and position are clamped to at least 0, since VideoView reports -1 for an
     * unknown duration; a duration of -1 therefore shows "0:00" with progress 0.
     */
    public final void updateProgress() {
        if (!prepared || videoSurface == null) return;
        int duration = Math.max(0, videoSurface.video.getDuration());
        int position = Math.max(0, videoSurface.video.getCurrentPosition());
        if (!userSeeking) timelineSeekBar.setProgress(Math.min(duration, position));
        currentTimeView.setText(formatTime(position));
        durationView.setText(formatTime(duration));
        updatePlayPauseButton();
    }
}
