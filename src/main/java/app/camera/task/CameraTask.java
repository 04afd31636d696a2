/*
 * Runs one of thirty small camera-app jobs, picked by an integer kind: cases 0 to 28 plus a
 * default billing branch. The owner and payload objects are cast to whatever that kind expects.
 * Some branches load, decode or import data and then hand the result to the main thread as another
 * CameraTask. Kind 8 posts kind 12, kind 25 posts kind 26, and kind 20 passes a kind 18 task to
 * the sheet's exit animation. The other branches update views, preferences or dialogs directly.
 * All state a job reads or changes lives on its owner, so the order between the worker and
 * follow-up tasks is what the code depends on.
 */
package app.camera.task;

import app.editor.BitmapCache;

import app.camera.AnimationUpdater;
import app.camera.BillingController;
import app.camera.EncoderConfig;
import app.camera.UiContract;
import app.camera.BitmapLoader;
import app.camera.CameraBaseActivity;
import app.camera.CameraCapabilities2;
import app.camera.CameraController;
import app.camera.CameraMediaUtils;
import app.camera.CameraModel;
import app.camera.CameraOption;
import app.camera.CameraPhotoUtils;
import app.camera.CameraPickerScene;
import app.camera.CameraSampleDialog;
import app.camera.CameraSessionBase;
import app.camera.CollageErrorTask;
import app.camera.CollageClickListener;
import app.camera.CollageTask;
import app.camera.CollageView;
import app.camera.DecodeResult;
import app.camera.DispatchRunnable;
import app.camera.ExtendedRecipe;
import app.camera.FilterPresetSelector;
import app.camera.FisheyeTextures;
import app.camera.FocusedEffectsView;
import app.camera.GalleryItem;
import app.camera.GuideDismissListener;
import app.camera.ImageInput;
import app.camera.ItemCategory;
import app.camera.ItemProgressDialog;
import app.camera.JpegFileFilter;
import app.camera.LensAccessory;
import app.camera.LensType;
import app.camera.LibraryMigration;
import app.camera.MediaExporter;
import app.camera.BitmapCropper;
import app.camera.CacheHolder;
import app.camera.RecipeOptions;
import app.camera.NegativeGuideDialog;
import app.camera.CameraFeatures;
import app.camera.OptionSheetView;
import app.camera.OutputSurfaceSet;
import app.camera.OverlayItem2;
import app.camera.PickerListener;
import app.camera.OptionSheetDialog;
import app.camera.PickerTask;
import app.camera.PrefsStore;
import app.camera.PromptState;
import app.camera.RecipeSpec;
import app.camera.ResourceBitmapLoader;
import app.camera.ResultCallback2;
import app.camera.ResultListener2;
import app.camera.SampleDiskCache;
import app.camera.RenderHost;
import app.camera.SceneTagSheetView;
import app.camera.SettingsSheet;
import app.camera.SettingsSheetView;
import app.camera.SettingsStore;
import app.camera.TouchTargetController;
import app.camera.TripleList;
import app.camera.WbRequestState;

import app.camera.async.TaskRunnable;
import app.camera.core.WorkflowHolder;
import app.compat.ui.DisplayCutoutPatch;
import app.editor.ImageOps;
import app.editor.PersonMask;
import app.editor.VisionEngine;
import app.input.ActionRouter;
import app.input.AnimatorListenerDispatcher;
import Messages.ShapeFactory;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.mm.camera.CameraCollageActivity;
import com.mm.camera.CameraPickerActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.ProActivity;
import com.mm.camera.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Pairs a kind with two untyped objects. Nothing is checked when the task is built, so a kind
 * paired with the wrong owner or payload type only fails with a ClassCastException when run()
 * reaches that branch's cast.
 */
public final class CameraTask implements Runnable {
    /**
     * Chooses the branch in run(). Values 0 through 28 each have their own case, and any other
     * value falls into the default branch, which treats owner as a BillingController and payload
     * as a ResultCallback2.
     */
    public final int kind;
    /**
     * The object the job acts on: a button, loader, dialog, activity, view or controller depending
     * on kind. The branch reads and writes its fields directly.
     */
    public final Object owner;
    /**
     * Per-kind argument such as a key string, Uri, Bitmap, CountDownLatch, result object, list or
     * one-element array. It is cast at the point of use.
     */
    public final Object payload;

