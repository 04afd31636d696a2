/*
 * Single-method callback through which an EncoderConfig result is handed to the receiver.
 */
package app.camera;

public interface ResultCallback2 {
    void onResult(EncoderConfig encoderConfig);
}
