package app.fling;

/** A step of a fling, handed to the scroller that runs it (app.input.ActionRouter kinds 3 to 7). */
public interface FlingListener {
    void apply(FlingScroller flingScroller, FlingState flingState);
}
