/*
 * Holds five untyped slots whose meaning depends on the constructor that filled them, so most
 * instance methods cast those slots back to the types that constructor stored. Static builders
 * turn camera capture results, catalog or resolved profile data, and billing responses into
 * instances. A capture-settings instance keeps a device camera ID, requested and applied values,
 * degradations and calibration, and buildAppliedSettings later copies these into a contract. The
 * three-G_2 constructor derives a key and a nonce for each direction; d and e then protect and
 * unprotect records, and c and f rederive them. Other instances back editor callbacks, option and
 * panel storage that prefers a workspace session over in-memory maps, and a binder query for an
 * identifier string.
 */
package app.camera.state;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import app.camera.BillingController;
import app.camera.CameraCapabilities3;
import app.camera.CameraInfo;
import app.camera.CameraMediaUtils;
import app.camera.CameraProfiles;
import app.camera.CaptureMedia;
import app.camera.ConstantLookups;
import app.camera.Fingerprints;
import app.camera.FocalMetadata;
import app.camera.LensAccessory;
import app.camera.MediaExporter;
import app.camera.MeteringResult;
import app.camera.OverlayState;
import app.camera.ParamsSnapshot;
import app.camera.ResolvedTrace;
import app.camera.async.AssetSource;
import app.camera.core.WorkflowHolder;
import app.editor.BottomMenuCallback;
import app.editor.CompactValue;
import app.editor.EditorUpdateTask2;
import app.editor.ImageStudioWorkspace;
import app.editor.MaskTools;
import app.editor.PanelCatalog;
import app.editor.ProjectStore;
import app.editor.StudioHistoryEntry;
import app.editor.TextStyleCallback;
import app.editor.WorkspaceSession;
import json.JsonObjects;
import app.task.ReadTask;
import util.MessageBuilder;
import i.G_2;
import i4.B_2;
import i4.H_2;
import i4.T_2;
import i4.o_2;
import i4.u_2;
import i4.z_2;
import keyexchange.i_2;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.util.Arrays;
import org.json.JSONObject;

/**
 * The slot roles are not fixed, so a method called on an instance built by a different constructor
 * fails with a ClassCastException or NullPointerException.
 */
public final class CaptureProfile implements j4.f, TextStyleCallback, BottomMenuCallback {
    /**
     * First slot: device camera ID, recipe ID, order ID, G_2 context, visible-panel map, k0.c_2
     * interface or BigInteger modulus, depending on the constructor.
     */
    public Object primaryValue;

    /**
     * Second slot: requested values, project camera ID, attempt ID, decoder G_2, package name or
     * base value, among other roles.
     */
    public Object secondaryValue;

    /**
     * Third slot: applied values, backend code, payment mode, encoder G_2, signature hash, scroll
     * map, session or reduced public value.
     */
    public Object tertiaryValue;

    /**
     * Fourth slot: degradations, preset ID, payload, decoder nonce, string map, fallback project
     * or task to run on back.
     */
    public Object quaternaryValue;

    /**
     * Fifth slot: calibration, fingerprint, launch URL, encoder nonce, or the session, activity or
     * view that several editor methods read.
     */
    public Object tokenBytes;

    /**
     * Any mode other than 3 gets five separate ten-element int arrays, so no two slots share an
     * array.
     */
    public CaptureProfile(int mode) {
        switch (mode) {
            case 3:
                // A lock object and a connection task; the remaining slots are filled later.
                primaryValue = null;
                secondaryValue = null;
                tertiaryValue = null;
                quaternaryValue = new Object();
                // The task is given this instance while primaryValue through tertiaryValue are
                // still null.
                tokenBytes = new ReadTask(1, this);
                return;
            default:
                primaryValue = new int[10];
                secondaryValue = new int[10];
                tertiaryValue = new int[10];
                quaternaryValue = new int[10];
                tokenBytes = new int[10];
                return;
        }
    }

    /**
     * A null reading leaves the key absent instead of storing null, so every optional camera value
     * shows up only when it was reported.
     */
    public static void putOptionalNumber(I1.t_2 target, String key, Number value) {
        if (value != null) target.putNumber(key, value);
    }

    /**
     * Each entry carries field, reason and strategy; detail is added only when the message is
     * non-blank. For example, addDegradation(d, "zoomFactor", "unsupported", "disabled", null)
     * adds an entry with exactly those three keys.
     */
    public static void addDegradation(I1.p_2 degradations, String field, String reason, String strategy, String message) {
        I1.t_2 entry = JsonObjects.objectOf("field", field, "reason", reason);
        entry.putString("strategy", strategy);
        if (!isBlank(message)) entry.putString("detail", message);
        degradations.add(entry);
    }

    /**
     * Builds the key for the in-memory maps used when no session is attached, e.g. ("crop",
     * "ratio") gives "crop/ratio"; a null part becomes the text "null" through string
     * concatenation.
     */
    public static String joinKey(String full, String key) {
        return full + "/" + key;
    }

    /**
     * Whitespace-only text counts as blank, because trim removes it before the length check.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Only a null or empty recipe ID is caught here; a whitespace-only one reaches the
     * constructor, whose requireNonBlank checks cover all four values.
     */
    public static CaptureProfile fromCatalogIdentity(CameraProfiles profiles, String recipeId) throws IOException {
        if (profiles == null || recipeId == null || recipeId.isEmpty()) throw new IOException("Reference catalog profile identity is missing");
        I1.t_2 profile = profiles.getTreeProfile(recipeId);
        // The three remaining identity strings are read from the catalog profile and checked by
        // the four-string constructor.
        return new CaptureProfile(recipeId, Fingerprints.getString(profile, "projectCameraID"), Fingerprints.getString(profile, "activeInternalBackendCode"), Fingerprints.getString(profile, "pipelinePresetID"));
    }

