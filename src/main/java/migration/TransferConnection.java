package migration;

import java.io.IOException;
import java.net.Socket;

import i4.N_2;

/**
 * One migration connection: the socket and the TLS protocol that runs over it. The migration
 * frames travel over the protocol's streams (extension.h and extension.i).
 */
public final class TransferConnection {
    public final Socket socket;
    public final N_2 extension;

    public TransferConnection(Socket socket, N_2 extension) {
        this.socket = socket;
        this.extension = extension;
    }

    /** Ends the TLS connection and closes the socket, even when the first fails. */
    public void close() throws IOException {
        try {
            extension.n(false);
        } finally {
            socket.close();
        }
    }
}
