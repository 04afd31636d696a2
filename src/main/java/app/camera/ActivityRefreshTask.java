/*
 * Posted as a Runnable against a MainActivity, it saves the activity's default settings into its
 * trim state only if a captured value still matches the live preview size. The kind picked at
 * construction decides which dimension is compared: 0 checks preview height, any other value
 * checks preview width.
 */
package app.camera;

import com.mm.camera.MainActivity;

public final class ActivityRefreshTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int position;

    public ActivityRefreshTask(MainActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        // A task whose captured position no longer equals the current dimension does nothing. For
        // example, a task created with 1080 saves only while previewHeight (kind 0) or
        // previewWidth (other kinds) is still 1080.
        switch (this.kind) {
            case 0: {
                int marker = MainActivity.initMarker;
                CameraSessionBase cameraSessionBase = this.activity;
                int expected = this.position;
                if (expected == cameraSessionBase.previewHeight) {
                    cameraSessionBase.trimState.save(cameraSessionBase.defaultSettings);
                    break;
                }
                break;
            }
            default: {
                int marker = MainActivity.initMarker;
                CameraSessionBase cameraSessionBase = this.activity;
                int expected = this.position;
                if (expected == cameraSessionBase.previewWidth) {
                    cameraSessionBase.trimState.save(cameraSessionBase.defaultSettings);
                    break;
                }
                break;
            }
        }
    }
}
