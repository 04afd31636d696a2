/*
 * Deferred preview render whose constructor picks what execute does. The form taking a JSON object
 * sets mode 1 and renders an override preview from the named entry's state; the form taking
 * strings sets mode 0 and renders a normal preview. In mode 0 a null name renders the plain
 * composite through CompositeRenderer with no third bitmap, while a non-null name goes through
 * BoundsMath with the stored string. execute returns Object, so callers cast it by mode, and it
 * may throw IOException.
 */
package app.editor;

import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.File;
import java.io.IOException;

    public final class LoadTask {

        public final ImageStudioActivity activity;
        public final StudioHistoryEntry options;
        public final String name;
        public final int index;
        public final Object input;

        // 0: render preview, 1: render override preview
        public final int mode;

        public LoadTask(ImageStudioActivity activity0, StudioHistoryEntry options0, String name0, I1.t_2 input0, int index0) {
            this.mode = 1;
            this.activity = activity0;
            this.options = options0;
            this.name = name0;
            this.input = input0;
            this.index = index0;
        }

        /**
         * The argument named unused is ignored; modes is stored as input and read back as the
         * String argument in mode 0.
         */
        public LoadTask(ImageStudioActivity activity0, String name0, StudioHistoryEntry options0, String unused, String modes, int index0) {
            this.mode = 0;
            this.activity = activity0;
            this.name = name0;
            this.options = options0;
            this.input = modes;
            this.index = index0;
        }

        public final Object execute() throws IOException {
            // Any mode other than 1 takes the default branch, which is the mode 0 path.
            switch (mode) {
                default:
                    {
                        int initialIndex = ImageStudioActivity.INITIAL_INDEX;
                        PreviewBitmaps previewBitmaps;
                        if (name == null) {
                            BitmapPair candidate = CompositeRenderer.renderPreview(activity, options, activity.studioDirectory(), CompositeRenderer.stageNames.size(), null);
                            previewBitmaps = new PreviewBitmaps(candidate.first, candidate.second, null);
                        } else {
                            previewBitmaps = BoundsMath.createPreviewBitmaps(activity, options, activity.studioDirectory(), name, (String) input, index);
                        }
                        return previewBitmaps;
                    }

                case 1:
                    {
                        int initialIndex = ImageStudioActivity.INITIAL_INDEX;
                        File projectDir = activity.studioDirectory();
                        // Input must be the JSON object from the first constructor and hold an
                        // object under name with a state field; that state is passed on as its
                        // JSON text.
                        String state = ((I1.t_2) input).getObject(name).get("state").toString();
                        return CompositeRenderer.renderPreviewOverride(activity, options, projectDir, name, state, index);
                    }
            }
        }
    }
