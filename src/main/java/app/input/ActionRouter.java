/*
 * Implements several unrelated callback interfaces in one class, and the final kind field picks
 * the branch wherever a method switches on it. apply forwards a FlingState to one FlingScroller
 * step. transform gives a perspective step the default quad and flags it manual. get builds a
 * retry badge from FeedbackClient's counter, and mapValue wraps a double as a CompactValue.
 */
package app.input;

import android.net.Uri;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.editor.PhotoEditorActivity;

import app.camera.DecodeResult;
import app.camera.EncoderConfig;
import app.camera.FeedbackClient;
import app.camera.ResultCallback2;
import app.camera.ResultListener2;
import app.camera.StringSupplier;
import app.camera.UriCallback;

import app.editor.CompactValue;
import app.editor.EnhancementStep;
import app.editor.ImageTransform;
import app.editor.DocumentQuad;
import app.editor.PerspectiveUtils;
import app.editor.ValueMapper;

import app.fling.FlingListener;
import app.fling.FlingScroller;
import app.fling.FlingState;


public final class ActionRouter implements WorkspaceSaveTask, FlingListener, ResultListener2, ResultCallback2, StringSupplier, UriCallback, ImageTransform, ValueMapper {

    // Selects which of the shared callbacks this instance performs.
    public final int kind;

    public ActionRouter(int kind) {
        this.kind = kind;
    }

    /**
     * Fixes kind at 8 without reading the activity, so apply on such an instance reaches the
     * default branch and calls finishFling.
     */
    public ActionRouter(CameraPickerActivity cameraPickerActivity) {
        this.kind = 8;
    }

    private final void handleUri(Uri uri) {
    }

    @Override
    public final void apply(FlingScroller flingScroller, FlingState flingState) {
        switch (this.kind) {
            case 3:
                flingScroller.startFling(flingState);
                return;
            case 4:
                flingScroller.continueFling(flingState);
                return;
            case 5:
                flingScroller.stopFling(flingState);
                return;
            case 6:
                flingScroller.cancelFling();
                return;
            // Any kind outside 3 to 6, including 8 from the activity constructor, ends the fling.
            default:
                flingScroller.finishFling();
                return;
        }
    }

    @Override
    public final CompactValue mapValue(double d3) {
        return CompactValue.numberOf(d3);
    }

    @Override
    public final void onResult(EncoderConfig encoderConfig) {
    }

    @Override
    public final EnhancementStep transform(EnhancementStep enhancementStep) {
        // requirePerspective runs before anything is read from the step.
        enhancementStep.requirePerspective();
        I1.t_2 jsonObjectCopy = enhancementStep.parameters.copy();
        // The parameters object gets manual set to 1 and the default quad written into it, and the
        // same quad is also passed to the new step's constructor, so both carry it.
        jsonObjectCopy.put("manual", 1);
        DocumentQuad perspectiveQuadDefaultQuad = PerspectiveUtils.defaultQuad();
        PerspectiveUtils.writeQuad(jsonObjectCopy, perspectiveQuadDefaultQuad);
        // The new step keeps id, kind, strength and enabled from the input; only the parameters
        // and the quad differ.
        return new EnhancementStep(enhancementStep.stepId, enhancementStep.kind, enhancementStep.strength, enhancementStep.enabled, jsonObjectCopy, perspectiveQuadDefaultQuad);
    }

    @Override
    public final void onResult(DecodeResult decodeResult) {
        int mode = CameraPickerActivity.REQUEST_CODE;
    }

    @Override
    public final void onUriReady(Uri uri) {
        switch (this.kind) {
            case 12:
                break;
            default: {
                int mode = MainActivity.captureMode;
                break;
            }
        }
    }

    @Override
    public final String get() {
        // With retryCount 3 the result is "● 3"; at 0 or below it is the empty string.
        return FeedbackClient.retryCount > 0 ? "● " + FeedbackClient.retryCount : "";
    }

    public final void openPhotoEditor() {
        int mode = PhotoEditorActivity.DEFAULT_FLAGS;
    }
}
