/*
 * Callback that receives a UiState result.
 */
package app.editor;

public interface ResultCallback2 {
    void onResult(app.state.UiState data);
}
