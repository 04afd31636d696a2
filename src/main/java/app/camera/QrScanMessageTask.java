/*
 * Runnable that asks the host's activity to show an error text resource and finish. The stored
 * mode selects a switch branch, but every mode leads to the same showErrorAndFinish call.
 */
package app.camera;

import com.mm.camera.QrScannerActivity;

public final class QrScanMessageTask implements Runnable {
    public final CameraSessionCallback host;
    public final int mode;

    public QrScanMessageTask(CameraSessionCallback host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int flag = QrScannerActivity.DEFAULT_FLAG;
                // string resource
                host.activity.showErrorAndFinish(2131690308);
                break;
            }

            default: {
                int flag = QrScannerActivity.DEFAULT_FLAG;
                // string resource
                host.activity.showErrorAndFinish(2131690308);
                break;
            }

        }
    }
}
