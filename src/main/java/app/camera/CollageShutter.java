/*
 * Plays system UI click and recording sounds through a SoundPool built on first use, and
 * separately packs a two-shot collage description into an I1.t_2 value. Which job an instance does
 * depends on its constructor: the activity constructor prepares the sound fields, and the
 * six-argument constructor fills the same fields with collage data. playSound calls
 * ensureSoundLoaded, which builds the pool once from files located by findSoundPath.
 * buildCollageWorkflow only reads the collage-side values. Each method therefore expects an
 * instance made by the constructor of its own role, because the shared fields are cast to that
 * role's types.
 */
package app.camera;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;


import java.io.File;
import java.util.HashSet;

/**
 * システム UI 効果音の再生と、二枚撮りコラージュの撮影記録の二役を持つ。
 * 効果音用のコンストラクタとコラージュ用のコンストラクタでフィールドの意味が変わる。
 */
public final class CollageShutter {
    /**
     * findSoundPath searches these in this order, and the first directory holding the file wins.
     */
    public static final String[] UI_SOUND_DIRS = {"/system/media/audio/ui/", "/product/media/audio/ui/",
            "/system_ext/media/audio/ui/"};

    /** 効果音用では AudioManager、コラージュ用では枠の名前。 */
    public final Object audioManagerOrBorder;
    /** 効果音用では読み込み不能フラグ、コラージュ用では outerApplied。 */
    public boolean soundUnavailableOrOuterApplied;
    /**
     * In the sound role this is the SoundPool ID of the camera click, left at 0 when that file was
     * not found. In the collage role it is the output width.
     */
    public int clickSoundIdOrOutputWidth;
    /**
     * In the sound role this is the SoundPool ID of the recording sound, left at 0 when it was not
     * loaded. In the collage role it is the output height.
     */
    public int recordSoundIdOrOutputHeight;
    /** 効果音用では SoundPool、コラージュ用では ImageScale[]。 */
    public Object soundPoolOrShots;
    /** 効果音用では読み込み済みサウンド ID の HashSet、コラージュ用では ComposeSpec。 */
    public final Object readySoundIdsOrSelection;

    /**
     * The pool stays null and the unavailable flag false, so nothing loads until the first
     * playSound. The AudioManager is null when the activity has no application context, which
     * turns playSound into a no-op.
     */
    public CollageShutter(CameraBaseActivity activity) {
        readySoundIdsOrSelection = new HashSet<>();
        Context appContext = activity.getApplicationContext();
        audioManagerOrBorder = appContext == null
            ? null : (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public CollageShutter(String border, boolean outerApplied, int outputWidth,
                          int outputHeight, ImageScale[] shots, ComposeSpec selection) {
        audioManagerOrBorder = border;
        soundUnavailableOrOuterApplied = outerApplied;
        clickSoundIdOrOutputWidth = outputWidth;
        recordSoundIdOrOutputHeight = outputHeight;
        // Cloning the array keeps later changes to the caller's array out of this instance. The
        // ImageScale objects themselves are shared, and selection is stored as given.
        soundPoolOrShots = shots.clone();
        readySoundIdsOrSelection = selection;
    }

    /** 着信モードが通常のときだけ、読み込み済みの効果音を鳴らす。 */
    public void playSound(int soundId) {
        AudioManager audio = (AudioManager) audioManagerOrBorder;
        // An ID of 0 is the field default when a sound was never loaded, so it is treated as
        // nothing to play.
        if (audio == null || soundId == 0) {
            return;
        }
        try {
            // Silent and vibrate modes suppress the sound, and a failure to read the mode also
            // suppresses it.
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;
            }
        } catch (RuntimeException ignored) {
            return;
        }
        // This builds the pool on first use. Afterwards the pool is still null if no sound file
        // exists or setup failed.
        ensureSoundLoaded();
        SoundPool pool = (SoundPool) soundPoolOrShots;
        // SoundPool loads asynchronously, so an ID enters the ready set only after its
        // load-complete callback reports success. A play request that arrives before then is
        // dropped, not queued.
        if (pool == null || !((HashSet) readySoundIdsOrSelection).contains(soundId)) {
            return;
        }
        try {
            // The arguments are full volume on both channels, priority 1, no looping (0) and
            // normal rate (1.0).
            pool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        } catch (RuntimeException ignored) {
            // 再生の失敗は無視する。
        }
    }

    public void ensureSoundLoaded() {
        // Setup happens at most once: later calls stop here once a pool exists or the sounds were
        // marked unavailable.
        if (soundPoolOrShots != null || soundUnavailableOrOuterApplied) {
            return;
        }
        String cameraClickPath = findSoundPath("camera_click.ogg");
        String recordingPath = findSoundPath("VideoRecord.ogg");
        // When neither file is on the device, the flag is set so the directory search is not
        // repeated on every play.
        if (cameraClickPath == null && recordingPath == null) {
            soundUnavailableOrOuterApplied = true;
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // A maximum of one stream lets only one of these sounds play at a time.
            SoundPool pool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attrs)
                .build();
            pool.setOnLoadCompleteListener((loadedPool, id, status) -> {
                // Status 0 means the load succeeded. IDs that failed to load never enter the set,
                // so playSound ignores them.
                if (status == 0) {
                    ((HashSet) readySoundIdsOrSelection).add(id);
                }
            });
            // 端末のシステム領域にある OGG だけを読み込む。
            if (cameraClickPath != null) {
                clickSoundIdOrOutputWidth = pool.load(cameraClickPath, 1);
            }
            if (recordingPath != null) {
                recordSoundIdOrOutputHeight = pool.load(recordingPath, 1);
            }
            // The pool is stored only after both loads are queued. On an exception the pool is
            // dropped and the flag set, so setup is not retried.
            soundPoolOrShots = pool;
        } catch (RuntimeException ignored) {
            soundPoolOrShots = null;
            soundUnavailableOrOuterApplied = true;
        }
    }

