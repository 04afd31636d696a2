/*
 * Carries the ReferenceRenderEvidence response alongside the message, so a caller catching this
 * IOException can inspect what came back.
 */
package app.camera;

import java.io.IOException;

public final class ResponseException extends IOException {
    public final String message;
    public final ReferenceRenderEvidence response;

    public ResponseException(String message, ReferenceRenderEvidence response) {
        super(message);
        this.message = message;
        this.response = response;
    }
}