    /**
     * The recipe ID comes from the trace itself, while the other three values come from its input
     * stage, which must be present.
     */
    public static CaptureProfile fromResolvedIdentity(ResolvedTrace trace) throws IOException {
        I1.t_2 input = trace.inputStage;
        if (input == null) throw new IOException("Reference resolved profile identity is missing");
        String camera = Fingerprints.getString(input, "projectCameraID"), backend = Fingerprints.getString(input, "activeInternalBackendCode"), preset = Fingerprints.getString(input, "pipelinePresetID");
        return new CaptureProfile(trace.recipeId, camera, backend, preset);
    }

    /**
     * A null result yields null for every key, so buildCaptureSettings treats every capture
     * reading as optional.
     */
    public static Object getCaptureValue(CaptureResult result, CaptureResult.Key<?> key) {
        if (result == null) return null;
        return result.get(key);
    }

    /**
     * The returned instance holds the order ID, attempt ID, payment mode, payload and launch URL
     * in that slot order. Any malformed field throws IllegalStateException with the same message,
     * so callers cannot tell which check failed.
     */
    public static CaptureProfile parsePaymentResponse(String defaultOrderId, String defaultPaymentMode, JSONObject response) {
        JSONObject root = BillingController.unwrapData(response);
        // Payload candidates are tried in order: checkout.payload, then an object under
        // checkout_payload, then the checkout object itself, then a new empty object.
        JSONObject checkout = root.optJSONObject("checkout");
        JSONObject payload = checkout == null ? null : checkout.optJSONObject("payload");
        Object raw = root.opt("checkout_payload");
        if (payload == null && raw instanceof JSONObject) payload = (JSONObject) raw;
        if (payload == null && checkout != null) payload = checkout;
        if (payload == null) payload = new JSONObject();
        // A string checkout_payload is added to whichever payload was chosen; when that is the
        // checkout object, the checkout is changed in place.
        if (raw instanceof String) {
            try { payload.put("signed_order", raw); } catch (Exception ignored) {}
        }
        // The root value, or the given default, is taken first, and a checkout type or
        // payment_mode then overrides it.
        String mode = BillingController.optFirstString(root, defaultPaymentMode, "payment_mode", "paymentMode");
        if (checkout != null) mode = BillingController.optFirstString(checkout, mode, "type", "payment_mode");
        // Only the three listed modes are accepted.
        if (!"app_sdk".equals(mode) && !"h5_browser".equals(mode) && !"h5_scheme".equals(mode)) throw new IllegalStateException("billing_invalid_response");
        // The launch URL is looked up in checkout before payload, under five alternative keys.
        String launchUrl = BillingController.optFirstString(checkout, null, "launch_url", "launchUrl", "url", "mweb_url", "scheme");
        if (launchUrl == null) launchUrl = BillingController.optFirstString(payload, null, "launch_url", "launchUrl", "url", "mweb_url", "scheme");
        String fallback = BillingController.optFirstString(checkout, null, "fallback_url", "fallbackUrl");
        if (fallback == null) fallback = BillingController.optFirstString(root.optJSONObject("fallback"), null, "url", "launch_url", "fallback_url");
        if (fallback == null) fallback = BillingController.optFirstString(root, null, "fallback_url", "fallbackUrl");
        // The caller's order ID is the default when the response has none.
        String responseOrderId = BillingController.optFirstString(root, defaultOrderId, "order_id", "orderId");
        String trimmedOrderId = BillingController.trimToNull(responseOrderId);
        // The trimmed ID must be 1 to 128 letters, digits, underscores or hyphens, but the
        // untrimmed value is what gets stored.
        if (trimmedOrderId == null || trimmedOrderId.length() > 128 || !trimmedOrderId.matches("[A-Za-z0-9_-]+")) throw new IllegalStateException("billing_invalid_response");
        String attempt = BillingController.optFirstString(root, null, "attempt_id", "attemptId");
        // The attempt ID is optional; when present it must be exactly 36 characters and equal to
        // its own UUID round trip.
        if (attempt != null) {
            String trimmedAttempt = BillingController.trimToNull(attempt);
            boolean validAttempt;
            try {
                // UUID.toString prints lowercase hex, so an upper-case ID such as one starting
                // "123E4567" fails the equality and is rejected.
                validAttempt = trimmedAttempt != null && trimmedAttempt.length() == 36 && trimmedAttempt.equals(UUID.fromString(trimmedAttempt).toString());
            } catch (IllegalArgumentException ignored) { validAttempt = false; }
            if (!validAttempt) throw new IllegalStateException("billing_invalid_response");
        }
        return new CaptureProfile(responseOrderId, attempt, mode, payload, launchUrl);
    }

    /**
     * The responder flag picks state.r or state.q as the source; if it is missing, H_2 is thrown
     * with code 80 before any derivation.
     */
    public static void deriveTrafficKeys(u_2 state, G_2 keys, byte[] out, boolean responder) throws IOException {
        l4.k_2 source = responder ? state.r : state.q;
        if (source == null) throw new H_2((short) 80, null, null);
        // Both derivations use the same length, the b value of the cipher's m, so the key and the
        // nonce are each size bytes and out must hold at least size bytes.
        int bits = state.h, size = ((n3.b_2) keys.m).b;
        byte[] key = j4.g_2.d(bits, size, source, "key", T_2.e).g();
        byte[] iv = j4.g_2.d(bits, size, source, "iv", T_2.e).g();
        keys.h(key, 0, size);
        // Only the first size bytes of the derived nonce are copied into out.
        System.arraycopy(iv, 0, out, 0, size);
    }