    /** 見つかった場合は端末上の絶対パスを、なければ null を返す。 */
    public static String findSoundPath(String fileName) {
        for (String dir : UI_SOUND_DIRS) {
            // Builds a candidate path from each directory and the name. isFile rejects both
            // missing paths and directories.
            File file = new File(Messages.ShapeFactory.concat(dir, fileName));
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /** コラージュ撮影の手順と選択結果を記録にまとめる。 */
    public I1.t_2 buildCollageWorkflow(boolean trialPreviewOnly) {
        // This needs an instance from the collage constructor, since the shared fields are cast to
        // String, ImageScale[] and ComposeSpec below. The counts are written as literals, not
        // derived: totalProfilePassCount 2 equals shutterCount 2 times profilePassesPerShutter 1,
        // so changing one value means updating the others by hand.
        I1.t_2 collage = new I1.t_2();
        collage.putString("workflow", "ghalf_dual_shot_collage");
        collage.putNumber("shutterCount", 2);
        collage.putNumber("profilePassesPerShutter", 1);
        collage.putNumber("totalProfilePassCount", 2);
        collage.putBoolean("profileReentryAfterCollage", Boolean.FALSE);
        collage.putNumber("intermediateJPEGQuality", 100);
        collage.putNumber("finalJPEGQuality", 95);
        collage.putBoolean("sourceDimensionsPreserved", Boolean.TRUE);
        collage.putString("compositionStrategy", "single_canvas_streamed_assets_v1");
        collage.putString("border", (String) audioManagerOrBorder);
        collage.putBoolean("outerApplied", soundUnavailableOrOuterApplied);
        collage.putNumber("outputWidth", clickSoundIdOrOutputWidth);
        collage.putNumber("outputHeight", recordSoundIdOrOutputHeight);
        collage.putBoolean("trialPreviewOnly", trialPreviewOnly);

        I1.p_2 shotDimensions = new I1.p_2();
        // Adds one entry per shot in array order. The decoded size is written from the source
        // size, and the drawn size from the crop size.
        for (ImageScale shot : (ImageScale[]) soundPoolOrShots) {
            I1.t_2 dimensions = new I1.t_2();
            dimensions.putNumber("sourceWidth", shot.sourceWidth);
            dimensions.putNumber("sourceHeight", shot.sourceHeight);
            dimensions.putNumber("decodedWidth", shot.sourceWidth);
            dimensions.putNumber("decodedHeight", shot.sourceHeight);
            dimensions.putNumber("drawnWidth", shot.cropWidth);
            dimensions.putNumber("drawnHeight", shot.cropHeight);
            shotDimensions.add(dimensions);
        }
        collage.putElement(shotDimensions, "shots");

        // Values are copied from the ComposeSpec under different keys, for example rightIndex as
        // rightIndexAfterLeftRemoval and bottomIndex as verticalIndex. randomDrawCount is a fixed
        // 11 whatever the selection holds.
        ComposeSpec selection = (ComposeSpec) readySoundIdsOrSelection;
        I1.t_2 selectedIndices = new I1.t_2();
        selectedIndices.putNumber("randomDrawCount", 11);
        selectedIndices.putNumber("middleIndex", selection.middleIndex);
        selectedIndices.putNumber("leftIndex", selection.leftIndex);
        selectedIndices.putNumber("rightIndexAfterLeftRemoval", selection.rightIndex);
        selectedIndices.putNumber("verticalIndex", selection.bottomIndex);
        selectedIndices.putString("middleAsset", selection.frameResource);
        selectedIndices.putString("leftAsset", selection.leftBorder);
        selectedIndices.putString("rightAsset", selection.rightBorder);
        // This path is the same for every instance, whatever selection.bottomIndex holds.
        selectedIndices.putString("verticalAsset", "Outer/TB/A_V_24_1.png");
        selectedIndices.putBoolean("middleFlipVertically", selection.flipFrame);
        selectedIndices.putBoolean("leftFlipVertically", selection.flipLeft);
        selectedIndices.putBoolean("rightFlipVertically", selection.flipRight);
        selectedIndices.putNumber("leftSideCropRatio", selection.leftCrop);
        selectedIndices.putNumber("rightSideCropRatio", selection.rightCrop);
        selectedIndices.putNumber("topCropPosition", selection.topCrop);
        selectedIndices.putNumber("bottomCropPosition", selection.bottomCrop);
        collage.putElement(selectedIndices, "selection");
        return collage;
    }
}
