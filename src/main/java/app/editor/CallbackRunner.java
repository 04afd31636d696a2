package app.editor;

/**
 * Forwards to the callback of the OutputPreviewView that owner wraps: mode 0 calls onClose, and
 * any other mode calls onLock. Nothing runs when no callback is set.
 */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final EditorEventAdapter owner;

    public CallbackRunner(EditorEventAdapter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                EditorEventAdapter callback = ((OutputPreviewView) owner.target).callback;
                if (callback != null) {
                    callback.onClose();
                }
                break;
            }
            default: {
                EditorEventAdapter callback = ((OutputPreviewView) owner.target).callback;
                if (callback != null) {
                    callback.onLock();
                }
                break;
            }
        }
    }
}
