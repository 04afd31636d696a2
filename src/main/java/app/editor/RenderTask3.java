/*
 * Runnable with two actions on an EditorPage's background state, picked by mode; both are ignored
 * when the page cannot edit. Mode 0 flips the output format and passes the rebuilt configuration
 * to the target's applyState. Other modes tell the cutout view's callback whether blurredPhoto is
 * the current mode.
 */
package app.editor;

public final class RenderTask3 implements Runnable {
    public final EditorPage editor;
    public final EditorEventAdapter target;
    public final int mode;

    public RenderTask3(EditorPage instance, EditorEventAdapter view, int mode) {
        this.mode = mode;
        this.editor = instance;
        this.target = view;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                final EditorPage instance = this.editor;
                // Transparent backgrounds skip the format toggle.
                if(instance.canEdit() && !instance.isMode("transparent")) {
                    // png becomes jpeg, and any other value, null included, becomes png.
                    final BackgroundConfig configRef = instance.state;
                    // Same configuration with the output format toggled between png and jpeg.
                    final BackgroundConfig configObj = new BackgroundConfig(configRef.backgroundKind, configRef.red, configRef.green, configRef.blue, configRef.alpha, configRef.gradientRed, configRef.gradientGreen, configRef.gradientBlue, configRef.gradientAlpha, configRef.gradientAngle, configRef.textureIdentifier, configRef.backgroundAssetId, configRef.blurRadius, configRef.brightness, "png".equals(configRef.outputFormat) ? "jpeg" : "png");
                    // true is the async argument of applyState; every other field is carried over
                    // unchanged.
                    this.target.applyState(configObj, true);
                }

                break;
            }
            default: {
                final EditorPage instance = this.editor;
                if(instance.canEdit()) {
                    final boolean blurred = instance.isMode("blurredPhoto");
                    // This cast assumes target.target is a CutoutView. The callback may be
                    // null, and the flag is then dropped.
                    final EditorCallback2 callback = ((CutoutView)this.target.target).callback;
                    if(callback != null) {
                        callback.setBlurred(blurred);
                    }
                }
            }
        }
    }
}
