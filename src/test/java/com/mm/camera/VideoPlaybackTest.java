package com.mm.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import app.camera.CaptureInfo;
import app.camera.FilmRollLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playback: a video of the library opens from its detail page in the player, with timeline and poster. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    @Test
    public void libraryVideoPlaysWithItsTimelineAndPoster() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = write(new File(app.getCacheDir(), "recorded.mp4"), mp4(3500, 640, 480));
        CaptureInfo stored = new FilmRollLibrary(app).recordMedia(posterPng(), ".jpg", video, false,
                "mm_camera_native", null, null, null);
        // The gallery opens a library item with its id, its still and its media type.
        Intent detail = new Intent(app, ImageDetailActivity.class)
                .putExtra("com.mm.camera.extra.LIBRARY_ID", stored.id)
                .putExtra("com.mm.camera.extra.PRIVATE_PREVIEW", stored.thumbnailFile.getAbsolutePath())
                .putExtra("com.mm.camera.extra.MEDIA_TYPE", "video");
        ImageDetailActivity detailScreen = (ImageDetailActivity) StartScreen.launch(ImageDetailActivity.class, detail);
        detailScreen.pager.pages[1].playButton.performClick();
        ShadowLooper.idleMainLooper();
        Activity player = StartScreen.follow(detailScreen);
        assertTrue(player instanceof VideoPlaybackActivity);
        VideoPlaybackActivity playback = (VideoPlaybackActivity) player;
        waitForPoster(playback);
        ShadowLooper.idleMainLooper();

        assertTrue(playback.prepared);
        assertEquals(3500, playback.timelineSeekBar.getMax());
        assertEquals("0:03", playback.durationView.getText().toString());
        assertTrue(playback.videoSurface.video.isPlaying());
        assertEquals(640, playback.videoSurface.sourceWidth);
        Bitmap poster = ((BitmapDrawable) playback.videoSurface.image.getDrawable()).getBitmap();
        assertEquals(0xFFFF0000, poster.getPixel(poster.getWidth() / 2, poster.getHeight() / 2));
    }

    @Test
    public void aFileThatIsNoVideoGivesTheCodesMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        assertEquals("1:02:05", VideoPlaybackActivity.formatTime(3725000));
        assertEquals("0:00", VideoPlaybackActivity.formatTime(-5));
    }

    private static void waitForPoster(VideoPlaybackActivity playback) throws InterruptedException {
        for (int i = 0; i < 400 && playback.videoSurface.image.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static File write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static byte[] posterPng() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The header boxes of an MP4: ftyp, then moov with the movie header and one video track header. */
    private static byte[] mp4(int durationMs, int width, int height) {
        ByteBuffer mvhd = ByteBuffer.allocate(8 + 100);
        mvhd.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
        ByteBuffer tkhd = ByteBuffer.allocate(8 + 84);
        tkhd.putInt(92).put("tkhd".getBytes()).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(durationMs);
        tkhd.position(8 + 76);
        tkhd.putInt(width << 16).putInt(height << 16);
        ByteBuffer trak = ByteBuffer.allocate(8 + 92);
        trak.putInt(100).put("trak".getBytes()).put(tkhd.array());
        ByteBuffer moov = ByteBuffer.allocate(8 + 108 + 100);
        moov.putInt(216).put("moov".getBytes()).put(mvhd.array()).put(trak.array());
        ByteBuffer file = ByteBuffer.allocate(16 + 216);
        file.putInt(16).put("ftypisom".getBytes()).putInt(0).put(moov.array());
        return file.array();
    }
}
