/*
 * Runs a full-screen camera preview and hands frames to a QR decoder, finishing with an error
 * result if the camera is unavailable or permission is refused. onCreate builds the views and a
 * worker thread, and startCamera opens the back-facing camera (or the first listed one), with
 * camera callbacks and frame delivery on that thread. The camera device, capture session and image
 * reader are shared fields: startCamera refuses to run while any of them is set, and releaseCamera
 * clears them on pause or destroy. decodeQrCode is a static helper that tries four 90-degree
 * orientations of a luminance frame.
 */
package com.mm.camera;

import app.input.CallbackDispatcher;
import app.input.ClickActionListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;

import com.google.zxing.common.HybridBinarizer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraPhotoUtils;
import app.camera.FrameCaptureListener;
import app.camera.LocalizedActivity;
import app.camera.PermissionRequester;
import app.camera.PreviewSurfaceListener;
import app.camera.QrCameraStateCallback;

public final class QrScannerActivity extends LocalizedActivity {
    public static final int DEFAULT_FLAG = 0;

    public static final int FLAG_NONE = 0;

    public TextureView previewView;
    public TextView messageView;
    public TextView closeButton;
    public FrameLayout.LayoutParams messageParams;
    public FrameLayout.LayoutParams closeParams;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    /**
     * Declared volatile because frame and camera callbacks run on the worker thread while
     * lifecycle methods run on the main thread.
     */
    public volatile long lastScanTime;
    /**
     * Set once by showErrorAndFinish, and checked by startCamera so a finishing activity never
     * reopens the camera.
     */
    public volatile boolean finished;
    /**
     * Defaults until startCamera replaces them with the preview size chosen for the opened camera.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    public final AtomicBoolean frameInFlight = new AtomicBoolean(false);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);

        previewView = new TextureView(this);
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        messageView = new TextView(this);
        messageView.setText(R.string.migration_qr_scan_hint);
        messageView.setTextColor(0xffffffff);
        messageView.setTextSize(17);
        messageView.setGravity(android.view.Gravity.CENTER);
        // Alpha 190 of 255 gives a dark, mostly opaque strip so the hint stays readable over the
        // live preview.
        messageView.setBackgroundColor(Color.argb(190, 0, 0, 0));
        messageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(64), android.view.Gravity.BOTTOM);
        messageParams.setMargins(dpToPx(18), 0, dpToPx(18), dpToPx(36));
        root.addView(messageView, messageParams);

        closeButton = new TextView(this);
        closeButton.setText("\u00d7");
        closeButton.setTextColor(0xffffffff);
        closeButton.setTextSize(32);
        closeButton.setGravity(android.view.Gravity.CENTER);
        closeButton.setBackgroundColor(Color.argb(180, 0, 0, 0));
        closeButton.setOnClickListener(new ClickActionListener(11, this));
        closeParams = new FrameLayout.LayoutParams(dpToPx(52), dpToPx(52),
                android.view.Gravity.TOP | android.view.Gravity.START);
        closeParams.setMargins(dpToPx(16), dpToPx(18), 0, 0);
        root.addView(closeButton, closeParams);

        setContentView(root);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), new CallbackDispatcher(23, this), false);
        // The worker thread and handler must exist before the surface listener is set, because
        // startCamera passes workerHandler to the image reader and to openCamera.
        workerThread = new HandlerThread("mmcam-qr-scanner");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        previewView.setSurfaceTextureListener(new PreviewSurfaceListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The camera is opened here only when the preview texture already exists; otherwise
        // onResume starts nothing.
        if (previewView.isAvailable()) {
            startCamera();
        }
    }

    @Override
    public final void onPause() {
        // Releasing before super.onPause frees the camera on every pause, and leaves the fields
        // null so the next startCamera call passes its guard.
        releaseCamera();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        PermissionRequester.dismissOverlay(this);
        releaseCamera();
        HandlerThread thread = workerThread;
        if (thread != null) {
            // quitSafely lets messages already queued on the worker looper run before the thread
            // stops.
            thread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.dismissOverlayFor(this, requestCode);
        // 7201 is the request code startCamera uses; an empty result array, for example from a
        // cancelled request, is treated the same as a denial.
        if (requestCode == 7201 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == 7201) {
            showErrorAndFinish(2131689535);
        }
    }

    @SuppressLint("MissingPermission")
    public final void startCamera() {
        // Any live device or reader means a camera is already open or opening, so a second call,
        // such as from onResume and a permission grant together, does nothing.
        if (cameraDevice != null || imageReader != null || finished) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    7201);
            return;
        }
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String cameraId = null;
            // The first listed id is kept as a fallback, and the loop stops at the first
            // back-facing lens, so a device with only a front camera still opens that one.
            for (String id : manager.getCameraIdList()) {
                if (cameraId == null) {
                    cameraId = id;
                }
                // Looked up again after the loop because the loop's variable is scoped to it.
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            }
            // The reader size is chosen first and the preview size is then matched to it, so both
            // streams share close aspect ratios.
            Size readerSize = chooseScanSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            Size previewSize = chooseClosestSize(map.getOutputSizes(SurfaceTexture.class), readerSize);
            previewWidth = previewSize.getWidth();
            previewHeight = previewSize.getHeight();
            // A queue of 3 images lets frames keep arriving while one is still being decoded.
            imageReader = ImageReader.newInstance(readerSize.getWidth(), readerSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(new FrameCaptureListener(1, this), workerHandler);
            manager.openCamera(cameraId, new QrCameraStateCallback(this), workerHandler);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndFinish(2131690308);
        }
    }

    public static Size chooseClosestSize(Size[] sizes, Size target) throws CameraAccessException {
        if (sizes == null || sizes.length == 0) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }
        // The score mixes aspect-ratio difference (weighted by 10) with the absolute log of the
        // pixel-count ratio. For a 1920x1080 target, 1280x720 scores 0 + |ln(0.444)| ≈ 0.81, while
        // 1440x1080 scores 0.44 × 10 + |ln(0.75)| ≈ 4.73, so 1280x720 wins.
        double targetRatio = target.getWidth() / (double) target.getHeight();
        // If every size exceeds 1920x1080 none is scored, and the first array entry is returned
        // unchanged.
        Size best = sizes[0];
        double bestScore = Double.MAX_VALUE;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * (long) size.getHeight();
            if (pixels <= 1920L * 1080L) {
                double ratio = size.getWidth() / (double) size.getHeight();
                double score = Math.abs(ratio - targetRatio) * 10.0
                        + Math.abs(Math.log(Math.max(1L, pixels)
                        / (double) Math.max(1L, (long) target.getWidth() * (long) target.getHeight())));
                if (score < bestScore) {
                    bestScore = score;
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * Picks the largest size that fits within 1920x1080 pixels, and only when none fits falls back
     * to the smallest size overall.
     */
    public static Size chooseScanSize(Size[] sizes) throws CameraAccessException {
        if (sizes == null || sizes.length == 0) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }
        Size best = null;
        long bestPixels = -1;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * (long) size.getHeight();
            // The strict greater-than keeps the first of several sizes with equal pixel counts.
            if (pixels <= 1920L * 1080L && pixels > bestPixels) {
                best = size;
                bestPixels = pixels;
            }
        }
        if (best != null) {
            return best;
        }
        Size smallest = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * (long) size.getHeight()
                    < (long) smallest.getWidth() * (long) smallest.getHeight()) {
                smallest = size;
            }
        }
        return smallest;
    }

    /**
     * Tries to read a QR code from a luminance frame, rotating the frame by 90 degrees
     * after each failed attempt, for up to four orientations.
     */
    public static String decodeQrCode(byte[] data, int width, int height) {
        byte[] frame = data;
        int attempt = 0;
        while (true) {
            String text = null;
            if (attempt >= 4) {
                return null;
            }
            // The whole frame is the crop area and no horizontal flip is applied; only the first
            // width × height bytes are read as luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
            // A new reader and hint map are built on every attempt, restricted to QR codes with
            // TRY_HARDER for a slower but more thorough search.
            MultiFormatReader reader = new MultiFormatReader();
            EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            } catch (NotFoundException ignored) {
                // No code found in this orientation.
            } finally {
                // reset runs in finally so the reader is cleared whether or not decode threw.
                reader.reset();
            }
            if (text != null) {
                return text;
            }
            // Clockwise 90-degree rotation: source (row, column) goes to new row = column, new
            // column = height - row - 1 in an image height pixels wide. With width 4 and height 2,
            // source (0, 0) lands at index 1, the top-right of the 2-wide result.
            byte[] rotated = new byte[frame.length];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    rotated[height - row - 1 + column * height] = frame[row * width + column];
                }
            }
            attempt++;
            // Width and height swap because each rotation turns the frame on its side.
            int swap = height;
            height = width;
            width = swap;
            frame = rotated;
        }
    }

    public final void releaseCamera() {
        // Each field is copied to a local and set to null before being closed, so a repeated call
        // finds nothing left to close. The order is session, then device, then reader.
        CameraCaptureSession session = captureSession;
        captureSession = null;
        if (session != null) {
            session.close();
        }
        CameraDevice device = cameraDevice;
        cameraDevice = null;
        if (device != null) {
            device.close();
        }
        ImageReader reader = imageReader;
        imageReader = null;
        if (reader != null) {
            reader.close();
        }
    }

    public final void showErrorAndFinish(int messageResId) {
        // Guarded so that a second error, such as a permission denial arriving after a camera
        // failure, neither overwrites the result nor calls finish twice.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        Intent result = new Intent();
        // The message is resolved to text here, so the caller receives a ready string rather than
        // a resource id.
        result.putExtra("com.mm.camera.extra.MIGRATION_QR_ERROR", getString(messageResId));
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 64 dp becomes 176 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

}
