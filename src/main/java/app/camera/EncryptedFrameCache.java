/*
 * Acts as one of two things depending on the constructor: a byte-bounded LRU cache of EncodedPhoto
 * values, or a sealer and opener of migration frames under a 32-byte AES key. A third constructor
 * only stores two counters and a view. The store field holds the map, the key or the view, and the
 * long fields change meaning with it. In cache mode, currentSize is the number of bytes held and
 * limit is the capacity. In frame mode, currentSize is the next sequence decodeFrame expects and
 * limit is the next sequence encodeFrame writes. Every non-constructor method is synchronized on
 * the instance.
 */
package app.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.camera.mapping.ButtonIdMapper;
import app.channel.ChannelFrame;
import migration.MigrationCrypto;

public final class EncryptedFrameCache {
        public final Object store;
        public long currentSize;
        public long limit;

        public EncryptedFrameCache(long maxBytes) {
            // With access order set to true, iteration starts at the least recently used entry,
            // which put relies on when it evicts.
            store = new LinkedHashMap(16, 0.750000f, true);
            if (maxBytes < 1L) {
                throw new IllegalArgumentException("Cache size must be positive");
            }
            limit = maxBytes;
        }

        /**
         * A successful lookup counts as an access and moves the entry to the most recently used
         * end.
         */
        public synchronized EncodedPhoto get(String key) {
            if (key == null) {
                return null;
            }
            return (EncodedPhoto) ((LinkedHashMap) store).get(key);
        }

