/*
 * Builds the per-request Camera2 parameters for a preview session. applyRequestSettings resolves
 * an OverlayState through the capabilities object, then writes AE mode and lock, exposure
 * compensation, white balance, zoom or crop, AF/AE metering regions and optional manual ISO,
 * shutter and focus onto a CaptureRequest.Builder; applyFlashMode separately picks the AE and
 * flash modes. Fields that other threads may write are volatile and are read once into locals, so
 * a single request uses one consistent value. The white-balance request state is replaced under
 * this object's monitor and is logged only when the builder's AWB mode changes. clearPendingParams
 * swaps the pending ParamsSnapshot for an empty one under its holder's lock, and scheduleRedraw
 * uses sensorCallback.locked so a redraw that is already posted is not posted again.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.TextureView;

import model.ValueHolder;
import app.sheet.DispatchRunnable;
import util.CoordinateMapper;

//#############################################################
//##                 Camera2 预览共用逻辑                     ##
//#############################################################
public abstract class Camera2Preview extends BaseCameraSession {

    /**
     * When null, applyRequestSettings returns without touching the builder.
     */
    public volatile CameraCapabilities3 capabilities;
    // AE may follow the snapshot's lock flag; when false AE stays locked
    public volatile boolean aeUnlockAllowed = true;
    /**
     * Latest preview-frame statistics; read only to correct exposure compensation on the preview's
     * own requestBuilder.
     */
    public volatile PreviewStats previewStats;
    /**
     * Last white-balance request state; read and replaced only inside synchronized(this) in
     * applyRequestSettings.
     */
    public WbRequestState wbState;
    /**
     * Pre-incremented before use, so the first generation handed out is 1.
     */
    public long nextGeneration;
    /**
     * When true, CONTROL_AWB_LOCK follows snapshot flag 1; when false the key is left unset.
     */
    public volatile boolean awbLock;
    /**
     * Clamp range for CONTROL_ZOOM_RATIO; null forces the crop-rectangle fallback.
     */
    public volatile Range<Float> zoomRatioRange;
    // Base zoom ratio of the open lens; settings.scale multiplies it
    public volatile ValueHolder eventListener;
    /**
     * Normalized metering coordinates that replace the overlay offsets while recording, and only
     * when both X and Y are non-null.
     */
    public volatile Float lockedMeteringX;
    public volatile Float lockedMeteringY;
    /**
     * This field and the next two are read only by applyFlashMode to choose between plain AE, auto
     * flash and single flash.
     */
    public boolean hasFlashUnit;
    public boolean forceFlashOnAuto;
    public boolean autoFlashSupported;

    public Camera2Preview(CameraBaseActivity host, TextureView view, CameraBaseActivity secondaryHost) {
        super(host, view, secondaryHost);
    }

    // 使用初始快照应用请求参数
    public final void applySettings(CaptureRequest.Builder builderToApply, OverlayState settings, boolean includePostRedraw) {
        // Delegates with ParamsSnapshot.empty() in place of the pending snapshot that
        // clearPendingParams takes from cacheHolder.
        applyRequestSettings(builderToApply, settings, includePostRedraw, ParamsSnapshot.empty());
    }

    // 应用针对单次请求的相机参数（焦点、曝光补偿、白平衡等）到 CaptureRequest.Builder
    // 说明：此方法将 OverlayState 解析为实际应用的参数并写入 builderToApply
    public final void applyRequestSettings(CaptureRequest.Builder builderToApply, OverlayState settings, boolean includePostRedraw, ParamsSnapshot snapshot) {
        // Capabilities are read once so that a concurrent replacement cannot mix two objects
        // within one request; any null argument leaves the builder unchanged.
        CameraCapabilities3 ch = capabilities;
        if (builderToApply == null || ch == null || settings == null) return;

        // 解析请求实际使用的参数
        settings = ch.resolveRequest(settings);

        // API 31+ 关闭旋转裁剪
        if (flashSupported && Build.VERSION.SDK_INT >= 31) {
            // Also requires flashSupported; the key is only written on API 31+, and 0 requests no
            // rotate-and-crop.
            builderToApply.set(CaptureRequest.SCALER_ROTATE_AND_CROP, 0);
        }

        // 设置基础模式
        builderToApply.set(CaptureRequest.CONTROL_MODE, 1);
        // Standard Camera2 values: CONTROL_MODE 1 is AUTO and AE mode 1 is ON; the manual-exposure
        // block below may later overwrite the AE mode with 0 (OFF).
        builderToApply.set(CaptureRequest.CONTROL_AE_MODE, 1);

        // **************** 曝光锁定逻辑 (AE Lock) ******************
        if (previewRunning) {
            // 锁条件：快照标志位 2，或录制中且未在拍摄；不允许解锁时始终锁定
            boolean shouldLock = MediaExporter.hasFlag(snapshot.flags, 2) || (recording && !capturing);
            // Example: with aeUnlockAllowed false the lock is true whatever the snapshot says;
            // otherwise it locks on flag 2, or while recording when no capture is in progress.
            builderToApply.set(CaptureRequest.CONTROL_AE_LOCK, !aeUnlockAllowed || shouldLock);
        }

        // 设置基础 EV (Exposure Value)
        builderToApply.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, settings.index);

        // 预览请求：根据预览帧统计修正曝光补偿
        CameraCapabilities3 currentCapabilities = capabilities;
        // Statistics are read once so that the null check and the estimate use the same object.
        PreviewStats currentManualImageData = previewStats;
        // The correction applies only to the shared preview builder, not to other builders passed
        // in, and only when every listed condition holds, including a live previewReader.
        if (builderToApply == requestBuilder &&
            !includePostRedraw &&
            !sessionReady &&
            lensShading &&
            previewReader != null &&
            currentManualImageData != null &&
            currentCapabilities != null) {
            // Range bounds are cast to Integer, so exposureRange must hold Integer bounds, or this
            // throws ClassCastException.
            ExposureEstimate estimate = PixelUtils.estimateExposure(
                true,
                currentManualImageData,
                currentCapabilities.supportsExposureCompensation(),
                currentCapabilities.exposureStep,
                (Integer) currentCapabilities.exposureRange.getLower(),
                (Integer) currentCapabilities.exposureRange.getUpper()
            );
            // An invalid estimate keeps the compensation from settings.index that was written
            // above.
            if (estimate.isValid()) {
                builderToApply.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, estimate.compensation);
            }
        }

        // 白平衡模式
        builderToApply.set(CaptureRequest.CONTROL_AWB_MODE, settings.level);

        // 获取 Capture Request 的 value
        Integer awbValue = builderToApply.get(CaptureRequest.CONTROL_AWB_MODE);

        // 白平衡请求状态同步
        synchronized(this) {
            WbRequestState state = wbState;
            // 初始化状态（如未生成）
            if (state == null) {
                // Only the generation is consumed here; the new state is stored below.
                long gen = ++nextGeneration;
                // Its captureRequestMode is null, so the change check below always passes and this
                // fresh state is always stored and logged.
                state = new WbRequestState(gen, null,
                    settings.label,   // 来自 OverlayState
                    settings.level,   // 来自 OverlayState
                    null, null);
            }
            // 如果 Capture Request 的白平衡模式变更
            if (state.captureRequestMode == null || !state.captureRequestMode.equals(awbValue)) {
                // Keeps generation, workflow camera, requested and policy values, records the new
                // AWB mode and clears the last argument.
                state = new WbRequestState(
                    state.generation,       // generation
                    state.workflowCamera,   // workflow_camera (保持原有的)
                    state.requested,        // requested
                    state.policyMode,       // policy_mode
                    awbValue,               // capture_request_mode
                    null
                );
                // Stored and logged only on a mode change, so repeated requests with the same AWB
                // mode produce one log line.
                wbState = state;
                Log.i("MMWhiteBalanceCamera2", "event=request_submitted generation=" + state.generation +
                    " camera_id=" + outputPath + " workflow_camera=" + state.workflowCamera +
                    " requested=" + state.requested + " policy_mode=" + state.policyMode +
                    " capture_request_mode=" + awbValue);
            }
        }
        if (awbLock) {
            builderToApply.set(CaptureRequest.CONTROL_AWB_LOCK, MediaExporter.hasFlag(snapshot.flags, 1));
        }

        // 数码变焦：API 30+ 直接设置 ZOOM_RATIO
        ValueHolder fCont = eventListener;
        // Base zoom of the open lens; settings.scale multiplies it on the API 30+ path.
        Float fVal = fCont == null ? null : (Float) fCont.value;
        Range<Float> zoomRange = this.zoomRatioRange;
        Rect cropRect = null;

        // ZOOM_RATIO is used only on API 30+ with both a base zoom and a range; otherwise the crop
        // fallback below runs.
        if (Build.VERSION.SDK_INT >= 30 && fVal != null && zoomRange != null) {
            // 计算最终变焦比例
            float finalZoomRatio = fVal * settings.scale;
            // 限制在硬件支持的范围内
            finalZoomRatio = Math.max(zoomRange.getLower(), Math.min(zoomRange.getUpper(), finalZoomRatio));

            // Example: base 2.0 × scale 3.0 = 6.0, clamped to 5.0 if the range upper bound is 5.0.
            builderToApply.set(CaptureRequest.CONTROL_ZOOM_RATIO, finalZoomRatio);

            // 使用基础裁剪区域（ZOOM_RATIO 会在此基础上进行裁剪）
            cropRect = ch.activeArray;
            if (cropRect != null) {
                // With ZOOM_RATIO the crop region stays at the full active array, so cropRect
                // later equals the sensor area used for metering.
                builderToApply.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            }
        } else {
            // 如果不支持 ZOOM_RATIO 或者未初始化，执行兼容性回退逻辑 (物理裁剪)
            cropRect = ch.activeArray;
            float zoomVal = settings.scale;
            // Scales at or below 1.0001 keep the full active array, so the crop never zooms out.
            if (cropRect != null && !(zoomVal <= 1.0001f)) {
                // Example: a 4000×3000 array at scale 2.0 gives a 2000×1500 rectangle centred on
                // the array; each side is at least 2 px.
                int cw = Math.max(2, Math.round(cropRect.width() / zoomVal));
                int ch2 = Math.max(2, Math.round(cropRect.height() / zoomVal));
                int l = cropRect.centerX() - cw / 2;
                int t = cropRect.centerY() - ch2 / 2;
                cropRect = new Rect(l, t, l + cw, t + ch2);
            }
            if (cropRect != null) {
                builderToApply.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            }
        }

        // 录制中使用锁定的测光坐标
        Float lockedX = lockedMeteringX;
        Float lockedY = lockedMeteringY;
        if (recording && lockedX != null && lockedY != null) {
            // Only the offsets change; index, scale and level stay the same, so metering follows
            // the locked point during recording.
            settings = settings.withValues(settings.index, settings.scale, settings.level, lockedX, lockedY);
        }

        // 触控测光区域（AF/AE）：MeteringRectangle 权重为 1000
        MeteringRectangle meteringNorm = null;
        Float xKey = settings.offsetX;
        Float yKey = settings.offsetY;

        Rect sensorActive = ch.activeArray;
        // Metering regions are built only when the active array and both offsets are present;
        // otherwise neither AF nor AE regions are written.
        if (sensorActive != null && xKey != null && yKey != null) {
            // 优先使用应用后的裁剪区域
            Rect region = cropRect == null ? sensorActive : cropRect;
            // 坐标计算基于像素（在 crop 矩形中定位）
            int px = region.left + Math.round(region.width() * xKey);
            int py = region.top + Math.round(region.height() * yKey);
            final float regionWeight = 0.1f;
            // The side lengths come from CoordinateMapper.scaledSize with factor 0.1 and 2 as its
            // third argument.
            int rw = CoordinateMapper.scaledSize(region.width(), regionWeight, 2);
            int rh = CoordinateMapper.scaledSize(region.height(), regionWeight, 2);
            // Clamps the rectangle inside the region; a touch at the far left gives rl =
            // region.left instead of a negative offset.
            int rl = Math.max(region.left, Math.min(region.right - rw, px - rw / 2));
            int rt = Math.max(region.top, Math.min(region.bottom - rh, py - rh / 2));
            meteringNorm = new MeteringRectangle(rl, rt, rw, rh, 1000);
        }
        // 判断是否设置 AF 区域（若硬件不支持 AF 区域则只设置 AF 模式）
        boolean setAfRegion = meteringNorm != null && ch.afRegionsSupported;

        if (setAfRegion) {
            builderToApply.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringNorm});
            // AF mode 1 is AUTO; afModeAlternate is used only for post-redraw requests while focus
            // is locked.
            builderToApply.set(CaptureRequest.CONTROL_AF_MODE,
                (includePostRedraw && focusLocked) ? ch.afModeAlternate : 1);
        } else {
            // Without a region, requests that are not post-redraw use the capability default AF
            // mode.
            builderToApply.set(CaptureRequest.CONTROL_AF_MODE,
                includePostRedraw ? (focusLocked ? ch.afModeAlternate : 1) : ch.afModeDefault);
        }

        // 若可用，也设置 AE 区域
        if (meteringNorm != null && ch.aeRegionsSupported) {
            builderToApply.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringNorm});
        }

        // 手动参数覆盖模式 (Manual / Exposure Adjustable)
        // 逻辑：如果处于手动模式，并且已有 ISO 和快门值，则使用手动曝光参数
        if (exposureAdjustable) {
            CameraCapabilities cap = exposureConfig;
            Integer cachedIso = sensitivity;
            Long cachedExp = exposureTime;

            // Manual AE applies only when supported and both cached values exist. ISO is clamped
            // between the smaller and larger cap, so swapped limits still work; exposure has a 1
            // ns floor. Example: ISO 6400 with caps 100..3200 sends 3200.
            if (cap.supported && cachedIso != null && cachedExp != null) {
                // 将 AE 模式设为 Off (关闭自动曝光)
                builderToApply.set(CaptureRequest.CONTROL_AE_MODE, 0);
                if (previewRunning) {
                    // With AE off, any lock written earlier is cleared.
                    builderToApply.set(CaptureRequest.CONTROL_AE_LOCK, false);
                }

                // 设置 EV 补偿为 0
                builderToApply.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

                // 设置 ISO
                builderToApply.set(CaptureRequest.SENSOR_SENSITIVITY,
                    Math.max(Math.min(cap.minIso, cap.maxIso), Math.min(Math.max(cap.minIso, cap.maxIso), cachedIso)));

                // 设置曝光时间
                builderToApply.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                    Math.max(Math.max(1L, Math.min(cap.minExposureNs, cap.maxExposureNs)),
                            Math.min(Math.max(Math.max(1L, Math.min(cap.minExposureNs, cap.maxExposureNs)),
                            Math.max(cap.minExposureNs, cap.maxExposureNs)), cachedExp)));
            }

            // 设置手动对焦距离
            Float cachedFocus = focusDistance;
            // Manual focus overrides whatever AF mode was set above: trigger 0 is IDLE and mode 0
            // is OFF.
            if (cap.hasFocus && cachedFocus != null) {
                builderToApply.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
                builderToApply.set(CaptureRequest.CONTROL_AF_MODE, 0);
                // LENS_FOCUS_DISTANCE is in diopters: the clamped value 0 maps to minFocusDistance
                // and 1 to 0 (infinity); a non-finite value uses 0.5. Example: min 10, value 0.25
                // gives 7.5.
                builderToApply.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    cap.minFocusDistance > 0.0f && Float.isFinite(cap.minFocusDistance) ?
                    (1.0f - (Float.isFinite(cachedFocus) ? Math.max(0.0f, Math.min(1.0f, cachedFocus)) : 0.5f)) * cap.minFocusDistance : 0.0f);
            }
        }
    }

    // 在请求 Builder 中设置闪光与自动曝光模式；手动曝光时关闭两者
    public final void applyFlashMode(CaptureRequest.Builder builder, int flashSetting) {
        Integer on = 1;
        Integer off = 0;
        // Manual exposure counts here without checking exposureConfig.supported.
        boolean manualExposure = exposureAdjustable && sensitivity != null && exposureTime != null;
        // 1: 普通自动曝光, 2: 自动闪光, 3: 强制单次闪光
        int mode = 1;
        if (hasFlashUnit && !manualExposure) {
            // flashSetting is clamped to 0..2, so 5 behaves like 2 (single flash); 0, or no flash
            // unit, keeps mode 1.
            int level = Math.max(0, Math.min(2, flashSetting));
            if (level == 2) {
                mode = 3;
            } else if (level == 1) {
                // forceFlashOnAuto wins over autoFlashSupported; auto without support falls back
                // to mode 1.
                if (forceFlashOnAuto) {
                    mode = 3;
                } else if (autoFlashSupported) {
                    mode = 2;
                }
            }
        }
        if (manualExposure) {
            // Manual exposure switches off both AE and flash and leaves the AE lock as it is.
            builder.set(CaptureRequest.CONTROL_AE_MODE, off);
            builder.set(CaptureRequest.FLASH_MODE, off);
            return;
        }
        if (mode == 3) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, on);
            // FLASH_MODE 1 is SINGLE.
            builder.set(CaptureRequest.FLASH_MODE, on);
            if (previewRunning) {
                // While the preview runs, this overrides any AE lock written by
                // applyRequestSettings on the same builder.
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            }
        } else if (mode == 2) {
            // AE mode 2 is ON_AUTO_FLASH, so the device decides whether to fire; FLASH_MODE stays
            // OFF.
            builder.set(CaptureRequest.CONTROL_AE_MODE, 2);
            builder.set(CaptureRequest.FLASH_MODE, off);
            if (previewRunning) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            }
        } else {
            // Mode 1 does not touch the AE lock.
            builder.set(CaptureRequest.CONTROL_AE_MODE, on);
            builder.set(CaptureRequest.FLASH_MODE, off);
        }
    }

    // 取出并重置待应用的参数快照；有标志位且需要时投递刷新任务
    public final void clearPendingParams(boolean notify) {
        CacheHolder holder = cacheHolder;
        int flags;
        synchronized (holder) {
            // The swap happens under the holder's monitor, so a concurrent writer cannot slip in
            // between read and reset.
            ParamsSnapshot previous = (ParamsSnapshot) holder.host;
            holder.host = ParamsSnapshot.empty();
            flags = previous.flags;
        }
        // The post depends only on the flags; with no handler the snapshot is still cleared, but
        // nothing is posted.
        if (notify && flags != 0) {
            Handler h = handler;
            if (h != null) {
                h.post(new DispatchRunnable(18, this));
            }
        }
    }

    // 数组中是否含有 0
    public static boolean containsZero(int[] arr) {
        // Null and empty arrays both give false.
        if (arr == null) return false;
        for (int v : arr) if (v == 0) return true;
        return false;
    }

    @Override
    public final void releaseResources() {
        CaptureRequest.Builder builder = requestBuilder;
        // Returns early without calling onClosed when there is no builder, session or overlay
        // state.
        if (builder == null || previewSession == null) return;
        OverlayState settings = getStateHolder();
        if (settings == null) return;
        // includePostRedraw is true whenever a requestId is set.
        applySettings(builder, settings, requestId != null);
        onClosed();
    }

    // 延迟 16ms 投递重绘；已投递时不重复投递
    public final synchronized void scheduleRedraw() {
        Handler h = handler;
        // Nothing is posted while active or before a handler exists.
        if (h == null || active) return;
        synchronized (sensorCallback) {
            // The flag is checked and set in one synchronized block, so two callers cannot both
            // post.
            if (sensorCallback.locked) return;
            sensorCallback.locked = true;
        }
        // postDelayed returns false when the looper is quitting; the flag is reset then, so a
        // later call can try again.
        boolean queued = h.postDelayed(secondaryUpdater, 16L);
        if (!queued) {
            synchronized (sensorCallback) {
                sensorCallback.locked = false;
            }
        }
    }
}
