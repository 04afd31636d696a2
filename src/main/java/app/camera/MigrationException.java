package app.camera;

import java.io.IOException;

/**
 * A final failure of a migration transfer, such as the receiver rejecting the library: the sender
 * stops instead of waiting for the receiver to reconnect.
 */
public final class MigrationException extends IOException {
    public MigrationException(String message) {
        super(message);
    }
}
