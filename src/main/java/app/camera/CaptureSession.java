package app.camera;

import android.graphics.Matrix;
import android.os.Handler;
import android.view.TextureView;

import com.mm.camera.MainActivity;

import java.io.File;

/**
 * The tap-to-focus and recording side of the camera session: where a tap lands on the sensor,
 * the focus and exposure locks, and which recording is current.
 */
public final class CaptureSession {
    public final String id;
    public final MainActivity host;
    public final TextureView previewView;
    public final Handler handler;
    public final FocusController focusController = new FocusController();
    public Object activeRequest;
    public Object activeRecording;
    public boolean restoreContinuous;
    public boolean focusLocked;
    public boolean exposureLocked;
    public Object lockedFocusResult;
    public Object lockedExposureResult;
    public boolean recording;
    // Sensor orientation in degrees and the active array the tap maps into.
    public int sensorOrientation;
    public int sensorWidth = 1;
    public int sensorHeight = 1;

    public CaptureSession(String id, MainActivity host, TextureView previewView, Handler handler) {
        this.id = id;
        this.host = host;
        this.previewView = previewView;
        this.handler = handler;
    }

    /** Drops a tap focus area and returns to continuous focus. */
    public void cancelFocusArea() {
        activeRequest = null;
        focusLocked = false;
        exposureLocked = false;
        lockedFocusResult = null;
        lockedExposureResult = null;
    }

    /** Maps a tap on the preview to sensor coordinates, turning by the sensor orientation. */
    public float[] toSensorPoint(float x, float y) {
        float width = Math.max(1, previewView.getWidth());
        float height = Math.max(1, previewView.getHeight());
        float[] point = {x / width, y / height};
        Matrix matrix = new Matrix();
        matrix.postRotate(-sensorOrientation, 0.5f, 0.5f);
        matrix.mapPoints(point);
        point[0] = Math.max(0f, Math.min(1f, point[0])) * sensorWidth;
        point[1] = Math.max(0f, Math.min(1f, point[1])) * sensorHeight;
        return point;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** True while the token is the recording this session runs. */
    public boolean isCurrent(Object token, Object unused) {
        return token != null && token == activeRecording;
    }

    public void finishRecording(Object token, Object unused) {
        if (isCurrent(token, null)) {
            activeRecording = null;
            recording = false;
        }
    }

    /** Deletes the output of a stale recording. */
    public static void discardFile(File file, Object unused) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
