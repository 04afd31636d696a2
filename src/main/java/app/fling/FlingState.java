package app.fling;

/** The state of a fling at one of its steps, as its scroller receives it. */
public interface FlingState {
}
