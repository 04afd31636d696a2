package app.accessibility;

/** A page accessibility action (page left/right/up/down) by its android.R.id action id. */
public final class PageAction {
    public final int id;

    public PageAction(int id) {
        this.id = id;
    }
}