        // Frame layout: 4-byte big-endian header length, JSON header, 12-byte nonce, sealed payload
        public synchronized ChannelFrame decodeFrame(byte[] frame) throws IOException {
            if (frame.length < 4) {
                throw MigrationCrypto.invalidFrame("truncated frame");
            }
            // The header length is read as a big-endian int from the first four bytes.
            int headerLength = ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.BIG_ENDIAN).getInt();
            int length = headerLength;
            // The length must be between 1 and 65536 and must fit inside the frame. For example, a
            // 100-byte frame that declares a 97-byte header is rejected, because 97 plus 4 is 101.
            if (length <= 0 || length > 65536 || length + 4 > (long) frame.length) {
                throw MigrationCrypto.invalidFrame("header size");
            }
            I1.t_2 header;
            try {
                // The header must parse to an I1.t_2 node. A RuntimeException thrown while parsing
                // is rethrown as an invalid-header error.
                I1.q_2 parsed = w0.a_2.q(new String(frame, 4, length, StandardCharsets.UTF_8));
                if (!(parsed instanceof I1.t_2)) {
                    throw MigrationCrypto.invalidFrame("header");
                }
                header = parsed.asObject();
            } catch (RuntimeException e) {
                throw MigrationCrypto.invalidFrameError("header", e);
            }
            int version = MigrationCrypto.readIntField(header, "schemaVersion");
            I1.q_2 kindNode = header.get("kind");
            if (kindNode == null || !(kindNode instanceof I1.v_2) || !(kindNode.asPrimitive().value instanceof String)) {
                throw MigrationCrypto.invalidFrame("kind");
            }
            String kind = kindNode.asString();
            int channelId = -1;
            // The channel is the first code from getCodes(6) whose upload-stage name equals kind.
            // encodeFrame writes that same name, so a frame's channel survives the round trip.
            for (int candidate : ButtonIdMapper.getCodes(6)) {
                if (ConstantLookups.getUploadStage(candidate).equals(kind)) {
                    channelId = candidate;
                    break;
                }
            }
            if (channelId < 0) {
                throw MigrationCrypto.invalidFrame("kind");
            }
            long sequence = MigrationCrypto.readLongField(header, "sequence");
            UUID fileId = null;
            // fileID is optional: when it is absent or is an I1.s_2 node, fileId stays null.
            // Otherwise it must be a string that parses as a UUID.
            if (header.members.containsKey("fileID") && !(header.get("fileID") instanceof I1.s_2)) {
                try {
                    I1.q_2 fileNode = header.get("fileID");
                    if (fileNode == null || !(fileNode instanceof I1.v_2) || !(fileNode.asPrimitive().value instanceof String)) {
                        throw MigrationCrypto.invalidFrame("fileID");
                    }
                    fileId = UUID.fromString(fileNode.asString());
                } catch (IllegalArgumentException e) {
                    throw MigrationCrypto.invalidFrameError("fileID", e);
                }
            }
            // chunkIndex follows the same optional rule as fileID and stays null when absent.
            Integer chunkIndex = header.members.containsKey("chunkIndex") && !(header.get("chunkIndex") instanceof I1.s_2) ? Integer.valueOf(MigrationCrypto.readIntField(header, "chunkIndex")) : null;
            int sealedPayloadByteCount = MigrationCrypto.readIntField(header, "sealedPayloadByteCount");
            // Every one of these checks fails with the same authentication message. The sealed
            // size must be between 28 and 64 MiB and must exactly fill the rest of the frame; for
            // example, a 50-byte header with 40 sealed bytes requires a 94-byte frame. The
            // sequence must equal currentSize, so a repeated or out-of-order frame fails.
            if (version != 1 || sequence != currentSize || sealedPayloadByteCount < 28 || sealedPayloadByteCount > 67108864 || length + 4 + sealedPayloadByteCount != frame.length) {
                throw new IOException("MM Cam migration frame authentication failed");
            }
            // The frame is validated with an empty payload because the plaintext is not known yet.
            MigrationCrypto.validateFrame(channelId, chunkIndex, fileId, new byte[0]);
            // The first 12 sealed bytes are the nonce, and the remainder is ciphertext with its
            // tag.
            byte[] nonce = Arrays.copyOfRange(frame, length + 4, length + 4 + 12);
            byte[] ciphertextAndTag = Arrays.copyOfRange(frame, length + 4 + 12, frame.length);
            byte[] plaintext;
            try {
                // The associated data binds the channel, sequence, file and chunk, so a header
                // that differs from the one used to seal the payload makes decryption fail.
                plaintext = MigrationCrypto.aesGcm(2, (byte[]) store, nonce, MigrationCrypto.buildAad(channelId, sequence, fileId, chunkIndex), ciphertextAndTag);
            } catch (IOException e) {
                throw new IOException("MM Cam migration frame authentication failed", e);
            }
            // The expected sequence advances only after successful decryption, so a rejected frame
            // leaves it unchanged.
            currentSize++;
            return new ChannelFrame(channelId, chunkIndex, fileId, plaintext);
        }

        /**
         * A null key, an empty value or a value larger than the whole capacity is ignored without
         * evicting anything.
         */
        public synchronized void put(String key, byte[] value, RenderReport report) {
            if (key == null) {
                return;
            }
            if (value.length == 0) {
                return;
            }
            long size = value.length;
            long maxSize = limit;
            if (size > maxSize) {
                return;
            }
            LinkedHashMap map = (LinkedHashMap) store;
            // Replacing an existing key subtracts the old entry's size before the new size is
            // added.
            EncodedPhoto old = (EncodedPhoto) map.put(key, new EncodedPhoto(value, report));
            if (old != null) {
                currentSize -= old.bytes.length;
            }
            currentSize += value.length;
            // Evict least recently used entries until the cache fits again
            while (currentSize > maxSize && !map.isEmpty()) {
                // For example, with a limit of 100 and A(60) held, putting B(50) gives 110, so A
                // is evicted and 50 remains. Because the new value is at most the limit, eviction
                // always stops before it reaches the entry just added.
                Map.Entry eldest = (Map.Entry) map.entrySet().iterator().next();
                EncodedPhoto evicted = (EncodedPhoto) eldest.getValue();
                currentSize -= evicted.bytes.length;
                map.remove(eldest.getKey());
            }
        }

        public synchronized void remove(String key) {
            if (key == null) {
                return;
            }
            LinkedHashMap map = (LinkedHashMap) store;
            EncodedPhoto removed = (EncodedPhoto) map.remove(key);
            if (removed != null) {
                currentSize -= removed.bytes.length;
            }
        }

        /**
         * The payload is validated first. The caller supplies the 12-byte nonce, which is written
         * in front of the ciphertext.
         */
        public synchronized byte[] encodeFrame(int channelId, byte[] payload, UUID fileId, Integer chunkIndex, byte[] nonce) throws IOException {
            MigrationCrypto.validateFrame(channelId, chunkIndex, fileId, payload);
            if (nonce.length != 12) {
                throw MigrationCrypto.invalidFrame("nonce");
            }
            // A negative sequence or Long.MAX_VALUE is rejected, so the later increment of limit
            // cannot overflow.
            long sequence = limit;
            if (sequence < 0 || sequence == Long.MAX_VALUE) {
                throw MigrationCrypto.invalidFrame("sequence overflow");
            }
            byte[] ciphertextAndTag = MigrationCrypto.aesGcm(1, (byte[]) store, nonce, MigrationCrypto.buildAad(channelId, sequence, fileId, chunkIndex), payload);
            // The sealed count includes the 12-byte nonce and uses the same 28 to 64 MiB bounds
            // that decodeFrame enforces.
            int sealedPayloadByteCount = 12 + ciphertextAndTag.length;
            if (sealedPayloadByteCount < 28 || sealedPayloadByteCount > 67108864) {
                throw MigrationCrypto.invalidFrame("sealed payload size");
            }
            I1.t_2 header = new I1.t_2();
            header.putNumber("schemaVersion", 1);
            header.putString("kind", ConstantLookups.getUploadStage(channelId));
            header.putNumber("sequence", sequence);
            if (fileId != null) {
                // The UUID is uppercased with Locale.US. UUID.fromString in decodeFrame accepts
                // either case.
                header.putString("fileID", fileId.toString().toUpperCase(Locale.US));
            }
            if (chunkIndex != null) {
                header.putNumber("chunkIndex", chunkIndex);
            }
            header.putNumber("sealedPayloadByteCount", sealedPayloadByteCount);
            byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
            // The header is held to the same 65536-byte bound that decodeFrame checks.
            if (headerBytes.length == 0 || headerBytes.length > 65536) {
                throw MigrationCrypto.invalidFrame("header size");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(headerBytes.length + 4 + sealedPayloadByteCount);
            byte[] prefix = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(headerBytes.length).array();
            output.write(prefix);
            output.write(headerBytes);
            output.write(nonce);
            output.write(ciphertextAndTag);
            // The outbound sequence advances only once the frame is complete, so a throw leaves it
            // unused.
            limit++;
            return output.toByteArray();
        }

        /**
         * Frame-mode constructor: the key is cloned, and both sequence counters start at 0.
         */
        public EncryptedFrameCache(byte[] key) throws IOException {
            if (key == null || key.length != 32) {
                throw MigrationCrypto.invalidFrame("AES-256 key");
            }
            store = (byte[]) key.clone();
        }

        /**
         * Stores the two counters as given and keeps the view in store.
         */
        public EncryptedFrameCache(long limit, long currentSize, CameraControlView cameraControlView) {
            this.limit = limit;
            this.currentSize = currentSize;
            store = cameraControlView;
        }
    }
