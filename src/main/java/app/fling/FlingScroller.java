package app.fling;

/** Runs a fling through its steps: start, continue, stop, cancel and finish. */
public interface FlingScroller {
    void startFling(FlingState flingState);

    void continueFling(FlingState flingState);

    void stopFling(FlingState flingState);

    void cancelFling();

    void finishFling();
}