    /**
     * Returns null when profile, caps or requested is missing. The requested side records what was
     * asked, the applied side records what the capture result reports, and degradations compare
     * requested against caps.resolveRequest.
     */
    public static CaptureProfile buildCaptureSettings(WorkflowHolder lens, AssetSource hardware, CaptureResult result, ParamsSnapshot session, CameraCapabilities3 caps, OverlayState requested, CameraInfo profile, MeteringResult metering) {
        if (profile == null || caps == null || requested == null) return null;
        OverlayState resolved = caps.resolveRequest(requested);
        I1.t_2 requestedJson = new I1.t_2();
        // Requested EV is converted from the compensation step index.
        requestedJson.putNumber("exposureCompensationEV", caps.exposureStepsToEv(requested.index));
        requestedJson.putNumber("zoomFactor", requested.scale);
        requestedJson.putString("whiteBalanceMode", requested.label);
        requestedJson.putString("camera2WhiteBalanceMode", "awb:" + requested.level);
        putOptionalNumber(requestedJson, "whiteBalanceTemperature", requested.minValue);
        putOptionalNumber(requestedJson, "whiteBalanceTint", requested.maxValue);
        // A set offsetX means a focus point was requested; otherwise continuous focus is recorded.
        requestedJson.putString("focusMode", requested.offsetX == null ? "continuous" : "point");
        if (hardware != null) {
            requestedJson.putString("hardwareLens", hardware.path);
            if (hardware.weight != null) requestedJson.putNumber("hardwareZoomFactor", (Float) hardware.weight);
        }
        if (lens != null) {
            requestedJson.putString("accessory", (String) lens.key);
            if (lens.prefs != null) requestedJson.putString("accessoryVariant", (String) lens.prefs);
        }
        I1.t_2 appliedJson = new I1.t_2();
        // Read once and reused for applied EV, both hardware-target checks and the calibration
        // block.
        Integer compensation = (Integer) getCaptureValue(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation != null) appliedJson.putNumber("exposureCompensationEV", (double) caps.exposureStepsToEv(compensation));
        putOptionalNumber(appliedJson, "sensitivityIso", (Number) getCaptureValue(result, CaptureResult.SENSOR_SENSITIVITY));
        Long exposureNs = (Long) getCaptureValue(result, CaptureResult.SENSOR_EXPOSURE_TIME);
        // Nanoseconds become seconds, e.g. 16,666,667 ns gives about 0.0167 s.
        if (exposureNs != null) appliedJson.putNumber("exposureDurationSeconds", exposureNs / 1e9d);
        Integer awb = (Integer) getCaptureValue(result, CaptureResult.CONTROL_AWB_MODE);
        if (awb != null) {
            appliedJson.putString("camera2WhiteBalanceMode", "awb:" + awb);
            appliedJson.putString("whiteBalanceMode", CameraMediaUtils.awbModeName(awb));
            // Temperature and tint are recorded only when the reported AWB mode equals the
            // resolved one; otherwise the applied mode is written without them.
            if (awb.intValue() == resolved.level) {
                putOptionalNumber(appliedJson, "whiteBalanceTemperature", resolved.startValue);
                putOptionalNumber(appliedJson, "whiteBalanceTint", resolved.endValue);
            }
        }
        Integer af = (Integer) getCaptureValue(result, CaptureResult.CONTROL_AF_MODE);
        // Focus and flash modes are recorded as raw integers behind a prefix.
        if (af != null) appliedJson.putString("focusMode", "af:" + af);
        Integer flash = (Integer) getCaptureValue(result, CaptureResult.FLASH_MODE);
        if (flash != null) appliedJson.putString("flashMode", "flash:" + flash);
        Integer optical = (Integer) getCaptureValue(result, CaptureResult.LENS_OPTICAL_STABILIZATION_MODE);
        Integer video = (Integer) getCaptureValue(result, CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
        // Builds e.g. "optical:1" alone, "video:1" alone, or "optical:1,video:0"; the comma is
        // added only when an optical part already exists.
        if (optical != null || video != null) {
            String value = "";
            if (optical != null) value = "optical:" + optical;
            if (video != null) value = MessageBuilder.startWith(value).append(value.length() == 0 ? "" : ",").append("video:").append(video).toString();
            appliedJson.putString("stabilizationMode", value);
        }
        Float focal = (Float) getCaptureValue(result, CaptureResult.LENS_FOCAL_LENGTH);
        // The same reported focal length fills both keys.
        putOptionalNumber(appliedJson, "focalLengthMm", focal);
        putOptionalNumber(appliedJson, "physicalFocalLengthMm", focal);
        Rect crop = (Rect) getCaptureValue(result, CaptureResult.SCALER_CROP_REGION);
        // The reported zoom ratio is read only on API 30 and above; below that it stays null.
        Float ratio = Build.VERSION.SDK_INT >= 30 ? (Float) getCaptureValue(result, CaptureResult.CONTROL_ZOOM_RATIO) : null;
        // Without a reported zoom ratio, the zoom is derived from the crop region against the active array.
        Double zoom = ratio != null ? Double.valueOf(ratio.doubleValue()) : (caps.activeArray != null && crop != null && crop.width() > 0 && crop.height() > 0) ? Double.valueOf(Math.max(caps.activeArray.width() / (double) crop.width(), caps.activeArray.height() / (double) crop.height())) : null;
        // For example, a 4000x3000 active array with a 2000x1500 crop gives max(2.0, 2.0) = 2.0;
        // taking the maximum lets the tighter axis decide for non-proportional crops.
        putOptionalNumber(appliedJson, "zoomFactor", zoom);
        // The route records how the lens was reached: a physical camera ID wins, then a zoom
        // weight, and otherwise a direct camera device.
        if (hardware != null) {
            appliedJson.putString("hardwareLens", (String) hardware.executor);
            appliedJson.putString("hardwareCameraId", (String) hardware.owner);
            if (hardware.format != null) {
                appliedJson.putString("hardwarePhysicalCameraId", (String) hardware.format);
                appliedJson.putString("hardwareLensRoute", "logicalPhysicalOutput");
            } else if (hardware.weight != null) {
                appliedJson.putString("hardwareLensRoute", "logicalZoomRatio");
                // This value is the reported zoom ratio, so below API 30 it is omitted.
                putOptionalNumber(appliedJson, "hardwareZoomFactor", ratio);
            } else appliedJson.putString("hardwareLensRoute", "directCameraDevice");
            if (hardware.offset != null) appliedJson.putNumber("hardwareLensAppliedFocalLengthMm", (Float) hardware.offset);
        }
        if (lens != null) {
            // Applied accessory values come from the LensAccessory in lens.editor, while the
            // requested values come from lens.key and lens.prefs.
            LensAccessory selected = (LensAccessory) lens.editor;
            appliedJson.putString("accessory", selected.kind);
            if (selected.variant != null) appliedJson.putString("accessoryVariant", selected.variant);
        }
        I1.p_2 degradations = new I1.p_2();
        String calibrationDegradation = null;
        // Only a hardware-target policy is checked: a missing compensation is unreported, and any
        // other value is a mismatch unless it equals the submitted index, including when the
        // submitted index is null.
        if (metering != null && metering.appliesHardwareTarget()) {
            if (compensation == null) calibrationDegradation = "camera2_hal_target_unreported";
            else if (!compensation.equals(metering.submittedTargetIndex)) {
                calibrationDegradation = "camera2_hal_target_mismatch";
            }
        }
        if (calibrationDegradation != null) addDegradation(degradations, "platformCaptureCalibrationEV", calibrationDegradation, "unverified", "Camera2 capture result did not confirm the submitted exposure target");
        // Clamped or unsupported EV policies are recorded as nearestSupported while a hardware
        // target is still applied, and as disabled otherwise.
        if (metering != null && metering.resolutionReason != null && ("camera2_ev_hardware_range_clamped".equals(metering.resolutionReason) || "camera2_exposure_compensation_unsupported".equals(metering.resolutionReason))) {
            addDegradation(degradations, "platformCaptureCalibrationEV", metering.resolutionReason, metering.appliesHardwareTarget() ? "nearestSupported" : "disabled", "Recipe132 logical EV remains unchanged; Camera2 hardware application is recorded separately");
        }
        // Lock options are recorded on both sides; flag 1 feeds the white-balance key and flag 2
        // the exposure key.
        if (session != null) {
            requestedJson.putNumber("cineMCaptureLockOptions", session.requestedLockOptions);
            requestedJson.putBoolean("cineMWhiteBalanceLocked", MediaExporter.hasFlag(session.requestedLockOptions, 1));
            requestedJson.putBoolean("cineMExposureLocked", MediaExporter.hasFlag(session.requestedLockOptions, 2));
            appliedJson.putNumber("cineMCaptureLockOptions", session.appliedLockOptions);
            appliedJson.putBoolean("cineMWhiteBalanceLocked", MediaExporter.hasFlag(session.appliedLockOptions, 1));
            appliedJson.putBoolean("cineMExposureLocked", MediaExporter.hasFlag(session.appliedLockOptions, 2));
            if (session.whiteBalanceLockReason != null) {
                // Lock degradations carry no detail text.
                I1.t_2 degradation = JsonObjects.objectOf("field", "cineMWhiteBalanceLock", "reason", session.whiteBalanceLockReason);
                degradation.putString("strategy", "disabled");
                degradations.add(degradation);
            }
            if (session.exposureLockReason != null) {
                I1.t_2 degradation = JsonObjects.objectOf("field", "cineMExposureLock", "reason", session.exposureLockReason);
                degradation.putString("strategy", "disabled");
                degradations.add(degradation);
            }
        }
        // A clamped index is reported first, so a camera that also lacks compensation support gets
        // only the outsideRange entry.
        if (requested.index != resolved.index) addDegradation(degradations, "exposureCompensationEV", "outsideRange", "nearestSupported", "Clamped to the Camera2 compensation range");
        else if (!caps.supportsExposureCompensation()) addDegradation(degradations, "exposureCompensationEV", "unsupported", "disabled", null);
        // Zoom uses a 0.0001 tolerance. For example, a request of 12 resolved to 10 is reported as
        // clamped. If resolution left the value unchanged but the camera's maximum zoom is about
        // 1, a request above 1.0001 is reported as unsupported.
        if (Math.abs(requested.scale - resolved.scale) > .0001f) addDegradation(degradations, "zoomFactor", "outsideRange", "digitalCrop", "Clamped to the maximum digital zoom");
        else if (!(caps.maxZoom > 1.0001f) && requested.scale > 1.0001f) addDegradation(degradations, "zoomFactor", "unsupported", "disabled", null);
        if (requested.level != resolved.level) addDegradation(degradations, "whiteBalanceMode", "unsupported", "nearestSupported", "Camera2 selected its nearest automatic white-balance mode");
        if (resolved.text != null) addDegradation(degradations, "whiteBalance", resolved.text, "camera2ExplicitFallback", "Requested and applied white-balance values are recorded separately");
        if (requested.offsetX != null && resolved.offsetX == null) addDegradation(degradations, "focusMode", "unsupported", "disabled", "This camera exposes no focus metering region");
        // hardware.file is used as the reason, and the detail names the applied lens, the camera
        // ID and any physical camera ID.
        if (hardware != null && hardware.file != null) {
            String detail = "Camera2 applied " + hardware.executor + " using camera " + hardware.owner + (hardware.format == null ? "" : ConstantLookups.concatStrings(" physical ", (String) hardware.format));
            addDegradation(degradations, "hardwareLens", (String) hardware.file, "nearestOpenableCamera", detail);
        }
        if (lens != null && lens.context != null)
            addDegradation(degradations, "accessory", (String) lens.context, "validatedFilterCoreAccessory", "FilterCore applied " + ((LensAccessory) lens.editor).kind);
        // Calibration is produced only when metering data exists, and it starts at schema version
        // 1.
        I1.t_2 calibration = null;
        if (metering != null) {
            calibration = new I1.t_2(); calibration.putNumber("schemaVersion", 1);
            calibration.putNumber("logicalCameraDefaultEV", metering.cameraDefaultEv);
            calibration.putNumber("logicalUserCompensationEV", metering.userCompensationEv);
            calibration.putNumber("logicalCombinedEV", metering.combinedEv);
            calibration.putString("platformCalibration", "recipe132_camera2_raw_v1");
            calibration.putNumber("requestedPlatformCalibrationEV", metering.requestedCalibrationEv);
            calibration.putNumber("requestedHardwareTargetEV", metering.requestedTargetEv);
            putOptionalNumber(calibration, "requestedHardwareTargetIndex", metering.requestedTargetIndex);
            putOptionalNumber(calibration, "submittedHardwareTargetIndex", metering.submittedTargetIndex);
            if (metering.submittedTargetEv != null)
                calibration.putNumber("submittedHardwareTargetEV", metering.submittedTargetEv);
            putOptionalNumber(calibration, "appliedHardwareTargetIndex", compensation);
            String reason = null;
            // Repeats the degradation check above so the calibration carries its own reason.
            if (metering.appliesHardwareTarget())
                if (compensation == null)
                    reason = "camera2_hal_target_unreported";
                else if (!compensation.equals(metering.submittedTargetIndex))
                    reason = "camera2_hal_target_mismatch";
            // Verified requires both a hardware target policy and no mismatch; without a hardware
            // target this is always false.
            calibration.putBoolean("halApplicationVerified", reason == null && metering.appliesHardwareTarget());
            if (reason != null)
                calibration.putString("halApplicationReason", reason);
            if (compensation != null) {
                double applied = caps.exposureStepsToEv(compensation);
                calibration.putNumber("appliedHardwareTargetEV", applied);
                // The effective calibration is the applied EV minus the logical combined EV, e.g.
                // 0.667 - 0.5 = 0.167.
                calibration.putNumber("effectivePlatformCalibrationEV", applied - metering.combinedEv);
            }
            if (metering.resolutionReason != null)
                calibration.putString("policyResolutionReason", metering.resolutionReason);
        }
        // The constructor deep-copies each value, so the local builders here are not shared with
        // the instance.
        return new CaptureProfile(profile.cameraId, requestedJson, appliedJson, degradations, calibration);
    }

    /**
     * Meant for instances from the four-string constructor: the casts require String slots, and a
     * null primaryValue throws. Two identities match only when all four strings and the
     * fingerprint are equal.
     */
    public boolean sameIdentity(CaptureProfile other) {
        return other != null && ((String) primaryValue).equals((String) other.primaryValue) && ((String) secondaryValue).equals((String) other.secondaryValue) && ((String) tertiaryValue).equals((String) other.tertiaryValue) && ((String) quaternaryValue).equals(other.quaternaryValue) && ((String) tokenBytes).equals(other.tokenBytes);
    }

    /**
     * Forwards to the ImageStudioWorkspace held in secondaryValue.
     */
    public void saveValue(String path, String data, String charset) {
        ((ImageStudioWorkspace) secondaryValue).saveProject(path, data, charset);
    }

    /**
     * Saves the given session through the project store of the activity in tokenBytes.
     */
    public void attachPanel(WorkspaceSession panel) throws java.io.IOException {
        ((ImageStudioActivity) tokenBytes).projectStore.saveWorkspaceSession(panel);
    }

    /**
     * Requires a capture-settings instance. captureId and cameraId must be non-blank and mediaKind
     * must be photo, video or livePhoto; recipeId is not checked. A null media throws when its
     * fields are read.
     */
    public I1.t_2 buildAppliedSettings(String captureId, String mediaKind, String cameraId, String recipeId, CaptureMedia media, FocalMetadata focalIdentity) {
        if (isBlank(captureId) || isBlank(cameraId) || !"photo".equals(mediaKind) && !"video".equals(mediaKind) && !"livePhoto".equals(mediaKind)) throw new IllegalArgumentException("Invalid capture contract identity");
        I1.t_2 root = JsonObjects.objectOf("$schema", "https://schemas.example/contracts/CaptureAppliedSettings.schema.json", "contractName", "CaptureAppliedSettings");
        root.putNumber("contractVersion", 1); root.putString("captureId", captureId); root.putString("platform", "android");
        root.putString("mediaKind", mediaKind); root.putString("cameraIdentifier", cameraId); root.putString("recipeIdentifier", recipeId);
        root.putString("deviceCameraId", (String) primaryValue);
        // Copies are edited, so repeated calls never change the stored requested and applied
        // values.
        I1.t_2 requested = ((I1.t_2) secondaryValue).deepCopy(), applied = ((I1.t_2) tertiaryValue).deepCopy();
        // physicalFocalLengthMm is backfilled from focalLengthMm only when it is missing and the
        // focal length is not I1.s_2.
        if (!applied.members.containsKey("physicalFocalLengthMm") && applied.members.containsKey("focalLengthMm") && !(applied.get("focalLengthMm") instanceof I1.s_2)) {
            // The copied focal length goes under the new key, so the two entries are independent.
            applied.putElement(applied.get("focalLengthMm").deepCopy(), "physicalFocalLengthMm");
        }
        // sampleCount feeds the canonical display focal length on both the requested and applied
        // sides.
        if (focalIdentity != null) {
            requested.putNumber("canonicalDisplayFocalLengthMm", focalIdentity.sampleCount);
            applied.putNumber("focalMetadataSchemaVersion", 1);
            applied.putNumber("measuredEquivalentFocalLengthMm", focalIdentity.focalLength);
            applied.putNumber("canonicalDisplayFocalLengthMm", focalIdentity.sampleCount);
            applied.putNumber("hardwareBaseDisplayZoomFactor", focalIdentity.pixelPitch);
            applied.putNumber("outputCropFactor", focalIdentity.minimumMagnification);
        }
        root.putElement(requested, "requested");
        // Applied and finalMedia each get their own dimensions object built from the same media
        // values.
        I1.t_2 dimensions = new I1.t_2(); dimensions.putNumber("width", media.width); dimensions.putNumber("height", media.height); applied.putElement(dimensions, "dimensions");
        applied.putString("orientation", media.path); applied.putBoolean("mirrored", media.flag); applied.putString("colorSpace", media.mimeType);
        root.putElement(applied, "applied");
        root.putElement(((I1.p_2) quaternaryValue).deepCopy(), "degradations");
        I1.t_2 media2 = new I1.t_2(), dimensions2 = new I1.t_2();
        dimensions2.putNumber("width", media.width); dimensions2.putNumber("height", media.height); media2.putElement(dimensions2, "dimensions");
        media2.putNumber("durationSeconds", media.durationSeconds); media2.putString("orientation", media.path); media2.putBoolean("mirrored", media.flag);
        media2.putString("mimeType", media.name); media2.putString("colorSpace", media.mimeType); media2.putString("codec", media.location);
        // The media's own metadata is copied before the calibration from tokenBytes is added as
        // exposureResolution. If both are absent, the metadata key is left out entirely.
        I1.t_2 metadata = media.metadata == null ? new I1.t_2() : media.metadata.deepCopy();
        I1.t_2 exposure = (I1.t_2) tokenBytes;
        if (exposure != null) metadata.putElement(exposure.deepCopy(), "exposureResolution");
        if (metadata.members.size() > 0) media2.putElement(metadata, "metadata");
        root.putElement(media2, "finalMedia");
        return root;
    }

    @Override
    public int a(int i) {
        // Size growth of a protected record body: content, one type byte and the size tag bytes,
        // e.g. size 16 and i 100 give 117, matching what d writes after its 5-byte header.
        return ((n3.b_2) ((G_2) secondaryValue).m).b + (i + 1);
    }

    @Override
    public boolean b() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public void c() throws IOException {
        // Rederives the encoder key and the tokenBytes nonce with the same responder flag the
        // constructor used for the encoder.
        G_2 keys = (G_2) primaryValue;
        u_2 state = ((z_2) keys.m).c();
        boolean responder = ((B_2) keys.m).a();
        deriveTrafficKeys(state, (G_2) tertiaryValue, (byte[]) tokenBytes, responder);
    }

    @Override
    public j4.k_2 d(long data, short iv, o_2 version, byte[] plaintext, int cipherId, int length) throws IOException {
        G_2 cipher = (G_2) tertiaryValue;
        int size = ((n3.b_2) cipher.m).b;
        cipher.b();
        // The record nonce is the sequence number XORed into the stored nonce.
        byte[] nonce = (byte[]) tokenBytes;
        // The sequence value goes into the last 8 bytes of a nonce-length buffer, which is then
        // combined with the stored encoder nonce.
        byte[] aad = new byte[nonce.length];
        T_2.w0(aad.length - 8, data, aad);
        F0.c_2.v(aad.length, nonce, aad);
        cipher.e(aad, 0, aad.length);
        // Header, content, type byte and tag, e.g. length 100 with size 16 gives 122 bytes.
        byte[] record = new byte[5 + size + 1 + length];
        // The outer header type is always 23; the real type is carried by the byte written after
        // the content.
        byte[] header = new byte[5]; header[0] = 23;
        T_2.x0(version, header, 1);
        // The header length field counts everything after the header, 117 in the example above.
        T_2.u0(header, size + 1 + length, 3);
        try {
            System.arraycopy(plaintext, cipherId, record, 5, length);
            record[5 + length] = (byte) iv;
            // The header is fed to the cipher before the content and type byte, so it is covered
            // by the tag written at 6 + length.
            cipher.e(header, 0, header.length);
            cipher.e(record, 5, length + 1);
            ((n3.b_2) cipher.m).a(record, 6 + length);
        } catch (RuntimeException error) {
            // Runtime failures become H_2 with code 80, keeping the original exception as the
            // cause.
            throw new H_2((short) 80, null, error);
        }
        return new j4.k_2(record, record.length, (short) 23);
    }

    @Override
    public i_2 e(long data, short iv, o_2 version, byte[] ciphertext, int length) throws IOException {
        G_2 cipher = (G_2) secondaryValue;
        int size = ((n3.b_2) cipher.m).b;
        // The body must be longer than the tag by at least one byte, since the inner type byte is
        // required; e.g. length 17 with size 16 leaves 1.
        int plainLength = length - size;
        if (plainLength < 1) throw new H_2((short) 50, null, null);
        cipher.b();
        // Uses the decoder nonce, mirroring d's nonce construction for the opposite direction.
        byte[] nonce = (byte[]) quaternaryValue;
        byte[] aad = new byte[nonce.length];
        T_2.w0(aad.length - 8, data, aad);
        F0.c_2.v(aad.length, nonce, aad);
        cipher.e(aad, 0, aad.length);
        // Here the outer header type comes from the caller, and the length field is the full body
        // length including the tag.
        byte[] header = new byte[5]; header[0] = (byte) iv;
        T_2.x0(version, header, 1);
        T_2.u0(header, length, 3);
        try {
            cipher.e(header, 0, 5);
            cipher.e(ciphertext, 5, plainLength);
            // The tag following the body is compared in constant time with cipher.k(); a mismatch
            // raises H_2 with code 20, as does any runtime failure below.
            if (!Arrays.constantTimeAreEqual(size, cipher.k(), 0, ciphertext, 5 + plainLength)) throw new H_2((short) 20, null, null);
        } catch (RuntimeException error) {
            throw new H_2((short) 20, null, error);
        }
        // Trailing zero bytes are padding; the last non-zero byte is the inner content type.
        while (--plainLength >= 0) {
            // For example, content "hi", type 23 and two zero bytes give plainLength 5; indexes 4
            // and 3 are zero, index 2 holds 23, so the content length returned is 2 at offset 5.
            if (ciphertext[5 + plainLength] != 0) return new i_2(5, plainLength, (short) (ciphertext[plainLength + 5] & 0xFF), ciphertext);
        }
        // A body of only zero bytes has no type byte and is rejected with code 10.
        throw new H_2((short) 10, null, null);
    }

    @Override
    public void f() throws IOException {
        // Uses the inverted responder flag, as the constructor did for the decoder.
        G_2 keys = (G_2) primaryValue;
        u_2 state = ((z_2) keys.m).c();
        boolean responder = !((B_2) keys.m).a();
        deriveTrafficKeys(state, (G_2) secondaryValue, (byte[]) quaternaryValue, responder);
    }

    @Override
    public void onBack() {
        ((EditorUpdateTask2) quaternaryValue).run();
    }

    /**
     * Keeps the RGB of the picked color and the alpha from secondaryValue; with no stored alpha,
     * -1 forces full opacity. For example, 0x80112233 with 0x40000000 stored gives 0x40112233. The
     * result goes into primaryValue[0] and is reported to the view in tokenBytes under the
     * tertiaryValue key.
     */
    @Override
    public void onItemSelected(int color) {
        int alpha = secondaryValue == null ? -1 : (Integer) secondaryValue;
        color = (color & 0xFFFFFF) | (alpha & ~0xFFFFFF);
        ((int[]) primaryValue)[0] = color;
        ((CollageEditorView) tokenBytes)
            .notifyEdit((String) tertiaryValue, CompactValue.colorOf(color), false);
    }

    /**
     * Lazily fills the package name and certificate hash slots and caches them, so later calls
     * skip the package lookup. A null hash stays empty and is retried on the next call.
     */
    public String j(Context context) throws RemoteException {
        if (TextUtils.isEmpty((String) secondaryValue)) {
            secondaryValue = context.getPackageName();
        }

        if (TextUtils.isEmpty((String) tertiaryValue)) {
            String packageName = (String) secondaryValue;

            PackageInfo packageInfo = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                // A missing package is logged and leaves the hash null instead of failing the
                // call.
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Signature[] arrayOfSignature = null;
            String signatureHash = null;

            if (packageInfo != null) {
                arrayOfSignature = packageInfo.signatures;
            }

            if (arrayOfSignature != null) {
                if (arrayOfSignature.length > 0) {
                    // Only the first signature is hashed with SHA-1.
                    byte[] certData = arrayOfSignature[0].toByteArray();
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                        if (messageDigest != null) {
                            byte[] digest = messageDigest.digest(certData);
                            StringBuilder hexBuilder = new StringBuilder();
                            for (byte b : digest) {
                                // OR-ing 0x100 forces three hex digits so substring keeps a
                                // leading zero, e.g. byte 0x0A becomes "10a" and then "0a".
                                String hex = Integer.toHexString(b & 0xFF | 0x100).substring(1, 3);
                                hexBuilder.append(hex);
                            }
                            signatureHash = hexBuilder.toString();
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }

            tertiaryValue = signatureHash;
        }

        k0.c_2 openIdInterface = (k0.c_2) primaryValue;
        String packageName = (String) secondaryValue;
        String signatureHash = (String) tertiaryValue;
        k0.a_2 proxy = (k0.a_2) openIdInterface;

        // Both parcels are recycled in the finally block even when the transaction throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;

        try {
            // The request holds the interface token, the package name, the hash and the literal
            // "OUID", sent as transaction code 1.
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            data.writeString(packageName);
            data.writeString(signatureHash);
            data.writeString("OUID");
            proxy.a.transact(1, data, reply, 0);
            // A remote exception written in the reply is rethrown here before the string is read.
            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }

        // A null or empty reply becomes "", so callers never receive null.
        return TextUtils.isEmpty(result) ? "" : result;
    }

    public BigInteger computeSharedSecret(BigInteger otherPublicKey) throws d3.c_2, IOException {

        BigInteger p = (BigInteger) primaryValue;
        BigInteger ZERO = f3.a_2.a;
        // The public value is reduced modulo p, and a value that reduces to f3.a_2.a is rejected
        // before any slot is changed.
        BigInteger y = otherPublicKey.mod(p);
        if (y.equals(ZERO)) {
            throw new d3.c_2("Invalid public value: 0");
        }

        // The reduced value is stored before the further steps run.
        tertiaryValue = y;
        quaternaryValue = f3.a_2.a(
                (d3.k_2) tokenBytes,
                (BigInteger) primaryValue,
                null,
                y
        );

        BigInteger yPlus1 = f3.a_2.a(
                (d3.k_2) tokenBytes,
                (BigInteger) primaryValue,
                (BigInteger) primaryValue,
                (BigInteger) secondaryValue
        );

        BigInteger exponent = ((BigInteger) quaternaryValue).multiply(null).add(null);

        BigInteger base = ((BigInteger) secondaryValue).modPow(null, (BigInteger) primaryValue).multiply(yPlus1).mod((BigInteger) primaryValue);

        BigInteger u = ((BigInteger) tertiaryValue).subtract(base).mod((BigInteger) primaryValue);

        return u.modPow(exponent, (BigInteger) primaryValue);
    }

    public WorkspaceSession resolveActivePanel() throws IOException {
        // A held session is returned as a copy, so caller edits do not touch it. Without one, the
        // activity's loaded project is loaded, or quaternaryValue when none is loaded.
        WorkspaceSession panel = (WorkspaceSession) tertiaryValue;
        if (panel == null) {
            ImageStudioActivity activity = (ImageStudioActivity) tokenBytes;
            ProjectStore store = activity.projectStore;
            StudioHistoryEntry project = activity.loadedProject;
            if (project == null) project = (StudioHistoryEntry) quaternaryValue;
            return store.loadWorkspaceSession(project);
        }
        return panel.copy();
    }

    /**
     * A session's scroll map is keyed by panelKey, and the fallback map in tertiaryValue by
     * joinKey. Missing values read as 0 and negative stored values as 0.
     */
    public int getIntValue(String scope, String key) {
        WorkspaceSession panel = (WorkspaceSession) tokenBytes;
        if (panel != null) {
            Integer stored = (Integer) panel.optionScrollByDetail.get(WorkspaceSession.panelKey(scope, key));
            if (stored != null) return Math.max(0, stored);
        } else {
            Integer stored = (Integer) ((LinkedHashMap) tertiaryValue).get(joinKey(scope, key));
            if (stored != null) return Math.max(0, stored);
        }
        return 0;
    }

    public String getStringValue(String scope, String key, String defaultValue) {
        // Known mask types return their normalized form before any storage is consulted, whatever
        // the scope.
        if (MaskTools.isKnownType(key)) {
            return MaskTools.normalizeBackgroundType(key);
        }
        WorkspaceSession panel = (WorkspaceSession) tokenBytes;
        if (panel != null) {
            String stored = (String) panel.quickActionByDetail.get(WorkspaceSession.panelKey(scope, key));
            if (stored != null) {
                return stored;
            }
        } else {
            String stored = (String) ((LinkedHashMap) quaternaryValue).get(joinKey(scope, key));
            if (stored != null) {
                return stored;
            }
        }
        // Returned when neither storage has an entry; a stored value is returned as-is.
        return defaultValue;
    }

    /**
     * Negative values are stored as 0. With a session the value goes into its per-detail scroll map
     * and the session is touched. Otherwise only the in-memory map changes.
     */
    public void putIntValue(int value, String scope, String key) {
        WorkspaceSession panel = (WorkspaceSession) tokenBytes;
        if (panel != null) {
            panel.optionScrollByDetail.put(WorkspaceSession.panelKey(scope, key), Math.max(0, value));
            panel.touch();
        } else {
            ((LinkedHashMap) tertiaryValue).put(joinKey(scope, key), Math.max(0, value));
        }
    }

    /**
     * With a session the value must be a known quick action before it is stored. Without
     * one, a null value is ignored and the existing entry is kept.
     */
    public void putStringValue(String scope, String key, String value) {
        WorkspaceSession panel = (WorkspaceSession) tokenBytes;
        if (panel != null) {
            AbstractMap values = panel.quickActionByDetail;
            String scopedKey = WorkspaceSession.panelKey(scope, key);
            // Validation runs before the put, so the session map is written only after the value
            // has been checked.
            WorkspaceSession.validateQuickAction(value);
            values.put(scopedKey, value);
            panel.touch();
        } else if (value != null) {
            ((LinkedHashMap) quaternaryValue).put(joinKey(scope, key), value);
        }
    }

    /**
     * A null scope is ignored. With a session the choice is delegated; otherwise a null panel
     * removes the scope, and an unknown panel throws without changing the map.
     */
    public void setVisiblePanel(String scope, String panel) {
        if (scope == null) {
            return;
        }
        WorkspaceSession session = (WorkspaceSession) tokenBytes;
        if (session != null) {
            session.setSecondary(scope, panel);
        } else {
            Map<String, String> map = (LinkedHashMap) primaryValue;
            if (panel == null) {
                map.remove(scope);
                return;
            }
            if (!PanelCatalog.hasSubPanel(scope, panel)) {
                throw new IllegalArgumentException("Unknown visible panel secondary");
            }
            map.put(scope, panel);
        }
    }

    public CaptureProfile(KeyEvent.Callback callback, Object first, Object second, Object third, Object fourth) {
        // The callback goes into the last slot, while the four other values keep their order in
        // the first four.
        tokenBytes = callback;
        primaryValue = first;
        secondaryValue = second;
        tertiaryValue = third;
        quaternaryValue = fourth;
    }

    public CaptureProfile(G_2 context, G_2 decoder, G_2 encoder) throws IOException {
        u_2 state = context.G();
        o_2 version = state.J;
        // Only versions accepted by o_2.g are allowed; any other raises H_2 with code 80 before
        // any slot is set.
        if (!o_2.g.j(version.d())) {
            throw new H_2((short) 80, null, null);
        }
        primaryValue = context;
        secondaryValue = decoder;
        tertiaryValue = encoder;
        // Each nonce array is sized to its own cipher's b value, which deriveTrafficKeys fills.
        byte[] decodeNonce = new byte[((n3.b_2) decoder.m).b];
        quaternaryValue = decodeNonce;
        byte[] encodeNonce = new byte[((n3.b_2) encoder.m).b];
        tokenBytes = encodeNonce;
        boolean responder = ((B_2) context.m).a();
        // The decoder uses the inverted responder flag and the encoder the flag itself, so one
        // side's encoder keys match the other side's decoder keys.
        deriveTrafficKeys(state, decoder, decodeNonce, !responder);
        deriveTrafficKeys(state, encoder, encodeNonce, responder);
    }

    /**
     * Used by parsePaymentResponse to hold the order ID, attempt ID, mode, payload and launch URL
     * in slot order.
     */
    public CaptureProfile(Object first, Serializable second, Serializable third, Object fourth, Serializable fifth) {
        primaryValue = first;
        secondaryValue = second;
        tertiaryValue = third;
        quaternaryValue = fourth;
        tokenBytes = fifth;
    }

    public CaptureProfile(String deviceCameraId, I1.t_2 requested, I1.t_2 applied, I1.p_2 degradations, I1.t_2 calibration) {
        // Only null or empty IDs are rejected; whitespace is accepted here.
        if (deviceCameraId == null || deviceCameraId.length() == 0) {
            throw new IllegalArgumentException("Device camera identifier is required");
        }
        primaryValue = deviceCameraId;
        // Deep copies mean later changes to the caller's values do not reach this instance; a null
        // calibration stays null.
        secondaryValue = requested.deepCopy();
        tertiaryValue = applied.deepCopy();
        quaternaryValue = degradations.deepCopy();
        tokenBytes = calibration == null ? null : calibration.deepCopy();
    }

    public CaptureProfile(String recipeId, String projectCameraId, String backendCode, String presetId) throws IOException {
        // Each value is checked before it is stored, so a failure leaves later slots unset.
        Fingerprints.requireNonBlank(recipeId, "recipe identifier");
        primaryValue = recipeId;
        Fingerprints.requireNonBlank(projectCameraId, "project camera ID");
        secondaryValue = projectCameraId;
        Fingerprints.requireNonBlank(backendCode, "active internal backend code");
        tertiaryValue = backendCode;
        Fingerprints.requireNonBlank(presetId, "pipeline preset ID");
        quaternaryValue = presetId;
        // Values are separated by newlines after a fixed prefix and end with a trailing newline,
        // so ("ab", "c") and ("a", "bc") hash differently as long as no value contains a newline.
        tokenBytes = Fingerprints.computeFingerprint("recipe132-profile-identity-v2\n" + recipeId + "\n" + projectCameraId + "\n" + backendCode + "\n" + presetId + "\n");
    }

    /**
     * Leaves every slot null for callers that fill the fields directly.
     */
    public CaptureProfile() {}
}
