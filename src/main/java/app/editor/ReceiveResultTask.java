/*
 * Delivers the outcome of a cutout-editor request through its controller, chosen by kind. Kind 0
 * generates a mask PNG from the controller's cached source and posts it as a data URI in a
 * receiveSmart JS event. Any other kind handles a failed mask read.
 */
package app.editor;

import android.widget.Toast;

public final class ReceiveResultTask implements Runnable {
    public final int kind;
    public final CutoutEditorController bridge;
    public final int code;

    public ReceiveResultTask(CutoutEditorController controller, int code, int kind) {
        this.kind = kind;
        this.bridge = controller;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Event arguments are code, result and error, in that order, and error stays null
                // on success.
                Object[] args = new Object[3];
                int code = this.code;
                CutoutEditorController controller = this.bridge;
                try {
                    String result = CutoutEditorController.toPngDataUri(CutoutHelper.generateMaskPng(controller.activity,
                            controller.cacheFile, controller.currentSourceId, controller.backendName,
                            controller.initialSourceId));
                    args[0] = code;
                    args[1] = result;
                    args[2] = null;
                    controller.postJsEvent("receiveSmart", args);
                } catch (Exception e) {
                    // A failure posts the same event with a null result and the exception message,
                    // or a fixed default message when the exception has none.
                    controller.postJsEvent("receiveSmart", code, null,
                            e.getMessage() == null ? "\u4e00\u952e\u62a0\u56fe\u5931\u8d25" : e.getMessage());
                }
                return;
            }
            default: {
                CutoutEditorController controller = this.bridge;
                int code = this.code;
                // Only the still-current request reports the failure and closes the editor
                if (controller.active && code == controller.requestCounter) {
                    Toast.makeText(controller.activity,
                            "\u8499\u7248\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u62a0\u56fe",
                            Toast.LENGTH_LONG).show();
                    // The editor is released only after the toast, and only for the current
                    // request while the controller is active.
                    controller.release();
                }
                return;
            }
        }
    }
}
