/*
 * Posted task that makes the QR scanner activity show a fixed error string and finish; mode 0 and
 * every other mode do the same thing.
 */
package app.camera;

import com.mm.camera.QrScannerActivity;

public final class QrScanHintRunnable implements Runnable {
    public final int mode;
    public final QrCameraStateCallback host;

    public QrScanHintRunnable(QrCameraStateCallback host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        QrCameraStateCallback hintView = this.host;
        int mode = this.mode;

        switch (mode) {
            case 0:
                int i = QrScannerActivity.DEFAULT_FLAG;
                hintView.activity.showErrorAndFinish(2131690308);
                return;
            default:
                int i2 = QrScannerActivity.DEFAULT_FLAG;
                hintView.activity.showErrorAndFinish(2131690308);
                return;
        }
    }
}
