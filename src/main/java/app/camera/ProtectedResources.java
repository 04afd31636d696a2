package app.camera;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class ProtectedResources {
   public static final byte[] ENVELOPE_MAGIC = new byte[]{77, 77, 82, 80};
   public static final byte[] ENVELOPE_AAD = "mmcamera-resource-v1\u0000".getBytes(StandardCharsets.UTF_8);
   public static final String[] PROTECTED_PREFIXES = new String[]{"CCDCamera/Resources/Recipes/", "CCDCamera/Resources/LUTs/", "CCDCamera/Resources/CineMLUTs/", "CCDCamera/Resources/Textures/"};
   public static final byte[] INDEX_MAGIC = new byte[]{77, 77, 82, 73};
   public static final Object CACHE_LOCK = new Object();
   public static final LinkedHashMap<String, byte[]> CACHE = new LinkedHashMap<>(16, 0.75F, true);
   public static final AtomicLong DECRYPT_COUNT = new AtomicLong();
   public static final AtomicLong DECRYPTED_BYTES = new AtomicLong();
   public static final AtomicLong DECRYPT_NANOS = new AtomicLong();
   public static volatile LinkedHashMap<String, Boolean> PROTECTED_PATH_INDEX;
   public static int cacheBytes;

   public static boolean exists(Context context, String path) throws IOException {
      if (context == null) {
         throw new IllegalArgumentException("Context is required");
      }
      validateLogicalPath(path);
      String relativePath = null;
      for (String prefix : PROTECTED_PREFIXES) {
         if (path.startsWith(prefix)) {
            // Strips only the shared "CCDCamera/Resources/" root; the category folder stays part of the key.
            relativePath = path.substring(20);
            break;
         }
      }

      if (relativePath == null) {
         return false;
      }

      Map<String, Boolean> index = PROTECTED_PATH_INDEX;
      if (index == null) {
         synchronized (ProtectedResources.class) {
            index = PROTECTED_PATH_INDEX;
            if (index == null) {
               byte[] data;
               try (InputStream stream = context.getApplicationContext().getAssets().open("MMProtectedResourceIndexV1.bin", 2)) {
                  data = readAll(stream, 4194304, "MMProtectedResourceIndexV1.bin");
               }

               if (data.length < 9 || !Arrays.equals(INDEX_MAGIC, Arrays.copyOfRange(data, 0, INDEX_MAGIC.length))) {
                  throw new IOException("Protected resource index is invalid");
               }

               ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
               ((Buffer) buffer).position(INDEX_MAGIC.length);
               if ((buffer.get() & 255) != 1) {
                  throw new IOException("Protected resource index version is unsupported");
               }

               int count = buffer.getInt();
               if (count <= 0 || count > 16384 || buffer.remaining() != count * 32) {
                  throw new IOException("Protected resource index size is invalid");
               }

               LinkedHashMap<String, Boolean> map = new LinkedHashMap<>(count);
               byte[] entry = new byte[32];
               for (int i = 0; i < count; ++i) {
                  buffer.get(entry);
                  if (map.put(toHex(entry), Boolean.TRUE) != null) {
                     throw new IOException("Protected resource index contains duplicates");
                  }
               }

               PROTECTED_PATH_INDEX = map;
               index = map;
            }
         }
      }

      String hash;
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         Charset charset = StandardCharsets.UTF_8;
         digest.update("mmrp-path-index-v1\u0000".getBytes(charset));
         digest.update(relativePath.getBytes(charset));
         hash = toHex(digest.digest());
      } catch (GeneralSecurityException e) {
         throw new IOException("Unable to hash protected resource path", e);
      }

      return index.containsKey(hash);
   }

   public static InputStream openResource(Context context, String path) throws IOException {
      if (context == null) {
         throw new IllegalArgumentException("Context is required");
      } else {
         validateLogicalPath(path);
         if (!exists(context, path)) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
               appContext = context;
            }

            return appContext.getAssets().open(path, 2);
         } else {
            return new ByteArrayInputStream(loadResource(134217728, context, path));
         }
      }
   }

   public static byte[] loadResource(int maxSize, Context context, String path) throws IOException {
      if (context == null) {
         throw new IllegalArgumentException("Context is required");
      }
      validateLogicalPath(path);
      if (maxSize <= 0) {
         throw new IllegalArgumentException("Maximum resource size must be positive");
      }

      AssetManager assets = context.getApplicationContext().getAssets();
      if (!exists(context, path)) {
         try (InputStream stream = assets.open(path, 2)) {
            return readAll(stream, maxSize, path);
         }
      }

      byte[] cached;
      synchronized (CACHE_LOCK) {
         byte[] entry = CACHE.get(path);
         if (entry == null) {
            cached = null;
         } else {
            if (entry.length > maxSize) {
               throw new IOException("Resource exceeds requested size limit: " + path);
            }

            cached = Arrays.copyOf(entry, entry.length);
         }
      }

      if (cached != null) {
         return cached;
      }

      int envelopeLimit;
      try {
         envelopeLimit = Math.addExact(maxSize, 44);
      } catch (ArithmeticException e) {
         throw new IllegalArgumentException("Maximum resource size is too large", e);
      }

      byte[] envelope;
      try (InputStream stream = assets.open(path, 2)) {
         envelope = readAll(stream, envelopeLimit, path);
      }

      // Key shares (placeholders); the AES key is their XOR.
      byte[] keyShareA = new byte[32];
      byte[] keyShareB = new byte[32];
      byte[] key = new byte[32];

      for (int i = 0; i < 32; ++i) {
         key[i] = (byte) (keyShareA[i] ^ keyShareB[i]);
         keyShareA[i] = 0;
         keyShareB[i] = 0;
      }

      byte[] plaintext;
      try {
         plaintext = decryptEnvelope(envelope, path, key, maxSize);
      } finally {
         Arrays.fill(key, (byte) 0);
      }

      if (plaintext.length > 8388608) {
         return plaintext;
      }

      synchronized (CACHE_LOCK) {
         byte[] previous = CACHE.put(path, Arrays.copyOf(plaintext, plaintext.length));
         if (previous != null) {
            cacheBytes -= previous.length;
            Arrays.fill(previous, (byte) 0);
         }

         cacheBytes += plaintext.length;
         while (cacheBytes > 16777216) {
            if (CACHE.isEmpty()) {
               break;
            }

            Map.Entry<String, byte[]> eldest = CACHE.entrySet().iterator().next();
            cacheBytes -= eldest.getValue().length;
            Arrays.fill(eldest.getValue(), (byte) 0);
            CACHE.remove(eldest.getKey());
         }

         return plaintext;
      }
   }

   public static void validateLogicalPath(String path) {
      if (path != null && !path.isEmpty() && !path.startsWith("/") && !path.endsWith("/") && path.indexOf(92) < 0 && path.indexOf(0) < 0) {
         if (path.getBytes(StandardCharsets.UTF_8).length > 4096) {
            throw new IllegalArgumentException("Resource logical path is too long");
         } else {
            String[] segments = path.split("/", -1);
            int count = segments.length;

            for (int i = 0; i < count; ++i) {
               String segment = segments[i];
               if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                  throw new IllegalArgumentException("Invalid resource logical path");
               }
            }

         }
      } else {
         throw new IllegalArgumentException("Invalid resource logical path");
      }
   }

   public static byte[] decryptEnvelope(byte[] envelope, String path, byte[] key, int maxSize) throws IOException {
      AtomicLong decryptNanos = DECRYPT_NANOS;
      validateLogicalPath(path);
      String relativePath = null;
      for (String prefix : PROTECTED_PREFIXES) {
         if (path.startsWith(prefix)) {
            relativePath = path.substring(20);
            break;
         }
      }

      if (relativePath == null) {
         throw new IOException("Resource is outside the protected namespaces: " + path);
      }

      if (key.length != 32) {
         throw new IOException("MMRP AES-256 key is unavailable");
      }

      // 28-byte header followed by the ciphertext and a 16-byte GCM tag.
      if (envelope == null || envelope.length < 44) {
         throw new IOException("Truncated MMRP envelope: " + path);
      }

      for (int i = 0; i < 4; ++i) {
         if (envelope[i] != ENVELOPE_MAGIC[i]) {
            throw new IOException("Protected resource is not an MMRP envelope: " + path);
         }
      }

      // Header: magic(4), version(1), compression(1), suite(2), plaintext length(8), nonce(12).
      ByteBuffer header = ByteBuffer.wrap(envelope, 0, 28).order(ByteOrder.BIG_ENDIAN);
      ((Buffer) header).position(4);
      int version = header.get() & 255;
      int compression = header.get() & 255;
      int suite = header.getShort() & '\uffff';
      long plainLength = header.getLong();
      byte[] nonce = new byte[12];
      header.get(nonce);
      if (version != 1 || compression != 0 && compression != 1 || suite != 1) {
         throw new IOException("Unsupported MMRP envelope contract: " + path);
      }

      if (plainLength <= 0L || plainLength > (long) maxSize || plainLength > 2147483647L) {
         throw new IOException("Invalid MMRP plaintext length: " + path);
      }

      int payloadLength = envelope.length - 44;
      if (compression == 0 && payloadLength != (int) plainLength || compression == 1 && (payloadLength <= 0 || payloadLength >= (int) plainLength)) {
         throw new IOException("MMRP envelope length mismatch: " + path);
      }

      long start = System.nanoTime();
      byte[] plaintext;
      try {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(2, new SecretKeySpec(Arrays.copyOf(key, key.length), "AES"), new GCMParameterSpec(128, nonce));
         cipher.updateAAD(envelope, 0, 28);
         cipher.updateAAD(ENVELOPE_AAD);
         cipher.updateAAD(relativePath.getBytes(StandardCharsets.UTF_8));
         plaintext = cipher.doFinal(envelope, 28, envelope.length - 28);
         if (compression != 0) {
            plaintext = inflate(plaintext, (int) plainLength, path);
         }

         if (plaintext.length != (int) plainLength) {
            throw new IOException("MMRP decrypted length mismatch: " + path);
         }

         DECRYPT_COUNT.incrementAndGet();
         DECRYPTED_BYTES.addAndGet((long) plaintext.length);
      } catch (AEADBadTagException e) {
         throw new IOException("MMRP authentication failed: " + path, e);
      } catch (GeneralSecurityException | RuntimeException e) {
         throw new IOException("Unable to decrypt protected resource: " + path, e);
      } finally {
         decryptNanos.addAndGet(System.nanoTime() - start);
      }

      return plaintext;
   }

   public static byte[] inflate(byte[] data, int length, String path) throws IOException {
      Inflater inflater = new Inflater();
      byte[] output = new byte[length];
      try {
         inflater.setInput(data);
         int offset = 0;
         while (offset < length && !inflater.finished()) {
            int count = inflater.inflate(output, offset, length - offset);
            if (count > 0) {
               offset += count;
               continue;
            }

            if (!inflater.needsDictionary() && !inflater.needsInput()) {
               throw new IOException("MMRP zlib decoder made no progress: " + path);
            }

            break;
         }

         if (offset != length || !inflater.finished() || inflater.getRemaining() != 0) {
            throw new IOException("MMRP decompressed length mismatch: " + path);
         }

         return output;
      } catch (DataFormatException e) {
         throw new IOException("MMRP zlib payload is invalid: " + path, e);
      } finally {
         inflater.end();
         Arrays.fill(data, (byte) 0);
      }
   }

   public static byte[] readAll(InputStream stream, int maxSize, String path) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxSize, 65536));
      byte[] buffer = new byte[32768];
      boolean gotData = false;

      while (true) {
         int read = stream.read(buffer);
         if (read < 0) {
            if (!gotData) {
               throw new IOException("Resource is empty: " + path);
            }

            return out.toByteArray();
         }

         if (read == 0) {
            continue;
         }

         if (read > maxSize - out.size()) {
            throw new IOException("Resource exceeds size limit: " + path);
         }

         gotData = true;
         out.write(buffer, 0, read);
      }
   }

   public static String toHex(byte[] bytes) {
      char[] digits = "0123456789abcdef".toCharArray();
      char[] chars = new char[bytes.length * 2];

      for (int i = 0; i < bytes.length; ++i) {
         byte value = bytes[i];
         int pos = i * 2;
         chars[pos] = digits[(value & 255) >>> 4];
         chars[pos + 1] = digits[value & 15];
      }

      return new String(chars);
   }

   public static PreferenceAssetSource getStore(Context context) {
      if (context == null) {
         throw new IllegalArgumentException("Context is required");
      } else {
         Context appContext = context.getApplicationContext();
         return new PreferenceAssetSource(appContext);
      }
   }
}
