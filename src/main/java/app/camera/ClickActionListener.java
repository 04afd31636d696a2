/*
 * Turns a view click into one of many actions, chosen by an integer action id fixed at
 * construction. The target and payload fields hold the objects that action works on, and each
 * switch case casts them to the types it expects. The id, target and payload must therefore be
 * paired correctly, or the cast in the chosen case throws ClassCastException. The cases cover the
 * camera screen (exit dialog, quick controls, the double exposure bar), the feedback screen, media
 * preview, and many image studio editor panels. Most cases first check that a view is enabled or
 * the host is idle, then call back into the host.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.FilmRollActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.EffectEditorDialog;
import com.mm.camera.editor.FilterSheetLayout;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import app.camera.filter.ImageFilterHandler;
import app.camera.state.CaptureProfile;
import dialogs.DialogBuilder;
import app.editor.ActionRunnable;
import app.editor.BottomMenu;
import app.editor.ToolbarView;
import app.editor.ColorPanels;
import app.editor.ColorPickerView;
import app.editor.CompactPanelView;
import app.editor.DesignLayers;
import app.editor.EditListener;
import app.editor.StickerConfig;
import app.editor.EditorCallback;
import app.editor.EditorEventAdapter;
import app.editor.EditorMenuItem;
import app.editor.EnhancementActions;
import app.editor.EnhancementChain;
import app.editor.EnhancementWorkspaceView;
import app.editor.ExportPreset;
import app.editor.IconButton2;
import app.editor.ImageOps;
import app.editor.ModelPackManifest;
import app.editor.MoreControl;
import app.editor.MoreSheetView;
import app.editor.NumericEditState;
import app.editor.OutputPhotoThumbnail;
import app.editor.OutputSettingsSheet;
import app.editor.OutputSettingsView;
import app.editor.PresetStrip;
import app.editor.SelectableChip;
import app.editor.MultiSourceDelegate;
import app.editor.StudioActions;
import app.editor.StudioCallbacks;
import app.editor.StudioTaskRunner;
import app.editor.TemplateRegistry;
import app.editor.TextStyleCallback;
import app.editor.TextStylePanel;
import app.editor.ThumbnailStrip;
import app.editor.IconButton;
import app.editor.ToolboxTile;
import app.editor.ViewportListener;
import launch.LaunchRequest;
import app.strings.StringResources;
import app.transfer.TransferCodec;
import app.camera.mapping.ButtonIdMapper;
import app.sheet.HideController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * One listener type serves many buttons: the action id decides which case of onClick runs, so one
 * instance is built for each clickable item, with its own target and payload.
 */
public final class ClickActionListener implements View.OnClickListener {
    /**
     * Selects the switch case in onClick; any id outside 0 to 28 falls into the default case,
     * which expects an IconButton2 target and a Runnable payload.
     */
    public final int actionId;
    /**
     * The object the click acts on, such as a dialog, view, activity or panel; each case casts it
     * to its own expected type.
     */
    public final Object target;
    /**
     * Extra value for the action, such as a URL holder, identifier string, file, callback or
     * preset; it may be null only in cases that check for null before using it.
     */
    public final Object payload;

