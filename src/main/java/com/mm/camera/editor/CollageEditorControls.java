package com.mm.camera.editor;

/** Control pieces of the collage editor's toolbar. */
public final class CollageEditorControls {
    private CollageEditorControls() {}

    /** A labelled slider: first is its column, second the value label, third the seek bar. */
    public static final class SliderRow {
        public final Object first;
        public final Object second;
        public final Object third;
        /** Which of the three parts are set, one bit each (15 = all). */
        public final int flags;

        public SliderRow(Object first, Object second, Object third, int flags) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.flags = flags;
        }
    }
}
