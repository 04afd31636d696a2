/*
 * Runs one resumable, encrypted transfer of an archive from a source on the local network and
 * imports it. migrate validates the token, connects, derives a key, and then exchanges numbered
 * frames in a fixed order: handshake (1), manifest (2), resume list (3), chunks (4) until an end
 * frame (5), and finally a result report (6). Progress is posted to the UI thread as chunks
 * arrive. close can be called from another thread: it sets the cancelled flag and closes the
 * shared reader, and both fields are volatile for that reason.
 */
package app.camera;

import android.content.Context;

import app.channel.ChannelFrame;
import app.migration.MigrationStaging;
import app.result.MigrationResult;
import app.sheet.PageSwitchRunnable;
import app.transfer.TransferCodec;
import migration.AuthToken;
import migration.Manifest;
import migration.MigrationCrypto;
import migration.MigrationReader;
import migration.TransferConnection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MigrationSession implements Closeable {
    public final Context appContext;
    public final AuthToken migrationInfo;
    public volatile MigrationReader channel;
    /**
     * Checked only between frames, so cancellation takes effect once the current read returns.
     */
    public volatile boolean cancelled;

    public MigrationSession(Context context, AuthToken token) {
        appContext = context.getApplicationContext();
        migrationInfo = token;
    }

    public final MigrationResult migrate(MigrationTarget activity) throws IOException {
        if (migrationInfo.isExpired()) {
            throw new IOException("MM Cam migration session expired");
        }
        cancelled = false;
        TransferConnection connection = null;
        // migrate works on a clone, and both the clone and the token's own array are zeroed in
        // finally, so a second call on the same token would run with a zeroed secret.
        byte[] secret = migrationInfo.secret.clone();
        byte[] aesKey = null;
        try {
            // Only site-local addresses are accepted (for IPv4: 10/8, 172.16/12 and 192.168/16);
            // anything else aborts before connecting.
            InetAddress source = InetAddress.getByName(migrationInfo.label);
            if (!source.isSiteLocalAddress()) {
                throw new IOException("MM Cam migration source is not on the local network");
            }
            // If key derivation or reader construction throws after this point, connection is
            // still non-null, and finally closes it.
            connection = MediaPublisher.connectMigrationSession(
                    source, migrationInfo.flags, migrationInfo.id, migrationInfo.sessionId, secret);
            aesKey = MigrationCrypto.deriveAesKey(secret, migrationInfo.id, migrationInfo.sessionId);
            MigrationReader reader = new MigrationReader(connection, aesKey);
            // the reader takes over the connection; only the reader is closed from here on
            connection = null;
            channel = reader;

            I1.t_2 handshake = new I1.t_2();
            handshake.putNumber("schemaVersion", 1);
            handshake.putString("sessionIdentifier", TransferCodec.formatUuid(migrationInfo.id));
            handshake.putString("archiveIdentifier", TransferCodec.formatUuid(migrationInfo.sessionId));
            reader.writeFrame(
                    1, null, null, handshake.toString().getBytes(StandardCharsets.UTF_8));
            // The first frame received must be the manifest, and its id must match the token's
            // session id.
            ChannelFrame header = reader.readFrame();
            if (header.kind != 2) {
                throw new IOException("MM Cam source did not send a migration manifest");
            }
            Manifest manifest = TransferCodec.parseManifest((byte[]) header.data);
            if (!manifest.id.equals(migrationInfo.sessionId)) {
                throw new IOException("MM Cam migration archive identity mismatch");
            }
            MigrationStaging staging = MigrationStaging.openStaging(appContext, manifest);
            // Bytes already staged count toward progress, so a resumed transfer does not restart
            // its progress at zero.
            long received = staging.countCompletedBytes();
            long total = manifest.createdAt;
            activity.activity.runOnUiThread(new PageSwitchRunnable(activity, activity.index, 10));
            activity.activity.runOnUiThread(new ProgressUpdateTask2(
                    activity.activity, activity.index, received, total));
            HashMap<UUID, Integer> chunkCountSnapshot;
            synchronized (staging) {
                // Copied under the staging object's lock, so the resume frame is built from a
                // consistent snapshot.
                chunkCountSnapshot = new HashMap<>((Map<UUID, Integer>) staging.completedChunks);
            }
            reader.writeFrame(
                    3, null, null, TransferCodec.buildResumeJson(manifest.id, chunkCountSnapshot));
            while (!cancelled) {
                ChannelFrame frame = reader.readFrame();
                if (frame.kind == 4) {
                    // Chunks without an id and index cannot be placed in staging, so the whole
                    // transfer fails.
                    if (frame.chunkId == null || frame.chunkIndex == null) {
                        throw new IOException("MM Cam migration chunk has no identity");
                    }
                    staging.writeChunk(frame.chunkId, frame.chunkIndex, (byte[]) frame.data);
                    received += ((byte[]) frame.data).length;
                    activity.activity.runOnUiThread(new ProgressUpdateTask2(
                            activity.activity, activity.index, received, total));
                    continue;
                }
                if (frame.kind != 5) {
                    throw new IOException("MM Cam source sent an unexpected migration frame");
                }
                try {
                    // Any frame other than a chunk or the end frame aborts; the end frame triggers
                    // assembly and import of the staged archive.
                    File archive = staging.getCompletedPayload();
                    CameraLibraryMigrator migrator = new CameraLibraryMigrator(appContext);
                    MigrationResult result = migrator.importArchive(archive, manifest);
                    reader.writeFrame(
                            6, null, null, TransferCodec.buildResultJson(null, true));
                    staging.cleanup();
                    return result;
                } catch (Exception error) {
                    // A failure to send the failure report is ignored, so the caller sees the
                    // original import error.
                    try {
                        reader.writeFrame(6, null, null,
                                TransferCodec.buildResultJson("Android could not commit the verified MM Cam archive", false));
                    } catch (Exception ignored) {
                    }
                    // Other exception types are wrapped, so callers only need to handle
                    // IOException.
                    throw error instanceof IOException
                            ? (IOException) error
                            : new IOException("Unable to commit MM Cam migration archive", error);
                }
            }
            // Reached only when close set cancelled between frames.
            throw new IOException("MM Cam migration was cancelled");
        } finally {
            Arrays.fill(secret, (byte) 0);
            Arrays.fill(migrationInfo.secret, (byte) 0);
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }
            // The reader is taken from the field and the field cleared first, so migrate and close
            // do not both act on the same reader through it.
            MigrationReader reader = channel;
            channel = null;
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final void close() {
        // Setting cancelled before closing lets migrate treat the ending as a cancellation if it
        // observes the flag between frames.
        cancelled = true;
        MigrationReader reader = channel;
        channel = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
