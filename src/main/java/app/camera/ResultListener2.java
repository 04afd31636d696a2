/*
 * Callback that receives one DecodeResult through onResult.
 */
package app.camera;

/** 結果を受け取るコールバック。 */
public interface ResultListener2 {
    void onResult(DecodeResult result);
}
