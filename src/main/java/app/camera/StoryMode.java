/*
 * Defines two story video modes. Each bundles names for its asset, recipe and video, two numeric
 * settings, a display label and three string resource IDs.
 */
package app.camera;

/**
 * ストーリー動画モード。レシピ名・シーケンス名・動画名・数値設定・表示名と文字列リソースをまとめる。
 */
public enum StoryMode {
    /**
     * Arguments follow the constructor order: assetName, recipeName, videoName, durationSeconds,
     * card, label, then the title, subtitle and export label resource IDs.
     */
    INST_SS("mm_video_instant_story", "instss_ordered_stills_v1",
        "ordered_stills_hold_video", 60, 2048,
        "Ins Story", 2131690444,
        2131690442, 2131690441),
    SLIDE_P("mm_video_slide_story", "slidep_projector_sequence_v1",
        "slide_projector_sequence_video", 12, 1920,
        "Slide", 2131690456,
        2131690454, 2131690453);

    public final String assetName;
    public final String recipeName;
    public final String videoName;
    public final int durationSeconds;
    public final int card;
    public final String label;
    public final int titleResId;
    public final int subtitleResId;
    public final int exportLabelResId;

    StoryMode(String assetName, String recipeName, String videoName, int durationSeconds,
              int card, String label, int titleResId, int subtitleResId, int exportLabelResId) {
        this.assetName = assetName;
        this.recipeName = recipeName;
        this.videoName = videoName;
        this.durationSeconds = durationSeconds;
        this.card = card;
        this.label = label;
        this.titleResId = titleResId;
        this.subtitleResId = subtitleResId;
        this.exportLabelResId = exportLabelResId;
    }
}
