/*
 * Runnable run against an ExposureOverlay, where mode picks one of three actions on its
 * CameraController. Mode 0 switches between automatic exposure and the overlay's manual ISO and
 * shutter. Mode 1 steps the shutter angle to the next preset and derives the exposure time from
 * it. Any other mode switches between automatic focus and the overlay's manual focus value.
 * Controller fields are changed while holding the controller's monitor, and the overlay is then
 * refreshed.
 */
package app.camera;

import android.hardware.camera2.CaptureResult;

public final class ControllerTask implements Runnable {
    public final int mode;
    public final ExposureOverlay controller;

    public ControllerTask(ExposureOverlay exposureOverlay, int n) {
        this.mode = n;
        this.controller = exposureOverlay;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final ExposureOverlay controller4 = this.controller;
                // Nothing happens, not even a refresh, when the capabilities report exposure
                // control as unsupported.
                if (controller4.exposureConfig.supported) {
                    if (controller4.isIsoEnabled()) {
                        final CameraController controller5 = controller4.controller;
                        // Sensitivity, exposure time and shutter angle are cleared together under
                        // the controller lock, so a reader holding the same lock never sees a
                        // half-reset manual setting before auto exposure is reapplied.
                        synchronized (controller5) {
                            controller5.sensitivity = null;
                            controller5.exposureTime = null;
                            controller5.shutterAngle = null;
                            controller5.applyAutoExposure();
                            controller5.updatePreview();
                        }
                    } else {
                        controller4.controller.applyExposure(controller4.isoValue, controller4.shutterSeconds, null);
                    }
                    controller4.refresh();
                }
                return;
            }
            case 1: {
                final ExposureOverlay controller2 = this.controller;
                final Double value = (Double) controller2.getState().angleOverride;
                double doubleValue;
                if (value != null) {
                    doubleValue = value.doubleValue();
                } else {
                    // Without an override, the angle is derived from exposure time and step count
                    // and capped at 360. For example, 1/48 s at 24 gives 1/48 × 24 × 360 = 180.
                    doubleValue = Math.min(360.0, controller2.shutterSeconds * controller2.stepCount * 360.0);
                }
                // Pick the preset angle closest to the current one, then step to the next preset
                final double[] shutterAngles = ExposureOverlay.SHUTTER_ANGLES;
                int i = 0;
                int j = 0;
                double min = Double.MAX_VALUE;
                // The loop and the modulo below assume SHUTTER_ANGLES holds at least six entries.
                // Ties keep the earlier index, and stepping on from the last preset wraps to the
                // first.
                while (i < 6) {
                    final double abs = Math.abs(shutterAngles[i] - doubleValue);
                    if (abs < min) {
                        j = i;
                        min = abs;
                    }
                    ++i;
                }
                final CameraController controller3 = controller2.controller;
                final double n = shutterAngles[(j + 1) % 6];
                final int stepCount = controller2.stepCount;
                synchronized (controller3) {
                    final CameraCapabilities exposureConfig = controller3.exposureConfig;
                    if (controller3.exposureAdjustable && exposureConfig.supported) {
                        final CacheHolder cacheHolder = controller3.cacheHolder;
                        boolean busy;
                        // Locks are taken controller first, then its cacheHolder. The angle change
                        // is dropped while the snapshot's flags are non-zero.
                        synchronized (cacheHolder) {
                            busy = ((ParamsSnapshot) cacheHolder.host).flags != 0;
                        }
                        if (!busy) {
                            Integer lastIso;
                            if (controller3.lastResult == null) {
                                lastIso = null;
                            } else {
                                lastIso = controller3.lastResult.get(CaptureResult.SENSOR_SENSITIVITY);
                            }
                            int n2;
                            // ISO falls back from the manual value, to the last capture result, to
                            // 100, so an angle change keeps the current sensitivity.
                            if (controller3.sensitivity != null) {
                                n2 = controller3.sensitivity.intValue();
                            } else if (lastIso != null) {
                                n2 = lastIso.intValue();
                            } else {
                                n2 = 100;
                            }
                            final long minExposureNs = exposureConfig.minExposureNs;
                            final long maxExposureNs = exposureConfig.maxExposureNs;
                            double finite;
                            if (Double.isFinite(n)) {
                                finite = n;
                            } else {
                                finite = 180.0;
                            }
                            // The angle is clamped to 1–360 and turned into a fraction of a second
                            // per step: 180 at a step count of 24 gives 180 / 8640 ≈ 0.0208 s.
                            // clampDuration then fits it into the min/max exposure range, and its
                            // nanosecond result is divided by 1e9 for applyExposure.
                            final double fraction = Math.max(1.0, Math.min(360.0, finite)) / (Math.max(1, stepCount) * 360.0);
                            final long exposureNs = CameraPhotoUtils.clampDuration(fraction, minExposureNs, maxExposureNs);
                            controller3.applyExposure(n2, Math.max(0L, exposureNs) / 1.0E9, n);
                        }
                    }
                }

                // Both refreshes run even when the change was skipped, so the overlay re-reads
                // whatever the controller now holds.
                controller2.refreshValues(false);
                controller2.refresh();
                return;
            }
            default: {
                final ExposureOverlay controller = this.controller;
                // Focus counterpart of mode 0. The enabled case clears focusDistance and updates
                // the preview under the lock; otherwise the overlay's focusValue is applied.
                // Unsupported focus does nothing.
                if (controller.exposureConfig.hasFocus) {
                    if (controller.isFocusEnabled()) {
                        final CameraController focusController = controller.controller;
                        synchronized (focusController) {
                            focusController.focusDistance = null;
                            focusController.updatePreview();
                        }
                    } else {
                        controller.controller.applyFocus(controller.focusValue);
                    }
                    controller.refresh();
                }
                return;
            }
        }
    }
}
