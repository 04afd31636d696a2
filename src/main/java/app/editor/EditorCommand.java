package app.editor;

/**
 * A cutout page button forwarded to the editor's listener: 0 close, 1 export, 2 cancel the
 * running work, 3 redo, 4 undo.
 */
public final class EditorCommand implements Runnable {
    public final EditorEventAdapter listener;
    public final int command;

    public EditorCommand(EditorEventAdapter listener, int command) {
        this.listener = listener;
        this.command = command;
    }

    @Override
    public void run() {
        switch (command) {
            case 0:
                listener.onClose();
                return;
            case 1:
                listener.onSave();
                return;
            case 2:
                listener.onLock();
                return;
            case 3:
                listener.onRevert();
                return;
            default:
                listener.onApply();
        }
    }
}