    /**
     * Stores the three values unchecked; type mismatches show up only when the click fires.
     */
    public ClickActionListener(int actionId, Object target, Object payload) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Dispatches on actionId; every case ends with break except the early return in case 23, so at
     * most one action runs per click.
     */
    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                ((AlertDialog) this.target).dismiss();
                // The payload's delegate is the camera activity that owns the dialog; the
                // reference is cleared before the task finishes so the activity does not keep the
                // dismissed dialog as its current one.
                CameraBaseActivity cameraBaseActivity = (CameraBaseActivity) ((UiContract) this.payload).delegate;
                cameraBaseActivity.currentDialog = null;
                cameraBaseActivity.finishAndRemoveTask();
                break;
            case 1:
                AnchorMenuView anchorMenuView = (AnchorMenuView) this.target;
                ActionEvent actionEvent = (ActionEvent) this.payload;
                // A click is ignored once the menu's close is committed, by a dismissal or a
                // previous item. closeCommitted is set before the handler runs, so a repeated click
                // during the handler is also dropped.
                if (actionEvent.enabled && !anchorMenuView.closeCommitted) {
                    if (anchorMenuView.closing) {
                        // A close animation already in progress is ended first, so the close state
                        // is settled before the selection is delivered.
                        anchorMenuView.finishAnimation();
                    }
                    anchorMenuView.closeCommitted = true;
                    // The menu's listener holds the picker's ResultCallback as its primary value.
                    PromptState menuListener = anchorMenuView.dismissListener;
                    if (menuListener != null) {
                        ((ResultCallback) menuListener.primary).deliver(actionEvent);
                    }
                    // dismiss runs only while the menu still reports itself open, because
                    // delivering the event may already have changed that state.
                    if (anchorMenuView.open) {
                        anchorMenuView.dismiss();
                    }
                }
                break;
            case 2:
                RenderHost keyboardInputTracker = (RenderHost) this.target;
                // Opens the author platform URL through MediaPublisher; when it reports failure, a
                // short toast is shown instead. Case 3 does the same but takes the context from
                // the dialog's activity.
                if (!MediaPublisher.openUrlInBrowser(2131690749, keyboardInputTracker.getContext(), ((AuthorPlatform) this.payload).url)) {
                    Toast.makeText(keyboardInputTracker.getContext(), 2131690748, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                SubmissionGuideDialog submissionGuideDialog = (SubmissionGuideDialog) this.target;
                String str = ((AuthorPlatform) this.payload).url;
                Activity activity = submissionGuideDialog.activity;
                if (!MediaPublisher.openUrlInBrowser(2131690749, activity, str)) {
                    Toast.makeText(activity, 2131690748, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.target;
                // The generation is captured at click time and handed to the callback together
                // with the async submission.
                long j = feedbackActivity.generation;
                // FeedbackTask3 does the submission work for the image request, and
                // FeedbackCallback3 receives the result along with the captured generation.
                FeedbackClient.submitAsync(new FeedbackTask3(feedbackActivity, (ImageRequest) this.payload, 1), new FeedbackCallback3(feedbackActivity, j, 0));
                break;
            case 5:
                FeedbackActivity feedbackActivity2 = (FeedbackActivity) this.target;
                // The file at the payload path is decoded to a bitmap on the click thread and
                // handed straight to the preview.
                feedbackActivity2.showPreview(BitmapFactory.decodeFile(((File) this.payload).getPath()));
                break;
            case 6:
                MediaPreviewLayout mediaPreviewLayout = (MediaPreviewLayout) this.target;
                // The page acts only when it has been prepared and its request code matches the
                // pager's current load generation, so clicks on a page left over from an older
                // load are ignored.
                if (mediaPreviewLayout.prepared && mediaPreviewLayout.requestCode == mediaPreviewLayout.host.loadGeneration) {
                    ImagePagerView imagePagerView = mediaPreviewLayout.host;
                    MediaExporter pagerCallback = imagePagerView.callback;
                    if (pagerCallback != null) {
                        ImageDetailActivity imageDetailActivity = (ImageDetailActivity) pagerCallback.host;
                        MediaItem4 mediaItem = (MediaItem4) this.payload;
                        // Only items whose media type is exactly "video" open the playback screen;
                        // other items do nothing here.
                        if (mediaItem != null && "video".equals(mediaItem.mediaType)) {
                            Intent intent = new Intent(imageDetailActivity, VideoPlaybackActivity.class);
                            File file = mediaItem.mediaFile;
                            // A local file is used as the video source when it exists as a regular
                            // file; otherwise the item's URI is used. With neither, a toast is
                            // shown and the break leaves the whole switch, so no activity starts.
                            if (file == null || !file.isFile()) {
                                Uri uri = mediaItem.uri;
                                if (uri == null) {
                                    Toast.makeText(imageDetailActivity, 2131689603, Toast.LENGTH_LONG).show();
                                    break;
                                } else {
                                    intent.setData(uri);
                                    intent.addFlags(1);
                                }
                            } else {
                                intent.putExtra("com.mm.camera.extra.VIDEO_SOURCE_PATH", file.getAbsolutePath());
                            }
                            // A poster image path is added only when the poster file exists as a
                            // regular file; playback starts with or without it.
                            File file2 = mediaItem.file;
                            if (file2 != null && file2.isFile()) {
                                intent.putExtra("com.mm.camera.extra.VIDEO_POSTER_PATH", file2.getAbsolutePath());
                            }
                            imageDetailActivity.startActivity(intent);
                        }
                    }
                }
                break;
            case 7:
                ((Dialog) this.target).dismiss();
                ((UiFeedbackTask) this.payload).run();
                break;
            case 8:
                ControlListener quickControlsListener = ((QuickControlsView) this.target).listener;
                if (quickControlsListener != null) {
                    // The quick controls listener is the contract object whose delegate is the
                    // main activity; nothing happens when the overlay view has not been created.
                    MainActivity mainActivity = (MainActivity) ((UiContract) quickControlsListener).delegate;
                    CameraOverlay cameraOverlay = (CameraOverlay) this.payload;
                    CameraOverlayView cameraOverlayView = mainActivity.overlayView;
                    if (cameraOverlayView != null) {
                        if (cameraOverlay == CameraOverlay.SETTINGS) {
                            // Settings and film roll both close the panel before leaving the
                            // screen and skip the UI refresh done after the toggle branches.
                            cameraOverlayView.dismissPanel();
                            mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                            mainActivity.overridePendingTransition(2130772017, 2130772012);
                        } else if (cameraOverlay == CameraOverlay.FILM_ROLL) {
                            cameraOverlayView.dismissPanel();
                            AdapterView<?> adapterView = mainActivity.cameraSpinner;
                            Object selectedItem = adapterView == null ? null : adapterView.getSelectedItem();
                            AdapterView<?> adapterView2 = mainActivity.presetSpinner;
                            Object selectedItem2 = adapterView2 != null ? adapterView2.getSelectedItem() : null;
                            // The film roll opens only when the camera spinner holds a CameraModel
                            // and the preset spinner holds a CameraOption; otherwise the panel is
                            // closed and nothing else happens.
                            if (selectedItem instanceof CameraModel && (selectedItem2 instanceof CameraOption)) {
                                CameraModel cameraModel = (CameraModel) selectedItem;
                                String str2 = cameraModel.id;
                                CameraOption cameraOption = (CameraOption) selectedItem2;
                                String str3 = cameraOption.id;
                                String aspectRatioKey = mainActivity.getAspectRatioKey();
                                long currentTimeMillis = System.currentTimeMillis();
                                String aspectRatioKey2 = mainActivity.getAspectRatioKey();
                                // Masking with 0xFFFFFFFF keeps only the low 32 bits of the nano
                                // clock, so the value passed on is between 0 and 4294967295.
                                long nanoTime = System.nanoTime() & 4294967295L;
                                String formatIso8601 = TransferCodec.formatIso8601(currentTimeMillis);
                                String str4 = cameraModel.id;
                                String str5 = cameraOption.id;
                                // The default render request is built from the camera id, preset
                                // id, aspect key, an ISO 8601 time string and the 32-bit value
                                // above. Sections are then added to it: version numbers, the
                                // recipe options for this camera and preset pair, a delivery
                                // section from the saved settings, and the capture values.
                                I1.t_2 buildDefaultDocument = FilmRollProject.buildDefaultDocument(str4, str5, aspectRatioKey2, formatIso8601, nanoTime);
                                buildDefaultDocument.putNumber("schemaVersion", 10);
                                buildDefaultDocument.putNumber("recipeVersion", 1);
                                buildDefaultDocument.putObject(mainActivity.recipeOptions.buildRecipe(str4, str5).toBundle(), "recipeOptions");
                                I1.t_2 diagnosticsRecord = new I1.t_2();
                                diagnosticsRecord.putBoolean("exportToPhotos", mainActivity.settings.getBoolean("exportToPhotos"));
                                diagnosticsRecord.putBoolean("keepOriginalPhoto", mainActivity.settings.getBoolean("keepOriginalPhoto"));
                                diagnosticsRecord.putBoolean("saveLocationEnabled", mainActivity.settings.getBoolean("saveLocation"));
                                // The location entry in the delivery section is set to the
                                // I1.s_2.a value, and the storage policy is the fixed string
                                // "regular".
                                diagnosticsRecord.putObject(I1.s_2.a, "location");
                                diagnosticsRecord.putString("storagePolicy", "regular");
                                buildDefaultDocument.putObject(diagnosticsRecord, "delivery");
                                I1.t_2 diagnosticsRecord2 = new I1.t_2();
                                OverlayState overlayState = mainActivity.currentSettings;
                                CameraCapabilities3 capabilities;
                                // Exposure bias is 0 when either the overlay state or the shot
                                // settings are missing; otherwise the overlay's exposure index is
                                // converted to EV by the capability object.
                                float exposureStepsToEv = (overlayState == null || (capabilities = mainActivity.shotSettings) == null) ? 0.0f : capabilities.exposureStepsToEv(overlayState.index);
                                // The display zoom locks to the wireframe target only in wireframe mode.
                                SettingsSnapshot computeZoomInfo = CameraPhotoUtils.computeDisplayZoom((float) mainActivity.settings.getNumber("wireframeTargetZoomFactor"), overlayState == null ? 1.0f : overlayState.scale, "wireframe".equals(mainActivity.settings.getString("zoomInteractionMode")));
                                diagnosticsRecord2.putNumber("exposureBias", exposureStepsToEv);
                                diagnosticsRecord2.putNumber("temperature", mainActivity.settings.getNumber("whiteBalanceTemperature"));
                                diagnosticsRecord2.putNumber("tint", mainActivity.settings.getNumber("whiteBalanceTint"));
                                diagnosticsRecord2.putString("whiteBalanceMode", mainActivity.settings.getString("whiteBalanceMode"));
                                // The three zoom figures come from the snapshot computed above:
                                // applied zoom, hardware zoom and output crop factor. The two
                                // CameraPhotoUtils calls then add wireframe settings and display
                                // zoom fields to the same section.
                                diagnosticsRecord2.putNumber("zoomFactor", computeZoomInfo.appliedZoomFactor);
                                diagnosticsRecord2.putNumber("hardwareZoomFactor", computeZoomInfo.cameraZoomFactor);
                                diagnosticsRecord2.putNumber("wireframeOutputCropFactor", computeZoomInfo.outputCropFactor);
                                CameraPhotoUtils.writeWireframeSettings(diagnosticsRecord2, mainActivity.settings);
                                CameraPhotoUtils.writeDisplayZoom(diagnosticsRecord2, computeZoomInfo);
                                buildDefaultDocument.putObject(diagnosticsRecord2, "captureValues");
                                // The requested capture settings section is written only when an
                                // overlay state exists, and its optional fields are added one by
                                // one.
                                if (mainActivity.currentSettings != null) {
                                    I1.t_2 diagnosticsRecord3 = new I1.t_2();
                                    diagnosticsRecord3.putNumber("exposureCompensationIndex", mainActivity.currentSettings.index);
                                    diagnosticsRecord3.putNumber("zoomFactor", mainActivity.currentSettings.scale);
                                    diagnosticsRecord3.putNumber("whiteBalanceMode", mainActivity.currentSettings.level);
                                    diagnosticsRecord3.putString("requestedWhiteBalanceMode", mainActivity.currentSettings.label);
                                    Double d = mainActivity.currentSettings.minValue;
                                    if (d != null) {
                                        diagnosticsRecord3.putNumber("requestedWhiteBalanceTemperature", d);
                                    }
                                    Double d2 = mainActivity.currentSettings.maxValue;
                                    if (d2 != null) {
                                        diagnosticsRecord3.putNumber("requestedWhiteBalanceTint", d2);
                                    }
                                    OverlayState overlayState2 = mainActivity.currentSettings;
                                    Float f = overlayState2.offsetX;
                                    // The focus point is recorded only when both offsets are
                                    // present, so a half-set point is left out rather than written
                                    // with one coordinate.
                                    if (f != null && overlayState2.offsetY != null) {
                                        diagnosticsRecord3.putNumber("focusPointX", f);
                                        diagnosticsRecord3.putNumber("focusPointY", mainActivity.currentSettings.offsetY);
                                    }
                                    buildDefaultDocument.putObject(diagnosticsRecord3, "androidRequestedCaptureSettings");
                                }
                                // The film roll screen is started for a result with request code
                                // 2008. The whole render request travels as its string form in the
                                // frozen render request extra, next to the camera id, preset id
                                // and aspect key.
                                mainActivity.startActivityForResult(new Intent(mainActivity, FilmRollActivity.class).putExtra("com.mm.camera.film_roll.camera_id", str2).putExtra("com.mm.camera.film_roll.preset_id", str3).putExtra("com.mm.camera.film_roll.aspect", aspectRatioKey).putExtra("com.mm.camera.film_roll.frozen_render_request", buildDefaultDocument.toString()), 2008);
                            }
                        } else {
                            if (cameraOverlay == CameraOverlay.SAVE_LOCATION) {
                                // The new setting is saved and applied before any permission
                                // handling, so the toggle takes effect even if the permission is
                                // later denied.
                                boolean toggleBoolean = mainActivity.settings.toggleFlag("saveLocation");
                                mainActivity.prefsStore.save(mainActivity.settings);
                                mainActivity.applySettingChanges();
                                if (toggleBoolean && !mainActivity.hasLocationPermission()) {
                                    // A flag in a separate preferences file records whether the
                                    // system prompt was ever requested. Once it has been, later
                                    // attempts without permission go straight to the denied
                                    // handling and a toast, without prompting again.
                                    if (mainActivity.getApplicationContext().getSharedPreferences("mm-location-permission-request-v1", 0).getBoolean("requestAttempted", false)) {
                                        mainActivity.handleLocationDenied();
                                        Toast.makeText(mainActivity, 2131690796, Toast.LENGTH_LONG).show();
                                    } else {
                                        // The attempt flag is written before the request, so a
                                        // request that throws still counts as attempted.
                                        mainActivity.getApplicationContext().getSharedPreferences("mm-location-permission-request-v1", 0).edit().putBoolean("requestAttempted", true).apply();
                                        try {
                                            // Both fine and coarse location are asked for with
                                            // request code 2002; a RuntimeException from the
                                            // request is logged and handled as a denial.
                                            PermissionRequester.requestPermissions(mainActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 2002);
                                        } catch (RuntimeException e) {
                                            mainActivity.handleLocationDenied();
                                            Log.w("MMGlobalSettings", "Unable to request location permission", e);
                                            Toast.makeText(mainActivity, 2131690796, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else if (cameraOverlay == CameraOverlay.LEVEL) {
                                mainActivity.settings.toggleFlag("levelEnabled");
                                mainActivity.prefsStore.save(mainActivity.settings);
                                // Only the level toggle redraws its overlay here; the grid toggle
                                // relies on the refresh calls shared at the end of this branch.
                                mainActivity.updateLevelOverlay();
                            } else if (cameraOverlay == CameraOverlay.GRID) {
                                mainActivity.settings.toggleFlag("gridEnabled");
                                mainActivity.prefsStore.save(mainActivity.settings);
                            } else if (cameraOverlay == CameraOverlay.ZOOM_MODE) {
                                // Leaving wireframe mode sets the camera to the stored wireframe
                                // target zoom. Entering it stores the current zoom as that target
                                // and applies it, so the preview keeps the same framing across the
                                // switch.
                                if ("wireframe".equals(mainActivity.settings.getString("zoomInteractionMode"))) {
                                    mainActivity.settings.setSelection("zoomInteractionMode", "fullScreen");
                                    CameraController cameraController = mainActivity.cameraController;
                                    if (cameraController != null) {
                                        cameraController.setZoom(mainActivity.toZoomLevel((float) mainActivity.settings.getNumber("wireframeTargetZoomFactor")));
                                    }
                                } else {
                                    float currentZoom = mainActivity.getCurrentZoom();
                                    mainActivity.settings.setNumber(currentZoom, "wireframeTargetZoomFactor");
                                    mainActivity.settings.setSelection("zoomInteractionMode", "wireframe");
                                    mainActivity.applyZoom(currentZoom);
                                }
                                mainActivity.prefsStore.save(mainActivity.settings);
                                mainActivity.refreshZoomUi();
                            }
                            // All toggle branches, including an overlay value none of them
                            // matches, end by refreshing the camera UI and pushing the current
                            // settings back into the quick controls menu.
                            mainActivity.updateCameraUi();
                            mainActivity.refreshUi();
                            mainActivity.overlayView.contextMenuView.setQuickControlsState(mainActivity.getCameraSettings());
                        }
                    }
                }
                break;
            case 9:
                CameraOverlayView cameraOverlayView2 = (CameraOverlayView) this.target;
                String str6 = (String) this.payload;
                ToolbarActions toolbarActions = cameraOverlayView2.controller;
                if (toolbarActions != null) {
                    MainActivity mainActivity2 = toolbarActions.activity;
                    // Double exposure changes are allowed only while the activity is idle: the
                    // controller exists, no transition or save is running, and no dialog, session
                    // or preview is pending. Otherwise only the bar is hidden.
                    if (mainActivity2.hideController != null && !mainActivity2.transitioning && !mainActivity2.saving && mainActivity2.pendingDialog == null && mainActivity2.pendingSession == null && mainActivity2.pendingPreview == null) {
                        if ("off".equals(str6)) {
                            HideController doubleExposureSession = mainActivity2.hideController;
                            boolean hasFirstExposure;
                            // The owner field is read under the session's lock, the same lock that
                            // guards its writes below.
                            synchronized (doubleExposureSession) {
                                hasFirstExposure = doubleExposureSession.owner != null;
                            }
                            // If a first exposure is already held, turning the mode off asks for
                            // confirmation through a dialog, and ModeDialogListener does the
                            // closing. With nothing held, the session is reset and the UI
                            // refreshed at once.
                            if (hasFirstExposure) {
                                DialogBuilder.newBuilder(mainActivity2).setTitle(StringResources.get(mainActivity2, "camera.double_exposure.close_title")).setMessage(StringResources.get(mainActivity2, "camera.double_exposure.close_message")).setNegativeButton(android.R.string.cancel, null).setPositiveButton(StringResources.get(mainActivity2, "camera.double_exposure.close_confirm"), new ModeDialogListener(mainActivity2, 1)).show();
                            } else {
                                mainActivity2.hideController.reset();
                                mainActivity2.refreshUi();
                                mainActivity2.refreshDoubleExposure();
                            }
                        } else {
                            CameraModel currentModel = mainActivity2.getCurrentModel();
                            // Double exposure is offered only for camera models whose id is a
                            // two-source profile; other models get the unavailable message.
                            if (currentModel != null && CameraMediaUtils.isTwoSourceProfile(currentModel.id)) {
                                // The pending state is read before the session is updated, so the
                                // exclusive settings changes below run only when the mode is first
                                // switched on, not when only the blend mode changes.
                                boolean isPending = mainActivity2.hideController.isPending();
                                HideController doubleExposureSession2 = mainActivity2.hideController;
                                // Resolve the blend mode from its key; unknown or missing keys fall back to the first mode.
                                int blendMode;
                                // The labeled block ends with break match on the first mode whose
                                // name equals the key, keeping that loop value. With no match or a
                                // null key, control falls through to the assignment of 1.
                                match: {
                                    if (str6 != null) {
                                        int[] blendModes = ButtonIdMapper.values(3);
                                        int length = blendModes.length;
                                        for (int index = 0; index < length; index++) {
                                            blendMode = blendModes[index];
                                            if (ExportUtils.CoordinateMapper.nameOf(blendMode).equals(str6)) {
                                                break match;
                                            }
                                        }
                                    }
                                    blendMode = 1;
                                }
                                // Mode, pending flag and the remembered blend mode name are
                                // written under the session's lock. The name is stored in the
                                // session's SharedPreferences as lastBlendMode.
                                synchronized (doubleExposureSession2) {
                                    doubleExposureSession2.index = blendMode;
                                    doubleExposureSession2.pending = true;
                                    ((SharedPreferences) doubleExposureSession2.callback).edit().putString("lastBlendMode", ExportUtils.CoordinateMapper.nameOf(blendMode)).apply();
                                }
                                if (!isPending) {
                                    // Double exposure excludes saving negatives, live photos and
                                    // non-JPEG output, so these are turned off and saved before
                                    // the notice is shown.
                                    CameraFeatures negativeSettings = mainActivity2.negativeSettings;
                                    if (negativeSettings != null && negativeSettings.isSaveNegative(currentModel.id)) {
                                        mainActivity2.negativeSettings.setSaveNegative(currentModel.id, false);
                                    }
                                    mainActivity2.settings.setFlag("livePhotoEnabled", false);
                                    mainActivity2.settings.setSelection("photoOutputFormat", "jpeg");
                                    mainActivity2.prefsStore.save(mainActivity2.settings);
                                    mainActivity2.showMessage(StringResources.get(mainActivity2, "camera.double_exposure.exclusive_notice"));
                                }
                                mainActivity2.refreshUi();
                                mainActivity2.refreshDoubleExposure();
                            } else {
                                mainActivity2.showMessage(StringResources.get(mainActivity2, "camera.double_exposure.unavailable"));
                            }
                        }
                    }
                }
                // The bar is hidden after every click, including when the guards above blocked the
                // action.
                cameraOverlayView2.setDoubleExposureBarVisible(false);
                break;
            case 10:
                BottomMenu chipGroupView = ((ToolbarView) this.target).owner;
                // Clicks are ignored while the bottom menu's actions are disabled. The selection
                // is shown first, then the listener is told the item's identifier.
                if (chipGroupView.actionsEnabled) {
                    String str7 = ((EditorMenuItem) this.payload).identifier;
                    chipGroupView.setSelectedIdentifier(str7);
                    StudioActions studioActions = chipGroupView.listener;
                    if (studioActions != null) {
                        studioActions.onItemSelected(str7);
                    }
                }
                break;
            case 11:
                ColorPickerView colorPickerView = (ColorPickerView) this.target;
                String str8 = (String) this.payload;
                if (str8 != null) {
                    // The hex string is parsed and converted into the picker's own HSV array,
                    // which pushColor then publishes. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot parse, and that is not caught
                    // here. A null payload does nothing.
                    Color.colorToHSV(Color.parseColor(str8), colorPickerView.hsv);
                    colorPickerView.pushColor();
                }
                break;
            case 12:
                EffectEditorDialog effectEditorDialog = (EffectEditorDialog) this.target;
                // Choosing a section replaces the dialog's section key, and the panel is rebuilt
                // from it.
                effectEditorDialog.sectionKey = (String) this.payload;
                effectEditorDialog.rebuildPanel();
                break;
            case 13:
                EffectEditorDialog effectEditorDialog2 = (EffectEditorDialog) this.target;
                // The finished flag is set before the recipe is applied and the dialog dismissed.
                effectEditorDialog2.finished = true;
                ((LayerRecipeTask) this.payload).applyRecipe(null, null, true, true);
                effectEditorDialog2.dismiss();
                break;
            case 14:
                CompactPanelView compactPanelView = (CompactPanelView) this.target;
                // The background image is reported as "off" only when the clicked option row is
                // not already selected, so clicking the active option sends nothing.
                if (compactPanelView.listener != null && !((LinearLayout) this.payload).isSelected()) {
                    compactPanelView.listener.onOptionChosen("collage.backgroundImage", "off");
                }
                break;
            case 15:
                // Cases 15, 17, 25, 28 and the default all run their payload only while the target
                // button is enabled. Cases 17 and 25 also skip a null payload; the others do not
                // check for null.
                if (((SelectableChip) this.target).isEnabled()) {
                    ((TaskDispatcher) this.payload).run();
                }
                break;
            case 16:
                // This case checks the clicked view's enabled state, not the target's.
                if (view.isEnabled()) {
                    ImageFilterHandler imageFilterHandler = (ImageFilterHandler) this.target;
                    List list = EnhancementActions.modelActions;
                    String str9 = (String) this.payload;
                    boolean contains = list.contains(str9);
                    EnhancementWorkspaceView enhancementWorkspaceView = (EnhancementWorkspaceView) imageFilterHandler.state;
                    // Actions in the model list only show a hint. Other actions toggle only while
                    // no overlay is visible and a chain exists.
                    if (contains) {
                        enhancementWorkspaceView.showHint(((Activity) imageFilterHandler.payload).getString(2131689861));
                    } else if (!enhancementWorkspaceView.overlayVisible) {
                        EnhancementChain enhancementStack = enhancementWorkspaceView.state;
                        if (enhancementStack != null) {
                            // toggleEnhancement returns a chain that replaces the current one;
                            // controls are refreshed and redrawn before the listener is notified
                            // with the new chain.
                            enhancementWorkspaceView.state = enhancementStack.toggleEnhancement(str9);
                            enhancementWorkspaceView.refreshControls();
                            enhancementWorkspaceView.invalidate();
                            EditorEventAdapter editorEventAdapter = enhancementWorkspaceView.listener;
                            if (editorEventAdapter != null) {
                                editorEventAdapter.notifyResult(enhancementWorkspaceView.state, true);
                            }
                        }
                    }
                }
                break;
            case 17:
                if (((IconButton) this.target).isEnabled()) {
                    Runnable runnable2 = (Runnable) this.payload;
                    if (runnable2 != null) {
                        runnable2.run();
                    }
                }
                break;
            case 18:
                FilterSheetLayout filterSheetLayout = (FilterSheetLayout) this.target;
                filterSheetLayout.aspectRatio = (String) this.payload;
                // The pager moves to the position of the chosen aspect ratio in the template
                // registry's list; indexOf gives -1 for a key not in that list.
                int indexOf = Arrays.asList(TemplateRegistry.ASPECT_RATIOS).indexOf(filterSheetLayout.aspectRatio);
                filterSheetLayout.pager.setCurrentItem(indexOf, true);
                filterSheetLayout.rebuildTabs();
                break;
            case 19:
                MoreSheetView moreSheetView = (MoreSheetView) this.target;
                Context context = moreSheetView.getContext();
                MoreControl moreControl = (MoreControl) this.payload;
                int colorValue = moreControl.colorValue;
                // The dialog opens with the control's current color, and the multi-purpose
                // callback receives the chosen color along with the sheet and control.
                MultiCallback multiCallback = new MultiCallback(9, moreSheetView, moreControl);
                ColorPanels.showColorDialog(context, moreControl.title, colorValue, multiCallback);
                break;
            case 20:
                String str10 = (String) this.payload;
                ThumbnailStrip thumbnailStrip = ((OutputPhotoThumbnail) this.target).factory;
                // Removal needs an enabled strip with a callback and a limit above 1. The strip
                // selection is cleared before the studio state is checked.
                if (thumbnailStrip.isEnabled() && thumbnailStrip.callback != null && thumbnailStrip.limit > 1) {
                    thumbnailStrip.clearSelection();
                    StudioCallbacks studioCallbacks = thumbnailStrip.callback.editor.editListener;
                    if (studioCallbacks != null) {
                        ImageStudioActivity imageStudioActivity = studioCallbacks.activity;
                        // The photo is removed only when a project is loaded and the studio has no
                        // busy panel, pending export or delayed task.
                        if (imageStudioActivity.loadedProject != null && !imageStudioActivity.panelBusy && !imageStudioActivity.pendingExport && imageStudioActivity.delayedTask == null) {
                            CollageEditorView collageEditorView = imageStudioActivity.editorView;
                            try {
                                I1.t_2 document = imageStudioActivity.loadWorkspaceJson();
                                // removePhoto returns a new workspace document. When it equals the
                                // loaded one, nothing was removed and no render is started.
                                // Otherwise the editor is marked busy and the render runs on the
                                // render executor.
                                I1.t_2 updated = ImageOps.removePhoto(document, str10, false);
                                if (!document.equals(updated)) {
                                    collageEditorView.setBusy(true);
                                    imageStudioActivity.renderExecutor.execute(new UiTaskRunnable(imageStudioActivity, updated, str10, collageEditorView, 18));
                                }
                            } catch (Exception e2) {
                                // Any exception while loading or editing the workspace is shown as
                                // a message on the editor view, and the busy flag is left
                                // untouched.
                                collageEditorView.showMessage(e2.getMessage());
                            }
                        }
                    }
                }
                break;
            case 21:
                NumericEditState numericEditState = (NumericEditState) this.target;
                // The label is cleared and revision set to -1 before the listener is told the
                // privacy mask tool was reset.
                numericEditState.label = null;
                numericEditState.revision = -1L;
                ((EditListener) this.payload).onOptionChosen("privacyMask.toolReset", "reset");
                break;
            case 22:
                TextStyleCallback textStyleCallback = ((TextStylePanel) this.target).listener;
                if (textStyleCallback != null) {
                    // The sampler key is the payload prefixed with "textStyle.", so a payload of
                    // "fill" gives "textStyle.fill".
                    String samplerKey = "textStyle.".concat((String) this.payload);
                    CaptureProfile imageSource = (CaptureProfile) textStyleCallback;
                    CollageEditorView collageEditorView2 = (CollageEditorView) imageSource.tokenBytes;
                    // Sampling starts only when no sampler dialog is active, the text style panel
                    // is both the overlay and the active panel, the preview bitmap is live, the
                    // canvas bounds are non-empty, and the selected layer is editable text.
                    if (collageEditorView2.activeDialog == null) {
                        View overlayView = collageEditorView2.overlayView;
                        TextStylePanel textStylePanel = (TextStylePanel) imageSource.primaryValue;
                        if (overlayView == textStylePanel && collageEditorView2.activePanel == textStylePanel) {
                            Bitmap bitmap2 = collageEditorView2.previewBitmap3;
                            if (bitmap2 != null && !bitmap2.isRecycled()) {
                                RectF rectF = collageEditorView2.canvasBounds;
                                if (!rectF.isEmpty()) {
                                    app.editor.Layer layer = null;
                                    DesignLayers layerDocument = collageEditorView2.activeDocument;
                                    if (layerDocument != null) {
                                        layer = layerDocument.findLayer(collageEditorView2.selectedLayerId);
                                    }
                                    if (CollageEditorView.isEditableText(layer)) {
                                        collageEditorView2.clearSampler();
                                        // The snapshot's longest side is capped at 2048 pixels and
                                        // never scaled up. For bounds of 4096 by 3072 the factor
                                        // is 0.5, giving 2048 by 1536; for 1000 by 800 it stays 1.
                                        // Math.max keeps each side at least 1 pixel.
                                        float min = Math.min(1.0f, 2048.0f / Math.max(rectF.width(), rectF.height()));
                                        Bitmap createBitmap = Bitmap.createBitmap(Math.max(1, Math.round(rectF.width() * min)), Math.max(1, Math.round(rectF.height() * min)), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(createBitmap);
                                        // Scaling comes before translating, so a content point p
                                        // lands at scale times (p minus the bounds' top-left
                                        // corner), and the corner of the bounds maps to the bitmap
                                        // origin.
                                        canvas.scale(createBitmap.getWidth() / rectF.width(), createBitmap.getHeight() / rectF.height());
                                        canvas.translate(-rectF.left, -rectF.top);
                                        collageEditorView2.drawContent(canvas, false);
                                        // The new sampler dialog is stored as the active dialog,
                                        // which blocks further sampling clicks until it is
                                        // cleared. The follow-up task is posted for the next
                                        // animation frame.
                                        studio.ActiveDialog session = collageEditorView2.activeDialog = new studio.ActiveDialog(textStylePanel, samplerKey, layer.layerId, collageEditorView2.fullHeightSheet, createBitmap);
                                        textStylePanel.setSamplerActive(samplerKey);
                                        collageEditorView2.invalidate();
                                        textStylePanel.postOnAnimation(new StudioTaskRunner(collageEditorView2, session, textStylePanel, 27));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 23:
                CollageEditorView collageEditorView3 = (CollageEditorView) this.target;
                if (collageEditorView3.bottomPanelVisible && collageEditorView3.editListener != null) {
                    int i3 = collageEditorView3.touchState.activeIndex;
                    // A negative active index means no layer is chosen, so the click is dropped.
                    if (i3 < 0) {
                        return;
                    }
                    StudioCallbacks studioCallbacks2 = collageEditorView3.editListener;
                    ImageStudioActivity imageStudioActivity2 = studioCallbacks2.activity;
                    StickerConfig currentCollageEdit = imageStudioActivity2.currentCollageEdit();
                    if (currentCollageEdit != null) {
                        // The project is read fresh from the current edit's document, and the
                        // index is checked against its layer count before that layer is selected.
                        ImageStudioCollageProject read = ImageStudioCollageProject.read(currentCollageEdit.document);
                        if (i3 >= 0 && i3 < read.state().layers.size()) {
                            read.select(i3);
                            String str11 = (String) this.payload;
                            if ("replace".equals(str11)) {
                                // Replace starts only when no layer import is in progress. The
                                // operation, index and edit are stored before the image picker
                                // opens with request code 7203, so the result can be matched to
                                // the layer.
                                if (imageStudioActivity2.layerImportOperation == null) {
                                    Intent createPickImagesIntent = ImageOps.createPickImagesIntent(imageStudioActivity2, new LaunchRequest(1, 1));
                                    imageStudioActivity2.layerImportOperation = "replace";
                                    imageStudioActivity2.layerImportSelection = String.valueOf(i3);
                                    imageStudioActivity2.layerImportLayer = currentCollageEdit;
                                    try {
                                        imageStudioActivity2.startActivityForResult(createPickImagesIntent, 7203);
                                    } catch (RuntimeException e3) {
                                        // If the picker cannot be launched, the stored import
                                        // state is cleared, so later replace clicks are not
                                        // blocked.
                                        imageStudioActivity2.layerImportOperation = null;
                                        imageStudioActivity2.layerImportSelection = null;
                                        imageStudioActivity2.layerImportLayer = null;
                                    }
                                }
                            } else if (!"color".equals(str11) && !"enhance".equals(str11)) {
                                // Other actions are applied to the project with the current time.
                                // Only when photoAction returns true is the project re-read from
                                // its JSON and applied to the collage grid.
                                if (read.photoAction(i3, str11, System.currentTimeMillis())) {
                                    imageStudioActivity2.applyCollageGrid(ImageStudioCollageProject.read(read.toJson()), i3, true);
                                }
                            } else {
                                // Color and enhance open the same effect dialog, with the enhance
                                // flag telling them apart. The layer's source is picked by its
                                // source index, and LayerRecipeTask applies the result to this
                                // edit and layer index.
                                boolean equals = "enhance".equals(str11);
                                ImageStudioCollageProject.Layer layer2 = read.state().layers.get(i3);
                                new EffectEditorDialog(imageStudioActivity2, (ImageStudioCollageProject.Source) read.sources().get(layer2.sourceIndex), layer2, equals, new LayerRecipeTask(imageStudioActivity2, currentCollageEdit, i3)).show();
                            }
                        }
                    }
                }
                break;
            case 24:
                ((CollageEditorView) this.target).onSamplerResult((studio.ActiveDialog) this.payload, null);
                break;
            case 25:
                if (((CaptureButton) this.target).isEnabled()) {
                    Runnable runnable3 = (Runnable) this.payload;
                    if (runnable3 != null) {
                        runnable3.run();
                    }
                }
                break;
            case 26:
                PresetStrip presetStrip = (PresetStrip) this.target;
                if (presetStrip.isEnabled()) {
                    ExportPreset exportPreset = (ExportPreset) this.payload;
                    // The chosen preset is stored and shown as selected before any listener
                    // applies it.
                    presetStrip.selectedPreset = exportPreset.key;
                    presetStrip.refreshSelection();
                    MultiSourceDelegate stickerMetaProcessor = presetStrip.listener;
                    if (stickerMetaProcessor != null) {
                        switch (stickerMetaProcessor.kind) {
                            // Listener kind 3 drives the output settings view, which applies the
                            // preset sized against the source dimensions only when it can edit.
                            // Every other kind drives the output settings sheet.
                            case 3:
                                OutputSettingsView outputSettingsView = (OutputSettingsView) stickerMetaProcessor.target;
                                if (outputSettingsView.canEdit()) {
                                    outputSettingsView.applySettings(outputSettingsView.settings.withPreset(exportPreset, outputSettingsView.sourceWidth, outputSettingsView.sourceHeight));
                                }
                                break;
                            default:
                                OutputSettingsSheet outputSettingsSheet = (OutputSettingsSheet) stickerMetaProcessor.target;
                                StickerConfig editSnapshot = outputSettingsSheet.currentState;
                                if (editSnapshot == null) {
                                    break;
                                }
                                I1.t_2 record = w0.a_2.q(editSnapshot.document).asRecord();
                                boolean useSourceSize = exportPreset.useSourceSize;
                                // Presets that use the source size read width and height from the
                                // edit document; others use the preset's own size. For 1920 by
                                // 1080 the stored aspect ratio is 1920 / 1080, about 1.778.
                                int asInt = useSourceSize ? record.get("sourceWidth").asInt() : exportPreset.width;
                                int asInt2 = useSourceSize ? record.get("sourceHeight").asInt() : exportPreset.height;
                                outputSettingsSheet.aspectRatio = (double) asInt / asInt2;
                                int[] clampSize = ImageOps.clampSize(asInt, asInt2, outputSettingsSheet.aspectLocked);
                                // clampSize returns null when the size cannot be brought into
                                // range. The raw numbers are then kept as pending, written into
                                // the inputs and a range error shown. Otherwise the clamped size
                                // is applied under the preset key.
                                if (clampSize == null) {
                                    outputSettingsSheet.pendingSize = new int[]{asInt, asInt2};
                                    outputSettingsSheet.widthInput.setText(String.valueOf(asInt));
                                    outputSettingsSheet.heightInput.setText(String.valueOf(asInt2));
                                    outputSettingsSheet.showRangeError();
                                } else {
                                    outputSettingsSheet.pendingSize = null;
                                    outputSettingsSheet.applySize(clampSize, exportPreset.key);
                                }
                                // The lock buttons are refreshed after both outcomes.
                                outputSettingsSheet.refreshLockButtons();
                                break;
                        }
                    }
                }
                break;
            case 27:
                // The payload string is forwarded to the owner's editor callback only when one is
                // set.
                EditorCallback editorCallback = ((ViewportListener) this.target).owner.listener;
                if (editorCallback != null) {
                    editorCallback.onFileSaved((String) this.payload);
                }
                break;
            case 28:
                if (((ToolboxTile) this.target).isEnabled()) {
                    ((ActionRunnable) this.payload).run();
                }
                break;
            default:
                if (((IconButton2) this.target).isEnabled()) {
                    ((Runnable) this.payload).run();
                }
                break;
        }
    }
}
