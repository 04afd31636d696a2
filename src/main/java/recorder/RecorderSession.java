package recorder;

/** The recording session of the camera screen; the session base only holds it. */
public final class RecorderSession {
}
