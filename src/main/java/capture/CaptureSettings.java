/*
 * Holds a capture's mode, requested and applied formats, degradations and optional session as
 * private deep copies, and builds from them a fresh applied-settings record with schema version 1.
 * It adds the capture's ids, an output object filled from a CaptureMedia, and the optional session
 * and requested settings.
 */
package capture;

import app.camera.CaptureMedia;

/**
 * The applied settings of a capture made without a live camera session (an offline import such
 * as an ordered-stills video): capture mode, requested and applied formats and the degradations
 * from the request. buildAppliedSettings writes them as the "captureAppliedSettings" record.
 */
public final class CaptureSettings {
    public final String captureMode;
    public final I1.t_2 requestedFormat;
    public final I1.t_2 appliedFormat;
    public final I1.p_2 degradations;
    public final I1.t_2 session;

    public CaptureSettings(String captureMode, I1.t_2 requestedFormat, I1.t_2 appliedFormat,
            I1.p_2 degradations, I1.t_2 session) {
        this.captureMode = captureMode;
        // Copies are taken so later changes to the caller's objects don't reach these settings.
        // requestedFormat, appliedFormat and degradations must be non-null, while a null session
        // stays null.
        this.requestedFormat = requestedFormat.deepCopy();
        this.appliedFormat = appliedFormat.deepCopy();
        this.degradations = degradations.deepCopy();
        this.session = session == null ? null : session.deepCopy();
    }

    public I1.t_2 buildAppliedSettings(String captureId, String mediaKind, String cameraId,
            String recipeId, CaptureMedia media, I1.t_2 requested) {
        I1.t_2 record = new I1.t_2();
        record.putNumber("schemaVersion", 1);
        record.putString("captureID", captureId);
        record.putString("mediaKind", mediaKind);
        record.putString("cameraIdentifier", cameraId);
        record.putString("recipeIdentifier", recipeId);
        record.putString("captureMode", captureMode);
        // Each record gets copies of its own, so two records built from the same settings share no
        // nested objects with each other or with this object.
        record.add(requestedFormat.deepCopy(), "requestedFormat");
        record.add(appliedFormat.deepCopy(), "appliedFormat");
        record.add(degradations.deepCopy(), "degradations");
        // The media's size, duration and other fields go into a nested output object, with the
        // media's details copied under it.
        I1.t_2 output = new I1.t_2();
        output.putNumber("width", media.width);
        output.putNumber("height", media.height);
        output.putNumber("durationSeconds", media.durationSeconds);
        output.putString("orientation", media.path);
        output.putBoolean("mirrored", media.flag);
        output.putString("mimeType", media.name);
        output.putString("colorSpace", media.mimeType);
        output.putString("codec", media.location);
        output.add(media.metadata.copy(), "details");
        record.add(output, "output");
        // The session and requestedSettings keys are left out of the record when those values are
        // null, rather than written as null.
        if (session != null) record.add(session.deepCopy(), "session");
        if (requested != null) record.add(requested.deepCopy(), "requestedSettings");
        return record;
    }
}
