package app.recipe;

import app.camera.ProSlideConfig;
import app.camera.StoryMode;
import app.camera.TaggedValue;
import app.camera.TimedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The video timeline of one ordered-stills export: output size, frame rate, frame count and the
 * click sounds (at 44.1 kHz sample offsets). Instant Story is 1080-square at 25 fps with no
 * clicks at 3 Mbit/s; Slide Story is 1920-square at 30 fps, one frame per plan step, at 16 Mbit/s.
 * Key frames come at least every two seconds.
 */
public final class RecipeSnapshot {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int frameCount;
    public final int bitrate;
    public final int keyFrameInterval;
    public final List<TimedText> clips;

    public RecipeSnapshot(int width, int height, int frameRate, int frameCount, int bitrate,
            List<TimedText> clips) {
        if (width <= 0 || height <= 0 || frameRate <= 0 || frameCount <= 0) {
            throw new IllegalArgumentException("Ordered-stills timeline is empty");
        }
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.frameCount = frameCount;
        this.bitrate = bitrate;
        this.keyFrameInterval = frameRate * 2;
        this.clips = Collections.unmodifiableList(clips);
    }

    public static RecipeSnapshot from(ProSlideConfig config) {
        ArrayList<TimedText> clips = new ArrayList<>();
        if (config.type == StoryMode.INST_SS) {
            if (config.source == null) throw new IllegalArgumentException("Instant Story plan is missing");
            return new RecipeSnapshot(1080, 1080, 25, config.source.totalDuration, 3_000_000, clips);
        }
        if (config.options == null) throw new IllegalArgumentException("Slide Story plan is missing");
        for (Object cue : config.options.cues) {
            TaggedValue click = (TaggedValue) cue;
            clips.add(new TimedText(click.code * 44_100L / 30, click.label));
        }
        return new RecipeSnapshot(1920, 1920, 30, config.options.steps.size(), 16_000_000, clips);
    }

    /** Presentation time of a frame in microseconds; frame 25 at 25 fps is 1,000,000. */
    public long timestampOf(long frameIndex) {
        return frameIndex * 1_000_000L / frameRate;
    }
}
