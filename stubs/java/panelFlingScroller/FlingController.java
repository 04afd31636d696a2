// androidx.transition's Transition (not served), as app.input.AnimatorListenerDispatcher kind 1, a copy
// of its animator end listener, sees it: ends the transition once its animator has ended.
package panelFlingScroller;

public interface FlingController {
    void finish();
}
