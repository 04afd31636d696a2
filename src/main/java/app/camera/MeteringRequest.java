package app.camera;

/** A metering-area request of the session; the session base only holds it. */
public final class MeteringRequest {
}
