/*
 * Robolectric tests for video playback, driven through the test helpers `CameraFlow`,
 * `StartScreen` and `GalleryJobTest`. The first test records about two seconds from the camera in
 * video mode. It then opens the clip through the recent-photo button, the gallery's first cell and
 * the detail page's play button. It checks that the player's timeline length is within 700 ms of
 * the measured recording time, that it is shown formatted, and that playback is running. The
 * second test feeds the player an unreadable file and a missing path, then checks the edge cases
 * of `formatTime`.
 */
package com.mm.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playback from the start: a video recorded with the camera opens from the library (the camera's
 * recent-photo button, the gallery, its detail page) in the player, which shows its real length.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    @Test
    public void aRecordedVideoPlaysWithItsLength() throws Exception {
        MainActivity main = ComposedShotsJobTest.cameraWith("video", "mm_video_basic");
        // The shutter must wait until video targets exist and the preview is ready, or the tap
        // could come before recording is possible.
        assertTrue(CameraFlow.waitFor(() -> !main.videoTargets.isEmpty() && main.cameraController.isPreviewReady()));
        // About two seconds of recording, microphone included.
        StartScreen.tap(main, "camera.shutterControl");
        // Timing starts only once the recorder has produced a frame, so `started` marks when
        // recording is really running rather than when the tap landed.
        assertTrue(CameraFlow.waitFor(() -> main.cameraController.recorder != null && main.cameraController.recorder.frameIndex >= 1));
        long started = System.currentTimeMillis();
        // The boolean result is not asserted; the wait only serves to let at least 2000 ms pass.
        CameraFlow.waitFor(() -> System.currentTimeMillis() - started >= 2000);
        StartScreen.tap(main, "camera.shutterControl");
        long recorded = System.currentTimeMillis() - started;
        // A library item appears only once the recording has been stored, so this wait also gates
        // the `lastError` check.
        assertTrue(CameraFlow.waitFor(() -> !CameraFlow.items(main).isEmpty()));
        assertNull(main.lastError);

        GalleryActivity gallery = (GalleryActivity) StartScreen.tap(main, "camera.recentPhotoButton");
        GalleryJobTest.settle();
        ImageDetailActivity detailScreen = GalleryJobTest.openFirstCell(gallery);
        detailScreen.pager.pages[1].playButton.performClick();
        // Idling the main looper lets the click's activity start be queued before `follow` reads
        // it.
        ShadowLooper.idleMainLooper();
        VideoPlaybackActivity playback = (VideoPlaybackActivity) StartScreen.follow(detailScreen);
        assertTrue(CameraFlow.waitFor(() -> playback.prepared && playback.videoSurface.image.getDrawable() != null));

        // The movie, its audio track included, lasts as long as the recording.
        int duration = playback.timelineSeekBar.getMax();
        // For example, 2050 ms recorded and a timeline of 1900 ms differ by 150 ms, which passes;
        // a clip 700 ms shorter or longer fails.
        assertTrue("duration " + duration + " ms for " + recorded + " ms recorded", Math.abs(duration - recorded) < 700);
        assertEquals(VideoPlaybackActivity.formatTime(duration), playback.durationView.getText().toString());
        assertTrue(playback.videoSurface.video.isPlaying());
    }

    @Test
    public void aFileThatIsNoVideoGivesTheCodesMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nine arbitrary bytes named `.mp4` exist on disk but cannot be prepared, so the player
        // must show the unsupported-format toast, hide its spinner and stay unprepared.
        File notVideo = write(new File(app.getCacheDir(), "broken.mp4"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        VideoPlaybackActivity playback = (VideoPlaybackActivity) StartScreen.launch(VideoPlaybackActivity.class,
                new Intent(app, VideoPlaybackActivity.class)
                        .putExtra("com.mm.camera.extra.VIDEO_SOURCE_PATH", notVideo.getAbsolutePath()));
        assertEquals(app.getString(R.string.video_format_unsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, playback.loadingSpinner.getVisibility());
        assertTrue(!playback.prepared);

        // A missing file and no data URI: nothing to play, the player closes.
        Activity missing = StartScreen.launch(VideoPlaybackActivity.class, new Intent(app, VideoPlaybackActivity.class)
                .putExtra("com.mm.camera.extra.VIDEO_SOURCE_PATH", new File(app.getCacheDir(), "gone.mp4").getAbsolutePath()));
        assertTrue(missing.isFinishing());
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s; a negative time is expected to show as
        // 0:00.
        assertEquals("1:02:05", VideoPlaybackActivity.formatTime(3725000));
        assertEquals("0:00", VideoPlaybackActivity.formatTime(-5));
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Try-with-resources closes the stream before the file is returned, so every byte is on
        // disk when the player opens it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