    /**
     * Stores the three values as given. The task can be posted to a Handler, View or runOnUiThread
     * because it is a plain Runnable.
     */
    public CameraTask(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Some branches end with return rather than break; nothing follows the switch, so both
        // simply end run().
        switch (kind) {
            case 0: {
                // If the payload action throws, requestLayout is never reached and the exception
                // leaves run().
                MaterialButton materialButton = (MaterialButton) this.owner;
                ((Runnable) this.payload).run();
                // The supplied action runs first, then a layout pass is requested. (Material's
                // newer button keeps saved layout params and a width here, restored at this point;
                // the served Material 1.12.0 keeps neither, so there is nothing to restore.)
                materialButton.requestLayout();
                break;
            }
            case 1: {
                // Loads one keyed bitmap through the loader's resolver and then asks for at most
                // one redraw dispatch at a time.
                BitmapLoader bitmapLoader = (BitmapLoader) this.owner;
                String str2 = (String) this.payload;
                Bitmap bitmapA;
                try {
                    bitmapA = bitmapLoader.resolver.load(str2);
                } finally {
                    bitmapLoader.pendingKeys.remove(str2);
                }
                // After the loader is released the result is dropped: failedKeys and the loading
                // flag are left untouched and no dispatch is posted.
                if (!bitmapLoader.released) {
                    if (bitmapA != null) {
                        // prepareToDraw lets the platform build the bitmap's drawing caches ahead
                        // of the first draw. This branch keeps no reference to a successful result
                        // itself.
                        bitmapA.prepareToDraw();
                    } else {
                        // A null load marks the key as failed, so the loader can tell a failed key
                        // from one never requested.
                        bitmapLoader.failedKeys.add(str2);
                    }
                    // compareAndSet lets only the first load to finish while loading is false post
                    // kind 9. Loads that finish while the flag is true post nothing, so a burst of
                    // loads yields one UI dispatch until the flag goes back to false.
                    if (bitmapLoader.loading.compareAndSet(false, true)) {
                        bitmapLoader.view.post(new app.sheet.DispatchRunnable(9, bitmapLoader));
                    }
                }
                break;
            }
            case 2: {
                ItemProgressDialog itemProgressDialog = (ItemProgressDialog) this.owner;
                ResourceBitmapLoader resourceBitmapLoader = (ResourceBitmapLoader) this.payload;
                // Decodes pages in list order and checks dismissed before each one. A dismissal
                // during a decode lets that decode finish and its result still be posted, and no
                // further pages start.
                for (int i = 0; i < itemProgressDialog.items.size() && !itemProgressDialog.dismissed; i++) {
                    Bitmap bitmapLoad = resourceBitmapLoader.load((String) itemProgressDialog.items.get(i));
                    // A failed decode is only logged with its page index. The null bitmap is still
                    // forwarded, so the UI receives one callback for every page attempted.
                    if (bitmapLoad == null) {
                        Log.w("CameraAccessorySamples", "sample_decode_failed page=" + i);
                    }
                    // Each result goes to the UI thread tagged with its index; page 2, for
                    // example, posts TaskRunnable(dialog, 2, bitmap, 1).
                    itemProgressDialog.activity.runOnUiThread(new TaskRunnable(itemProgressDialog, i, bitmapLoad, 1));
                }
                // This closing dispatch is posted after the loop whether it ran through every item
                // or stopped on dismissal.
                itemProgressDialog.activity.runOnUiThread(new app.sheet.DispatchRunnable(10, itemProgressDialog));
                break;
            }
            case 3: {
                CameraBaseActivity cameraBaseActivity = (CameraBaseActivity) this.owner;
                // preparingRecipe is cleared before the hint, message and capture button are
                // updated, so those calls run with no recipe marked as preparing. The payload
                // string is passed to getUnavailableMessage to build the hint.
                cameraBaseActivity.preparingRecipe = null;
                cameraBaseActivity.hintText.setText(cameraBaseActivity.getUnavailableMessage((String) this.payload));
                cameraBaseActivity.showMessage(cameraBaseActivity.getText(R.string.prepare_camera_failed));
                cameraBaseActivity.updateCaptureButton();
                cameraBaseActivity.resetCapture();
                break;
            }
            case 4: {
                CameraBaseActivity cameraBaseActivity2 = (CameraBaseActivity) this.owner;
                // The payload cache is stored and the capture button refreshed only in M3d mode;
                // in any other mode the cache is ignored.
                if (cameraBaseActivity2.isM3dMode()) {
                    cameraBaseActivity2.sampleCache = (BitmapCache) this.payload;
                    cameraBaseActivity2.updateCaptureButton();
                    break;
                }
                break;
            }
            case 5: {
                WbRequestState wbRequestState = (WbRequestState) this.payload;
                CameraSessionBase cameraSessionBase = (CameraBaseActivity) this.owner;
                String str3 = wbRequestState.workflowCamera;
                // Nothing is written unless a camera device is open, the state names a camera and
                // a result mode was observed. A missing request mode alone does not stop the
                // write.
                if (cameraSessionBase.cameraDevice != null && str3 != null) {
                    Integer num = wbRequestState.resultMode;
                    if (num == null) {
                        break;
                    } else {
                        SettingsStore settingsStore = cameraSessionBase.permissionHelper;
                        // Every key below is prefixed with the sanitized camera id, so each camera
                        // keeps its own white-balance record.
                        String strSanitizeSource = SettingsStore.sanitizeSource(str3);
                        Integer num2 = wbRequestState.captureRequestMode;
                        // The request name stays null when no request mode was recorded, and
                        // stringOrEmpty then receives null for both the name and the numeric
                        // value.
                        String strAwbModeName = num2 == null ? null : CameraMediaUtils.awbModeName(num2.intValue());
                        String strAwbModeName2 = CameraMediaUtils.awbModeName(num.intValue());
                        // One editor batches the evidence phase, the requested and observed mode
                        // names and numbers, and the applied mode. The applied mode is taken from
                        // the observed result, not from the request.
                        SharedPreferences.Editor editorPutString = settingsStore.prefs.edit().putString(strSanitizeSource + "whiteBalanceEvidencePhase", "camera2_result_observed").putString(ShapeFactory.concat(strSanitizeSource, "camera2CaptureRequestWhiteBalanceMode"), SettingsStore.stringOrEmpty(strAwbModeName)).putString(ShapeFactory.concat(strSanitizeSource, "camera2CaptureRequestWhiteBalanceModeValue"), SettingsStore.stringOrEmpty(num2)).putString(ShapeFactory.concat(strSanitizeSource, "camera2CaptureResultWhiteBalanceMode"), SettingsStore.stringOrEmpty(strAwbModeName2)).putString(ShapeFactory.concat(strSanitizeSource, "camera2CaptureResultWhiteBalanceModeValue"), num.toString()).putString(ShapeFactory.concat(strSanitizeSource, "appliedWhiteBalanceMode"), SettingsStore.stringOrEmpty(strAwbModeName2));
                        // A mismatch reason is set only when both modes exist and differ, for
                        // example request 1 and result 0. Equal modes or a missing request give
                        // null, which removes any reason left by an earlier frame.
                        String str4 = (num2 == null || num == null || num2.equals(num)) ? null : "camera2_result_differs_from_request";
                        if (str4 == null) {
                            editorPutString.remove(strSanitizeSource + "camera2WhiteBalanceMismatchReason");
                        } else {
                            editorPutString.putString(strSanitizeSource + "camera2WhiteBalanceMismatchReason", str4);
                        }
                        // apply() commits every put and the remove together to the in-memory
                        // preferences and writes them to disk asynchronously.
                        editorPutString.apply();
                        Log.i("MMWhiteBalanceCamera2", "event=telemetry_observed camera=" + str3 + " generation=" + wbRequestState.generation + " requested=" + wbRequestState.requested + " policy_mode=" + wbRequestState.policyMode + " capture_request_mode=" + num2 + " capture_result_mode=" + num);
                        break;
                    }
                }
                break;
            }
            case 6: {
                CameraSessionBase cameraSessionBase2 = (CameraBaseActivity) this.owner;
                // recentPhotos becomes the payload's surfaces list, and that same list object
                // backs the spinner adapter built next.
                cameraSessionBase2.recentPhotos = ((OutputSurfaceSet) this.payload).surfaces;
                ArrayAdapter arrayAdapter = new ArrayAdapter(cameraSessionBase2, android.R.layout.simple_spinner_dropdown_item, cameraSessionBase2.recentPhotos);
                cameraSessionBase2.borderSpinner.setAdapter(arrayAdapter);
                // The camera is opened after the spinner adapter is bound. In video mode with no
                // surfaces, cancel is disabled and an opening hint is shown.
                cameraSessionBase2.openCamera();
                if (cameraSessionBase2.isLandscape && cameraSessionBase2.recentPhotos.isEmpty()) {
                    cameraSessionBase2.cancelButton.setEnabled(false);
                    cameraSessionBase2.hintText.setText(R.string.opening_camera);
                }
                // resetCapture runs on every path, after the optional disabled cancel button and
                // hint.
                cameraSessionBase2.resetCapture();
                break;
            }
            case 7:
                // Shows the payload string as status text and then refreshes the status display.
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.setStatusText((String) this.payload);
                mainActivity.refreshStatus();
                break;
            case 8: {
                Uri uri = (Uri) this.payload;
                CameraCollageActivity cameraCollageActivity = (CameraCollageActivity) this.owner;
                Handler handler = cameraCollageActivity.mainHandler;
                Bitmap bitmapA2 = null;
                try {
                    // Decodes the picked photo with 3072 passed as loadSource's size argument,
                    // then checks for cancellation before the bitmap leaves this thread.
                    bitmapA2 = (Bitmap) cameraCollageActivity.loadSource(uri, 3072).primary;
                    cameraCollageActivity.checkCancelled();
                    // On success the bitmap passes to a kind 12 task on the main handler, which
                    // either stores it as the main photo or recycles it.
                    handler.post(new CameraTask(12, cameraCollageActivity, bitmapA2));
                    return;
                } catch (Exception unused) {
                    if (bitmapA2 != null && !bitmapA2.isRecycled()) {
                        bitmapA2.recycle();
                    }
                    handler.post(new CollageTask(cameraCollageActivity, 3));
                    return;
                }
            }
            case 9: {
                CameraCollageActivity cameraCollageActivity2 = (CameraCollageActivity) this.owner;
                // Results that arrive after the activity is destroyed are ignored, so no views are
                // built and busy state is not touched.
                if (!cameraCollageActivity2.destroyed) {
                    ArrayList arrayList = cameraCollageActivity2.candidates;
                    // candidates is refilled in place rather than replaced. The same list object
                    // is handed to the collage view, so both share it.
                    arrayList.clear();
                    arrayList.addAll((List) this.payload);
                    CollageView screenState = cameraCollageActivity2.collageView;
                    ArrayList selectedImages = cameraCollageActivity2.personBitmaps;
                    // The first result builds the whole screen: a header row of undo, title and
                    // redo, the collage view, then a row of example and create buttons. Later
                    // results only call setContent on the existing view with the same four inputs.
                    if (screenState == null) {
                        cameraCollageActivity2.rootLayout.removeAllViews();
                        LinearLayout linearLayout = new LinearLayout(cameraCollageActivity2);
                        // 1 is LinearLayout.VERTICAL, so the header row, collage view and button
                        // row stack top to bottom.
                        linearLayout.setOrientation(1);
                        linearLayout.setPadding(cameraCollageActivity2.dp(12), cameraCollageActivity2.dp(8), cameraCollageActivity2.dp(12), cameraCollageActivity2.dp(12));
                        LinearLayout linearLayout2 = new LinearLayout(cameraCollageActivity2);
                        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
                        View buttonCreateActionButton = cameraCollageActivity2.makeButton(cameraCollageActivity2.getString(R.string.undo_selection));
                        buttonCreateActionButton.setOnClickListener(new CollageClickListener(cameraCollageActivity2, 0));
                        linearLayout2.addView(buttonCreateActionButton, new LinearLayout.LayoutParams(cameraCollageActivity2.dp(82), cameraCollageActivity2.dp(48)));
                        TextView textViewCreateTextView = cameraCollageActivity2.createTextView(18.0f, -1, cameraCollageActivity2.getString(R.string.select_subject));
                        textViewCreateTextView.setGravity(Gravity.CENTER);
                        // Width 0 with weight 1 gives the title all space left between the two
                        // fixed 82dp buttons.
                        linearLayout2.addView(textViewCreateTextView, new LinearLayout.LayoutParams(0, cameraCollageActivity2.dp(48), 1.0f));
                        View buttonCreateActionButton2 = cameraCollageActivity2.makeButton(cameraCollageActivity2.getString(R.string.redo_selection));
                        buttonCreateActionButton2.setOnClickListener(new CollageClickListener(cameraCollageActivity2, 1));
                        linearLayout2.addView(buttonCreateActionButton2, new LinearLayout.LayoutParams(cameraCollageActivity2.dp(82), cameraCollageActivity2.dp(48)));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row spans the width and
                        // takes its buttons' 48dp height.
                        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));
                        cameraCollageActivity2.collageView = new CollageView(cameraCollageActivity2);
                        cameraCollageActivity2.collageView.setContent(cameraCollageActivity2.mainPhoto, selectedImages, cameraCollageActivity2.weightsArray(), arrayList);
                        // Height 0 with weight 1 gives the collage view all vertical space the two
                        // button rows leave.
                        linearLayout.addView(cameraCollageActivity2.collageView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                        LinearLayout linearLayout3 = new LinearLayout(cameraCollageActivity2);
                        linearLayout3.setGravity(Gravity.CENTER);
                        View buttonCreateActionButton3 = cameraCollageActivity2.makeButton(cameraCollageActivity2.getString(R.string.show_example_30));
                        buttonCreateActionButton3.setOnClickListener(new CollageClickListener(cameraCollageActivity2, 2));
                        linearLayout3.addView(buttonCreateActionButton3, new LinearLayout.LayoutParams(0, cameraCollageActivity2.dp(52), 1.0f));
                        View buttonCreateActionButton4 = cameraCollageActivity2.makeButton(cameraCollageActivity2.getString(R.string.create_collage));
                        buttonCreateActionButton4.setOnClickListener(new CollageClickListener(cameraCollageActivity2, 3));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, cameraCollageActivity2.dp(52), 1.0f);
                        // The create button gets a 12dp left margin; both bottom buttons have
                        // weight 1 and share the remaining width equally.
                        layoutParams.setMargins(cameraCollageActivity2.dp(12), 0, 0, 0);
                        linearLayout3.addView(buttonCreateActionButton4, layoutParams);
                        linearLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, -2));
                        cameraCollageActivity2.rootLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
                        // buildProgressOverlay is called only on this first build, after the new
                        // layout is attached to rootLayout.
                        cameraCollageActivity2.buildProgressOverlay();
                    } else {
                        screenState.setContent(cameraCollageActivity2.mainPhoto, selectedImages, cameraCollageActivity2.weightsArray(), arrayList);
                    }
                    // Busy state is cleared on both the first-build and refresh paths.
                    cameraCollageActivity2.setBusy(null, false);
                    break;
                }
                break;
            }
            case 10: {
                CameraCollageActivity cameraCollageActivity3 = (CameraCollageActivity) this.owner;
                // Skipped entirely once the activity is destroyed, so no toast, result or finish
                // happens then.
                if (!cameraCollageActivity3.destroyed) {
                    cameraCollageActivity3.setBusy(null, false);
                    DisplayCutoutPatch flaggedValue = (DisplayCutoutPatch) this.payload;
                    // Picks one of three messages. The disabled flag takes priority; otherwise a
                    // null Uri selects the failure text and a non-null Uri the success text, both
                    // formatted with 2048 and 3072.
                    Toast.makeText(cameraCollageActivity3, flaggedValue.disabled ? cameraCollageActivity3.getString(2131690412) : ((Uri) flaggedValue.payload) == null ? cameraCollageActivity3.getString(R.string.save_failed_after_compress, 2048, 3072) : cameraCollageActivity3.getString(R.string.saved_after_compress, 2048, 3072), Toast.LENGTH_LONG).show();
                    // -1 is RESULT_OK, returned and followed by finish whichever message was
                    // shown.
                    cameraCollageActivity3.setResult(-1);
                    cameraCollageActivity3.finish();
                    break;
                }
                break;
            }
            case 11: {
                CameraCollageActivity cameraCollageActivity4 = (CameraCollageActivity) this.owner;
                ArrayList arrayList2 = (ArrayList) this.payload;
                ArrayList bitmaps = new ArrayList();
                ArrayList scores = new ArrayList();
                // Both engines are closed by try-with-resources when the batch ends or fails.
                // Engine 1 handles face detection and engine 0 person segmentation.
                try (VisionEngine visionEngine = new VisionEngine(cameraCollageActivity4, 0);
                        VisionEngine visionEngine2 = new VisionEngine(cameraCollageActivity4, 1)) {
                    // Decode size shrinks as the batch grows: up to 4 photos use 2048, 5 to 8 use
                    // 1536, more than 8 use 1280. A batch of 6 photos, for example, decodes each
                    // at 1536.
                    int iDpToPx = 2048;
                    if (arrayList2.size() > 4) {
                        iDpToPx = arrayList2.size() <= 8 ? 1536 : 1280;
                    }
                    for (int i3 = 0; i3 < arrayList2.size(); i3++) {
                        // Cancellation is checked before each photo is decoded, so a cancel takes
                        // effect at the next photo boundary.
                        cameraCollageActivity4.checkCancelled();
                        PromptState promptState = cameraCollageActivity4.loadSource((Uri) arrayList2.get(i3), iDpToPx);
                        // Holds the subject layer only until it is handed to the result list
                        Bitmap bitmapA3 = null;
                        try {
                            Bitmap sourceBitmap = (Bitmap) promptState.primary;
                            // The input descriptor carries an index-based id, the source's
                            // secondary string and the decoded width and height.
                            ImageInput imageInput = new ImageInput("camera-collage-" + i3, (String) promptState.secondary, ((Bitmap) promptState.primary).getWidth(), ((Bitmap) promptState.primary).getHeight());
                            String faceRequestId = "camera-collage-face-" + i3;
                            // A new formatter is built per photo because SimpleDateFormat
                            // instances are not thread-safe. Each timestamp is UTC with
                            // milliseconds and a literal Z.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String timestamp = dateFormat.format(new Date());
                            JsonObject faces5Point;
                            // Face detection runs while holding the face engine's monitor; the
                            // segmentation call below takes no lock.
                            synchronized (visionEngine2) {
                                faces5Point = (JsonObject) visionEngine2.detectFaces5Point(sourceBitmap, imageInput, faceRequestId, timestamp).first.toGson();
                            }
                            // The face box yields four floats that are appended to scores once the
                            // subject layer is kept. Scores therefore holds four entries per
                            // photo: 3 photos give 12 floats, with photo k at indices 4k to 4k+3.
                            float[] fArrFaceBoundingBox = CameraCollageActivity.faceBoundingBox(faces5Point);
                            PersonMask personMaskSegmentPerson = visionEngine.segmentPerson((Bitmap) promptState.primary);
                            // A photo with no detected person ends the whole batch with
                            // PERSON_NOT_DETECTED; it is not skipped.
                            if (!personMaskSegmentPerson.hasSubject) {
                                throw new IOException("PERSON_NOT_DETECTED");
                            }
                            // Cuts the subject out of the source with the mask. The activity's
                            // cancelled value is passed along.
                            bitmapA3 = ImageOps.exportSubjectLayer((Bitmap) promptState.primary, personMaskSegmentPerson, cameraCollageActivity4.cancelled);
                            bitmaps.add(bitmapA3);
                            // Clearing the local right after the add hands the bitmap to the list.
                            // The catch below then only recycles a layer that never reached it.
                            bitmapA3 = null;
                            for (int i4 = 0; i4 < 4; i4++) {
                                scores.add(Float.valueOf(fArrFaceBoundingBox[i4]));
                            }
                        } catch (Throwable th) {
                            if (bitmapA3 != null && !bitmapA3.isRecycled()) {
                                bitmapA3.recycle();
                            }
                            ((Bitmap) promptState.primary).recycle();
                            throw th;
                        }
                        ((Bitmap) promptState.primary).recycle();
                    }
                    // Success hands both lists to the main handler. Each layer bitmap is then
                    // owned by that posted task.
                    cameraCollageActivity4.mainHandler.post(new androidx.emoji2.text.j_2(cameraCollageActivity4, bitmaps, scores, 3));
                } catch (Exception e) {
                    CameraCollageActivity.recycleAll(bitmaps);
                    cameraCollageActivity4.mainHandler.post(new CollageErrorTask(cameraCollageActivity4, e, 0));
                }
                break;
            }
            case 12: {
                CameraCollageActivity cameraCollageActivity5 = (CameraCollageActivity) this.owner;
                // After destroy the decoded bitmap has no owner and is recycled at once instead of
                // being stored.
                if (cameraCollageActivity5.destroyed) {
                    ((Bitmap) this.payload).recycle();
                    break;
                } else {
                    Bitmap bitmap = cameraCollageActivity5.mainPhoto;
                    // The previous source is recycled before the new one is stored. candidates is
                    // then cleared, so no list built for the old source is kept.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        cameraCollageActivity5.mainPhoto.recycle();
                    }
                    cameraCollageActivity5.mainPhoto = (Bitmap) this.payload;
                    cameraCollageActivity5.candidates.clear();
                    // Buttons are refreshed for the new photo before busy state is cleared.
                    cameraCollageActivity5.refreshButtons();
                    cameraCollageActivity5.setBusy(null, false);
                    break;
                }
            }
            case 13: {
                CountDownLatch countDownLatch = (CountDownLatch) this.payload;
                CameraController cameraController = (CameraController) this.owner;
                try {
                    // The latch is counted down in finally, so a thread waiting on it is released
                    // even when closeCamera throws. That exception still leaves run().
                    cameraController.closeCamera(true);
                } finally {
                    countDownLatch.countDown();
                }
                break;
            }
            case 14: {
                MainActivity mainActivity2 = (MainActivity) this.owner;
                // The field is cleared only if it still holds the sheet in the one-element payload
                // array, so a sheet opened since then is kept. Capture is reset either way.
                if (mainActivity2.settingsSheet == ((SettingsSheet[]) this.payload)[0]) {
                    mainActivity2.settingsSheet = null;
                }
                mainActivity2.resetCapture();
                break;
            }
            case 15: {
                FocusedEffectsView focusedEffectsView = (FocusedEffectsView) this.owner;
                GalleryItem galleryItem = (GalleryItem) this.payload;
                String str5 = galleryItem.path;
                // Option kind 3 is an on/off switch that flips the stored value and animates. Any
                // other kind stores the tapped item's key directly.
                if (CameraPhotoUtils.getOptionKind(str5) == 3) {
                    boolean zIsOn = focusedEffectsView.isOn(str5);
                    // If the settings store rejects the write, the branch ends with no
                    // accessibility update, listener call or redraw.
                    if (!focusedEffectsView.settings.setOptionValue(focusedEffectsView.mode.id, str5, zIsOn ? "off" : "on")) {
                        break;
                    } else {
                        LinkedHashMap linkedHashMap = focusedEffectsView.toggleLevels;
                        // The animation starts from the level currently tracked for the option,
                        // else from the fully on or off end. A switch at 0.4 mid-animation that is
                        // turned off, for example, animates 0.4 to 0 over 180 ms.
                        float fFloatValue = linkedHashMap.containsKey(str5) ? ((Float) linkedHashMap.get(str5)).floatValue() : zIsOn ? 1.0f : 0.0f;
                        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(fFloatValue, zIsOn ? 0.0f : 1.0f);
                        valueAnimatorOfFloat.setDuration(180L);
                        valueAnimatorOfFloat.setInterpolator(FocusedEffectsView.INTERPOLATOR);
                        valueAnimatorOfFloat.addUpdateListener(new AnimationUpdater(focusedEffectsView, str5, 0));
                        valueAnimatorOfFloat.start();
                    }
                } else if (!focusedEffectsView.settings.setOptionValue(focusedEffectsView.mode.id, str5, galleryItem.key)) {
                    break;
                }
                // Reached after any accepted write, switch or not: accessibility, the optional
                // listener and a redraw follow.
                focusedEffectsView.updateAccessibility();
                Runnable pickerTask = focusedEffectsView.listener;
                if (pickerTask != null) {
                    pickerTask.run();
                }
                focusedEffectsView.invalidate();
                break;
            }
            case 16: {
                SceneTagSheetView sceneTagSheetView = (SceneTagSheetView) this.owner;
                String str6 = (String) this.payload;
                // The value returned by load is not used. If load throws, the key stays in
                // pendingLoads and no redraw is requested.
                sceneTagSheetView.bitmapCache.load(str6);
                sceneTagSheetView.pendingLoads.remove(str6);
                if (!sceneTagSheetView.destroyed) {
                    sceneTagSheetView.postInvalidateOnAnimation();
                    break;
                }
                break;
            }
            case 17:
                ((CameraController) this.owner).reportError("Unable to prepare the exact GPU video recipe", (Throwable) this.payload);
                break;
            case 18: {
                MediaExporter mediaExporter = (MediaExporter) this.owner;
                // Runs as the exit animation's action passed by kind 20, delivering the result to
                // the dialog's callback when one is set.
                ResultListener2 resultListener2 = ((OptionSheetDialog) mediaExporter.host).callback;
                if (resultListener2 != null) {
                    resultListener2.onResult((DecodeResult) this.payload);
                }
                break;
            }
            case 19: {
                OptionSheetView optionSheetView = (OptionSheetView) this.owner;
                String str7 = (String) this.payload;
                // If load throws, the url stays in pendingUrls and neither failedUrls nor the
                // cache changes.
                Bitmap bitmapLoad2 = optionSheetView.loader.load(str7);
                optionSheetView.pendingUrls.remove(str7);
                if (bitmapLoad2 == null) {
                    // A null load marks the url failed; a bitmap is prepared for drawing and
                    // cached under its url.
                    optionSheetView.failedUrls.add(str7);
                } else {
                    bitmapLoad2.prepareToDraw();
                    optionSheetView.bitmapCache.put(str7, bitmapLoad2);
                }
                // A redraw is requested on the next animation frame unless the view is destroyed;
                // the cache is updated either way.
                if (!optionSheetView.destroyed) {
                    optionSheetView.postInvalidateOnAnimation();
                    break;
                }
                break;
            }
            case 20: {
                OptionSheetView optionSheetView2 = (OptionSheetView) this.owner;
                DecodeResult decodeResult = (DecodeResult) this.payload;
                MediaExporter mediaExporter2 = optionSheetView2.listener;
                // Without a listener nothing happens. With one, dismissListener gets the result
                // now and callback gets it again through kind 18 once the sheet animates out.
                if (mediaExporter2 != null) {
                    OptionSheetDialog pickerSheetDialog = (OptionSheetDialog) mediaExporter2.host;
                    PickerListener pickerListener = pickerSheetDialog.dismissListener;
                    if (pickerListener != null) {
                        pickerListener.onResult(decodeResult);
                    }
                    pickerSheetDialog.animateOut(new CameraTask(18, mediaExporter2, decodeResult));
                    break;
                }
                break;
            }
            case 21: {
                CameraSampleDialog cameraSampleDialog = (CameraSampleDialog) this.owner;
                RenderHost sampleSheetView = (RenderHost) this.payload;
                // Slides the sheet to translationY 0 over 320 ms. The listener receives both the
                // dialog and the sheet.
                sampleSheetView.animate().translationY(0.0f).setDuration(320L).setInterpolator(CameraSampleDialog.slideInterpolator).setListener(new AnimatorListenerDispatcher(cameraSampleDialog, sampleSheetView)).start();
                break;
            }
            case 22: {
                CameraSampleDialog cameraSampleDialog2 = (CameraSampleDialog) this.owner;
                SampleDiskCache sampleDiskCache = (SampleDiskCache) this.payload;
                StringBuilder sbAppend = new StringBuilder().append("disk_cache_ready camera=").append(cameraSampleDialog2.sampleSpec.id).append(" entries=");
                int entryCount;
                synchronized (sampleDiskCache) {
                    // listFiles returns null when the directory is missing or unreadable; that
                    // counts as 0 entries.
                    File[] fileArrListFiles = ((File) sampleDiskCache.state).listFiles(new JpegFileFilter());
                    entryCount = fileArrListFiles == null ? 0 : fileArrListFiles.length;
                }
                StringBuilder sbAppend2 = sbAppend.append(entryCount).append(" bytes=");
                long totalBytes;
                synchronized (sampleDiskCache) {
                    // Bytes come from a second scan under its own lock. Three files of 100, 200
                    // and 300 bytes, for example, log entries=3 bytes=600.
                    File[] fileArrListFiles2 = ((File) sampleDiskCache.state).listFiles(new JpegFileFilter());
                    totalBytes = 0;
                    if (fileArrListFiles2 != null) {
                        int length = fileArrListFiles2.length;
                        for (int i4 = 0; i4 < length; i4++) {
                            totalBytes += fileArrListFiles2[i4].length();
                        }
                    }
                }
                Log.i("MMSamplePerf", sbAppend2.append(totalBytes).toString());
                break;
            }
            case 23: {
                CameraPickerScene cameraPickerScene = (CameraPickerScene) this.owner;
                LensType lensType = (LensType) this.payload;
                MediaExporter mediaExporter3 = cameraPickerScene.hostRef;
                if (mediaExporter3 != null) {
                    CameraPickerActivity cameraPickerActivity = (CameraPickerActivity) mediaExporter3.host;
                    // Proceeds only when the picker view exists and the tapped lens key is a known
                    // kind.
                    if (cameraPickerActivity.pickerView != null && LensAccessory.isKnownKind(lensType.key)) {
                        CameraModel selectedPreset = cameraPickerActivity.pickerView.state.getSelectedPreset();
                        if (selectedPreset != null) {
                            // The first gate uses the live entitlement check; a locked lens opens
                            // the Pro screen and changes nothing.
                            if (!CameraPhotoUtils.isEnabledWhen(selectedPreset.requiresPro, lensType.builtIn, cameraPickerActivity.entitlements.isEntitlementActive())) {
                                cameraPickerActivity.startActivity(new Intent(cameraPickerActivity, ProActivity.class));
                            } else {
                                CameraPickerScene cameraPickerScene4 = cameraPickerActivity.pickerView;
                                FilterPresetSelector filterPresetSelector = cameraPickerScene4.state;
                                CameraModel selectedPreset2 = filterPresetSelector.getSelectedPreset();
                                if (selectedPreset2 != null) {
                                    String str8 = selectedPreset2.id;
                                    CameraCapabilities2 cameraCapabilities2 = cameraPickerScene4.catalog;
                                    TripleList triple = cameraCapabilities2.getProfile(str8);
                                    // A second gate repeats the check with the scene's proEnabled
                                    // flag and also needs a selected preset key.
                                    if (CameraPhotoUtils.isEnabledWhen(selectedPreset2.requiresPro, lensType.builtIn, cameraPickerScene4.proEnabled) && filterPresetSelector.selectedKey != null) {
                                        List primaryLenses = triple.primary;
                                        // The lens is applied only if it is among the profile's
                                        // primary lenses.
                                        if (primaryLenses.contains(lensType)) {
                                            String str9 = lensType.key;
                                            if (LensAccessory.isKnownKind(str9)) {
                                                LinkedHashMap profiles = (LinkedHashMap) filterPresetSelector.profiles;
                                                // Resolves the tapped lens together with any variant
                                                // stored for it under the selected key, against the
                                                // primary lens list.
                                                LensAccessory lensAccessoryN = (LensAccessory) LensAccessory.resolve(str9, (String) profiles.get(MediaExporter.lensVariantKey((String) filterPresetSelector.selectedKey, str9)), 100, primaryLenses).editor;
                                                // The selection is stored only if resolution kept
                                                // the requested kind; any other outcome leaves
                                                // profiles unchanged.
                                                if (str9.equals(lensAccessoryN.kind)) {
                                                    String strLensKey = MediaExporter.lensKey((String) filterPresetSelector.selectedKey);
                                                    String kind = lensAccessoryN.kind;
                                                    // The kind is saved under the preset's lens key, and
                                                    // a non-null variant under its own variant key.
                                                    profiles.put(strLensKey, kind);
                                                    String variant = lensAccessoryN.variant;
                                                    if (variant != null) {
                                                        profiles.put(MediaExporter.lensVariantKey((String) filterPresetSelector.selectedKey, kind), variant);
                                                    }
                                                    CameraModel selectedPreset3 = filterPresetSelector.getSelectedPreset();
                                                    // Rebuilds the display from the refreshed profile;
                                                    // its resolved lens kind decides which lens item
                                                    // looks pressed.
                                                    WorkflowHolder displayHolder = filterPresetSelector.buildDisplay(cameraCapabilities2.getProfile(selectedPreset3 != null ? selectedPreset3.id : null));
                                                    ArrayList items = cameraPickerScene4.items;
                                                    int size = items.size();
                                                    for (int i = 0; i < size; i++) {
                                                        TouchTargetController touchTargetController = (TouchTargetController) items.get(i);
                                                        // Only items whose index is 3 are updated. Each is
                                                        // pressed exactly when its model key equals the
                                                        // resolved kind.
                                                        if (touchTargetController.index == 3) {
                                                            LensType model = touchTargetController.model;
                                                            if (model != null) {
                                                                touchTargetController.pressed = model.key.equals(((LensAccessory) displayHolder.editor).kind);
                                                            }
                                                        }
                                                    }
                                                    cameraPickerScene4.invalidateCategory(ItemCategory.LENS);
                                                    cameraPickerScene4.scheduleInvalidate();
                                                    // The sample guide is considered only when a dialog
                                                    // can be shown and no progress dialog is already
                                                    // visible.
                                                    if (cameraPickerActivity.canShowDialog()) {
                                                        Dialog progressDialog = cameraPickerActivity.progressDialog;
                                                        if (progressDialog == null || !progressDialog.isShowing()) {
                                                            String str10 = lensType.key;
                                                            // The sample guide is shown once per fisheye lens
                                                            synchronized (FisheyeTextures.class) {
                                                                if (!FisheyeTextures.isFisheyeKey(str10)) {
                                                                    return;
                                                                }
                                                                Context applicationContext = cameraPickerActivity.getApplicationContext();
                                                                // Falls back to the activity as context when there
                                                                // is no application context. Mode 0 is MODE_PRIVATE.
                                                                SharedPreferences sharedPreferences = (applicationContext == null ? cameraPickerActivity : applicationContext).getSharedPreferences("mm-lens-sample-guide-v2", 0);
                                                                // The seen flag is stored per lens under "seen."
                                                                // followed by the lens key.
                                                                String seenKey = "seen." + str10;
                                                                boolean seen = sharedPreferences.getBoolean(seenKey, false);
                                                                if (!FisheyeTextures.isFisheyeKey(str10) || seen) {
                                                                    return;
                                                                }
                                                                // The flag is saved before the dialog appears, so
                                                                // the guide will not come back even if it is closed
                                                                // at once.
                                                                sharedPreferences.edit().putBoolean(seenKey, true).apply();
                                                            }
                                                            // The dialog gets the fisheye texture list for
                                                            // fisheye keys and an empty list otherwise.
                                                            ItemProgressDialog itemProgressDialog2 = new ItemProgressDialog(cameraPickerActivity, lensType.getLocalizedName(cameraPickerActivity), FisheyeTextures.isFisheyeKey(lensType.key) ? FisheyeTextures.fisheyeTextures : Collections.EMPTY_LIST);
                                                            // Storing the dialog lets a later tap see it showing
                                                            // and skip opening a second guide.
                                                            cameraPickerActivity.progressDialog = itemProgressDialog2;
                                                            itemProgressDialog2.setOnDismissListener(new GuideDismissListener(cameraPickerActivity, itemProgressDialog2, lensType));
                                                            itemProgressDialog2.show();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 24: {
                CameraPickerScene cameraPickerScene5 = (CameraPickerScene) this.owner;
                CameraModel cameraModel = (CameraModel) this.payload;
                // Free presets, or any preset when the scene has Pro enabled, are selected
                // directly. A locked preset opens a preview dialog through the host, if one is
                // attached.
                if (!cameraModel.requiresPro || cameraPickerScene5.proEnabled) {
                    cameraPickerScene5.selectProfile(cameraModel);
                } else {
                    MediaExporter mediaExporter4 = cameraPickerScene5.hostRef;
                    if (mediaExporter4 != null) {
                        ((CameraPickerActivity) mediaExporter4.host).showCameraPreviewDialog(cameraModel);
                    }
                }
                break;
            }
            case 25: {
                Uri uri2 = (Uri) this.payload;
                MainActivity mainActivity3 = (MainActivity) this.owner;
                try {
                    // Imports the package read from the Uri. On success the UI thread gets a kind
                    // 26 task carrying the imported recipe.
                    mainActivity3.runOnUiThread(new CameraTask(26, mainActivity3, CameraMediaUtils.importMediaPackage(mainActivity3, uri2)));
                    break;
                } catch (Exception e11) {
                    // Any import failure is logged and answered with an error dispatch on the UI
                    // thread; nothing else is shown from here.
                    Log.e("MMCamImport", "Unable to import this MM Cam package", e11);
                    mainActivity3.runOnUiThread(new app.sheet.DispatchRunnable(19, mainActivity3));
                    break;
                }
            }
            case 26: {
                MainActivity mainActivity4 = (MainActivity) this.owner;
                MainActivity mainActivity5 = (MainActivity) this.owner;
                Object[] objArr = new Object[2];
                objArr[0] = ((RecipeSpec) this.payload).recipeName;
                objArr[1] = Integer.valueOf(((RecipeSpec) this.payload).nodes.size());
                // Formats the recipe name and node count; a recipe with 5 nodes, for example,
                // passes its name and 5. The same text goes to the hint and a short toast.
                String string = mainActivity5.getString(R.string.recipe_imported, objArr);
                mainActivity4.hintText.setText(string);
                Toast.makeText(mainActivity4, string, Toast.LENGTH_SHORT).show();
                break;
            }
            case 27: {
                SettingsSheetView settingsSheetView = (SettingsSheetView) this.owner;
                OverlayItem2 overlayItem2 = (OverlayItem2) this.payload;
                // The item kind picks the action: 1 negative saving, 2 lens, 3 aspect, 4 or 5
                // capture request fields, 6 on/off switch, 7 plain value, 10 exposure reset, 11
                // timestamp source, 12 recipe dialog. Kind 3 saves the aspect through the picker
                // view. Any other kind ends without a refresh.
                int i7 = overlayItem2.kind;
                CameraModel cameraModel2 = settingsSheetView.options;
                String str11 = overlayItem2.name;
                PromptState promptState2 = settingsSheetView.sheetHost;
                if (i7 != 1) {
                    String str12 = overlayItem2.key;
                    if (i7 == 2) {
                        // A lens locked for this sheet tries to switch to the matching mm_camera_
                        // preset and return its result, else opens the Pro screen. Both paths end
                        // without refreshing the sheet.
                        boolean zIsEnabledWhen = CameraPhotoUtils.isEnabledWhen(cameraModel2.requiresPro, overlayItem2.owner.locked, settingsSheetView.showHeader);
                        if (!zIsEnabledWhen) {
                            CameraModel cameraModel3 = (CameraModel) promptState2.primary;
                            CameraOption cameraOptionFindOptionByKey = CameraPickerActivity.findOptionByKey(cameraModel3, str12);
                            boolean zStartsWith = cameraModel3.id.startsWith("mm_camera_");
                            CameraPickerActivity cameraPickerActivity = (CameraPickerActivity) promptState2.secondary;
                            if (zStartsWith && cameraOptionFindOptionByKey != null && cameraPickerActivity.selectCamera(cameraModel3.id, cameraOptionFindOptionByKey.key)) {
                                cameraPickerActivity.pickerView.selectLensByKey(cameraOptionFindOptionByKey.key);
                                cameraPickerActivity.saveAndReturnResult();
                                break;
                            }
                            cameraPickerActivity.startActivity(new Intent(cameraPickerActivity, ProActivity.class));
                            break;
                        } else {
                            CameraPickerActivity cameraPickerActivity4 = (CameraPickerActivity) promptState2.secondary;
                            if (cameraPickerActivity4.selectionRepo != null) {
                                // For an allowed lens, the shared preview host and trial overlay
                                // are cleared under their own locks before the lens is selected.
                                CacheHolder previewHolder = BitmapCropper.LOCK;
                                synchronized (previewHolder) {
                                    previewHolder.host = null;
                                }
                            }
                            if (cameraPickerActivity4.recipeCache != null) {
                                synchronized (RecipeOptions.TRIAL_LOCK) {
                                    RecipeOptions.trialOverlay = null;
                                }
                            }
                            cameraPickerActivity4.pickerView.selectLens(str12);
                        }
                    } else if (i7 == 3) {
                        ((CameraPickerActivity) promptState2.secondary).pickerView.saveAspect((CameraModel) promptState2.primary, str12);
                    } else if (i7 == 4 || i7 == 5) {
                        // Capture request fields apply only to extended recipes. Other models, or
                        // an unknown field name, end without a refresh.
                        if (!(cameraModel2 instanceof ExtendedRecipe)) {
                            break;
                        } else {
                            ExtendedRecipe extendedRecipe = (ExtendedRecipe) cameraModel2;
                            UiContract captureRequestStore = settingsSheetView.layoutHelper2;
                            if ("capture_resolution".equals(str11)) {
                                String[] resolutions = extendedRecipe.labels;
                                String resolution = str12;
                                boolean zSupported = false;
                                if (resolution != null) {
                                    for (String candidate : resolutions) {
                                        if (resolution.equals(candidate)) {
                                            zSupported = true;
                                            break;
                                        }
                                    }
                                }
                                // With labels 720, 1080 and 2160, a request of 1440 records 1080.
                                // With only 720 listed it records 720, and with no labels nothing
                                // is recorded.
                                if (!zSupported) {
                                    // Unsupported choice: prefer 1080, else the first listed resolution
                                    resolution = resolutions.length == 0 ? null : resolutions[0];
                                    for (String candidate : resolutions) {
                                        if ("1080".equals(candidate)) {
                                            resolution = "1080";
                                            break;
                                        }
                                    }
                                }
                                if (resolution != null) {
                                    captureRequestStore.recordValue(extendedRecipe.id, "requestedResolution", resolution);
                                }
                            } else if ("capture_fps".equals(str11)) {
                                // Text that does not parse becomes 0. choosePreferredValue picks
                                // from the recipe's sizes, and only a positive choice is recorded.
                                int iParseIntOrZero = SettingsSheetView.parseIntOrZero(str12);
                                int iChoosePreferredValue = CameraMediaUtils.choosePreferredValue(extendedRecipe.sizes, iParseIntOrZero);
                                if (iChoosePreferredValue > 0) {
                                    captureRequestStore.recordValue(extendedRecipe.id, "requestedFPS", Integer.toString(iChoosePreferredValue));
                                }
                            } else if ("capture_audio".equals(str11)) {
                                // Any value other than "on", including null, records false.
                                boolean zEquals = "on".equals(str12);
                                captureRequestStore.recordValue(extendedRecipe.id, "requestedAudio", Boolean.toString(zEquals));
                            } else {
                                break;
                            }
                        }
                    } else if (i7 == 12) {
                        ((CameraPickerActivity) promptState2.secondary).showRecipeDialog((CameraModel) promptState2.primary);
                        // Opens the recipe dialog for the host's model and ends without refreshing
                        // the sheet.
                        break;
                    } else if (i7 == 6) {
                        // Flips the stored on/off value. A rejected save ends the branch; an
                        // accepted one animates from the tracked level over 180 ms, as the option
                        // view does for kind 3.
                        boolean zEquals2 = "on".equals(settingsSheetView.getSettingValue(str11));
                        if (!settingsSheetView.saveSettingValue(str11, zEquals2 ? "off" : "on")) {
                            break;
                        } else {
                            LinkedHashMap linkedHashMap2 = settingsSheetView.valueOverrides;
                            float fStart = linkedHashMap2.containsKey(str11) ? ((Float) linkedHashMap2.get(str11)).floatValue() : zEquals2 ? 1.0f : 0.0f;
                            ValueAnimator valueAnimatorOfFloat2 = ValueAnimator.ofFloat(fStart, zEquals2 ? 0.0f : 1.0f);
                            valueAnimatorOfFloat2.setDuration(180L);
                            valueAnimatorOfFloat2.setInterpolator(SettingsSheetView.SHEET_INTERPOLATOR);
                            valueAnimatorOfFloat2.addUpdateListener(new AnimationUpdater(settingsSheetView, str11, 1));
                            valueAnimatorOfFloat2.start();
                        }
                    } else if (i7 == 7) {
                        // A plain value item stores its key; a rejected save skips the refresh.
                        if (!settingsSheetView.saveSettingValue(str11, str12)) {
                            break;
                        }
                    } else {
                        PrefsStore prefsStore = settingsSheetView.preferenceStore;
                        LibraryMigration libraryMigration = settingsSheetView.settingsSnapshot;
                        if (i7 == 10) {
                            // Kind 10 resets exposure compensation to 0 EV and saves the whole
                            // settings snapshot.
                            libraryMigration.setNumber(0.0d, "exposureCompensationEV");
                            prefsStore.save(libraryMigration);
                        } else if (i7 == 11 && "timestamp_time_source".equals(str11)) {
                            libraryMigration.setFlag("timestampUsesCreationTime", "creation".equals(str12));
                            prefsStore.save(libraryMigration);
                        } else {
                            break;
                        }
                    }
                } else {
                    // Reads the current negative-save state for the sheet's model; the change
                    // below is applied to the host's primary model id.
                    boolean zNegativeEnabled = settingsSheetView.features.isSaveNegative(cameraModel2.id);
                    app.sheet.DispatchRunnable switchAction = new app.sheet.DispatchRunnable(14, promptState2);
                    CameraPickerActivity cameraPickerActivity3 = (CameraPickerActivity) promptState2.secondary;
                    CameraModel cameraModel5 = (CameraModel) promptState2.primary;
                    if (cameraPickerActivity3.accessoryRegistry != null) {
                        String str13 = cameraModel5.id;
                        // Nothing happens without an accessory registry or for a format
                        // CameraFeatures does not support.
                        if (CameraFeatures.isSupportedFormat(str13)) {
                            // Turning negatives off takes effect immediately, followed by the
                            // switch action.
                            if (zNegativeEnabled) {
                                cameraPickerActivity3.accessoryRegistry.setSaveNegative(str13, false);
                                switchAction.run();
                            } else {
                                SettingsStore entitlements = cameraPickerActivity3.entitlements;
                                // Turning them on directly needs an active entitlement and a
                                // completed guide. Otherwise the guide dialog is shown with a
                                // follow-up runnable that carries the entitlement state.
                                boolean zHasUsedPro = entitlements != null && entitlements.isEntitlementActive();
                                boolean z3 = cameraPickerActivity3.accessoryRegistry.prefs.getBoolean("negativeModeGuide.completed.v1", false);
                                if (zHasUsedPro && z3) {
                                    cameraPickerActivity3.accessoryRegistry.setSaveNegative(str13, true);
                                    // Enabling negatives also turns livePhotoEnabled off in a
                                    // freshly loaded and saved settings snapshot.
                                    PrefsStore prefsStoreF2 = new PrefsStore((Context) cameraPickerActivity3);
                                    LibraryMigration libraryMigrationLoad = prefsStoreF2.load();
                                    libraryMigrationLoad.setFlag("livePhotoEnabled", false);
                                    prefsStoreF2.save(libraryMigrationLoad);
                                    switchAction.run();
                                } else {
                                    new NegativeGuideDialog(cameraPickerActivity3, cameraModel5, zHasUsedPro, new DispatchRunnable(cameraPickerActivity3, zHasUsedPro, cameraModel5, switchAction, 1)).show();
                                }
                            }
                        }
                    }
                }
                // Reached by every path above that did not end early.
                settingsSheetView.refreshSheet();
                break;
            }
            case 28:
                BillingController billingController = (BillingController) this.owner;
                JSONObject jSONObject = (JSONObject) this.payload;
                try {
                    JSONObject jSONObjectBuildClientInfo = billingController.buildClientInfo();
                    // The unbind request goes ahead only when the payload's uid matches this
                    // client's; any other uid fails as billing_invalid_response.
                    if (!jSONObjectBuildClientInfo.optString("uid").equals(jSONObject.optString("uid"))) {
                        throw new IllegalStateException("billing_invalid_response");
                    }
                    // binding_id and version are copied from the payload. getLong and getInt throw
                    // when a field is missing, which takes the failure path.
                    jSONObjectBuildClientInfo.put("binding_id", jSONObject.getLong("binding_id"));
                    jSONObjectBuildClientInfo.put("version", jSONObject.getInt("version"));
                    // The request carries an id made unique per call from a random UUID, and the
                    // response body is unwrapped to its data object.
                    JSONObject jSONObjectUnwrapData = BillingController.unwrapData(CameraMediaUtils.requestJson(billingController.activity, BillingController.buildApiUrl("/api/v1/client/wechat-binding/unbind"), jSONObjectBuildClientInfo, "wechat-binding-unbind-" + UUID.randomUUID()));
                    // Only a status of "unbound" counts as success; anything else fails the same
                    // way as a uid mismatch.
                    if (!"unbound".equals(jSONObjectUnwrapData.optString("status"))) {
                        throw new IllegalStateException("billing_invalid_response");
                    }
                    billingController.lastResponse = jSONObjectUnwrapData;
                    // Success stores the response and delivers result 3.
                    billingController.deliverRestoreResult(new EncoderConfig(3, null, null));
                    return;
                } catch (Exception e2) {
                    // Any failure delivers result 4 with a mapped error code, then starts the
                    // restore flow again.
                    billingController.deliverRestoreResult(new EncoderConfig(4, BillingController.toBillingErrorCode(e2), null));
                    billingController.startRestoreFlow(new ActionRouter(9));
                    return;
                }
            default: {
                ResultCallback2 resultCallback2 = (ResultCallback2) this.payload;
                BillingController billingController2 = (BillingController) this.owner;
                try {
                    // Delivers 4 when the binding check returns true and 3 when it returns false.
                    // A thrown exception also delivers 3, with a mapped error code.
                    int i10 = !billingController2.checkWechatBinding() ? 3 : 4;
                    billingController2.deliverResult(resultCallback2, new EncoderConfig(i10, null, null));
                    return;
                } catch (Exception e3) {
                    billingController2.deliverResult(resultCallback2, new EncoderConfig(3, BillingController.toBillingErrorCode(e3), null));
                    return;
                }
            }
        }
    }
}
