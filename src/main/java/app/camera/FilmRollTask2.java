/*
 * Runs one film-roll UI update on the given activity, chosen by index. Case 0 refreshes only while
 * the activity's ticket is still pending for this position. Case 1 refreshes once the ticket is
 * consumed. The error constructor fixes index 2, which refreshes and then shows an error.
 */
package app.camera;

import com.mm.camera.FilmRollActivity;

public final class FilmRollTask2 implements Runnable {
    public final FilmRollActivity activity;
    public final int position;
    public final int index;

    public FilmRollTask2(FilmRollActivity activity, int position, int index) {
        this.index = index;
        this.activity = activity;
        this.position = position;
    }

    public FilmRollTask2(FilmRollActivity activity, int position, Exception error) {
        this.index = 2;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0: {
                // Nothing is consumed here. The refresh happens only if the view exists, the
                // ticket is pending and its orientation matches this position.
                if (this.activity.filmRollView != null && this.activity.executeTicket.pending && this.position == this.activity.executeTicket.orientation) {
                    this.activity.refreshView();
                }
                return;
            }
            case 1: {
                // tryConsume is evaluated first, so the ticket is consumed even when the view is
                // already gone and no refresh follows.
                if (this.activity.executeTicket.tryConsume(this.position) && this.activity.filmRollView != null) {
                    this.activity.refreshView();
                }
                return;
            }
            default: {
                if (this.activity.executeTicket.tryConsume(this.position) && this.activity.filmRollView != null) {
                    this.activity.refreshView();
                    this.activity.showError();
                }
            }
        }
    }
}
