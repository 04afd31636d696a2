// androidx.transition's Transition (not served), as app.input.AnimatorListenerDispatcher kind 6, a copy
// of its running-animator listener, sees it: the animators that are running now.
package app.transition;

import java.util.ArrayList;

public final class Entry {
    public final ArrayList<Object> items = new ArrayList<>();
}
