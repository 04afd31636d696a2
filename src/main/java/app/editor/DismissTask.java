/*
 * Runnable that calls cancel on the wrapped callback in mode 0 and finish in every other mode, so
 * one class covers both posted actions.
 */
package app.editor;

public final class DismissTask implements Runnable {
    public final int mode;
    public final ResultCallback job;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.job.cancel();
                return;
            }
        }
        this.job.finish();
    }

    public DismissTask(ResultCallback resultCallback, int n) {
        this.mode = n;
        this.job = resultCallback;
    }
}
