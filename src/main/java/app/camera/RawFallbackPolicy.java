package app.camera;

/**
 * What a reference RAW capture does when its RAW image timed out (TimeoutTask kind 1): wait for
 * the stage still being captured, fail the reference capture, keep only the negative (start the
 * waiting save and develop), or abort the request.
 */
public enum RawFallbackPolicy {
    WAIT_FOR_IN_FLIGHT_STAGE,
    FAIL_REFERENCE_CAPTURE,
    FALL_BACK_NEGATIVE_ONLY,
    NONE
}
