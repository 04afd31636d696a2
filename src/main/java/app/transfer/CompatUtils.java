/*
 * Declares abstract hooks for typeface, mode, margin, animator and device-property handling,
 * alongside stateless static helpers. The helpers do 128-bit unsigned arithmetic on four 32-bit
 * limbs stored least significant first, with eight-limb products. They also read an ISO base media
 * ftyp box to pick a QuickTime or MP4 source, keep a persisted counter and a lazily built
 * IdentifierHelper, bridge EdgeEffect across API levels, and locate emoji metadata in a font's
 * table directory. The only shared state is the IdentifierHelper singleton and its report client.
 */
package app.transfer;

import app.device.DeviceProperty;
import app.device.IdentifierHelper;
import app.media.MediaSource;
import androidx.emoji2.text.flatbuffer.MetadataList;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public abstract class CompatUtils {
  public abstract void applyTypeface(Typeface typeface, boolean animate);
  public abstract void setMode(int mode);
  public abstract int getMode();
  public abstract int measureMargin(View view, ViewGroup.MarginLayoutParams layoutParams);
  public abstract ViewPropertyAnimator animateProperty(View view, int property);
  public abstract void setValue(DeviceProperty property, float value);
  public abstract float getValue(DeviceProperty property);

  // Squares a 4-limb (128-bit) value into an 8-limb result.
  public static void squareLimbs(int[] limbs, int[] out) {
    // Works as twice (diagonal/2 + cross products): the loop stores limbs 3 to 1 squared and
    // halved into out[2..7], passing each dropped low bit down through carry, then cross products
    // are added once and every word is shifted left one bit. Bit 32 of x0 squared, lost by
    // halving, is restored into out[1]. Example: {0,1,0,0} leaves out[2] 0 and carry 1, so sum1 is
    // 2^31 and doubling yields out[2] = 1, i.e. 2^64. out must be a separate array of at least
    // eight ints, since it is written before limbs[1..3] are read.
    long x0 = limbs[0] & 0xffffffffL;
    int outIndex = 8;
    int carry = 0;
    int limbIndex = 3;
    while (true) {
      int nextIndex = limbIndex - 1;
      long limb = limbs[limbIndex] & 0xffffffffL;
      long square = limb * limb;
      out[outIndex - 1] = carry << 31 | (int) (square >>> 33);
      outIndex -= 2;
      out[outIndex] = (int) (square >>> 1);
      carry = (int) square;
      if (nextIndex <= 0) {
        long square0 = x0 * x0;
        out[0] = (int) square0;
        long x1 = limbs[1] & 0xffffffffL;
        long zz2 = out[2] & 0xffffffffL;
        long sum1 = x1 * x0 + (square0 >>> 33 | carry << 31 & 0xffffffffL);
        int word1 = (int) sum1;
        out[1] = (int) (square0 >>> 32) & 1 | word1 << 1;
        long x2 = limbs[2] & 0xffffffffL;
        long zz3 = out[3] & 0xffffffffL;
        long zz4 = out[4] & 0xffffffffL;
        long sum2 = x2 * x0 + (zz2 + (sum1 >>> 32));
        int word2 = (int) sum2;
        out[2] = word1 >>> 31 | word2 << 1;
        long sum3 = x2 * x1 + (sum2 >>> 32) + zz3;
        long sum4 = zz4 + (sum3 >>> 32);
        long x3 = limbs[3] & 0xffffffffL;
        long sum5 = (out[5] & 0xffffffffL) + (sum4 >>> 32);
        long sum6 = (out[6] & 0xffffffffL) + (sum5 >>> 32);
        long product3 = x0 * x3 + (sum3 & 0xffffffffL);
        int word3 = (int) product3;
        out[3] = word2 >>> 31 | word3 << 1;
        long product4 = x3 * x1 + (product3 >>> 32) + (sum4 & 0xffffffffL);
        long product5 = x3 * x2 + (product4 >>> 32) + (sum5 & 0xffffffffL);
        long top = sum6 + (product5 >>> 32);
        int word4 = (int) product4;
        out[4] = word3 >>> 31 | word4 << 1;
        int word5 = (int) (product5 & 0xffffffffL);
        out[5] = word4 >>> 31 | word5 << 1;
        int word6 = (int) top;
        out[6] = word5 >>> 31 | word6 << 1;
        out[7] = word6 >>> 31 | out[7] + (int) (top >>> 32) << 1;
        return;
      }
      limbIndex = nextIndex;
    }
  }

  // Multiplies two 4-limb (128-bit) values into an 8-limb result.
  public static void multiplyLimbs(int[] limbs, int[] other, int[] out) {
    // Schoolbook product: row 0 fills out[0..4], and each later row i adds xi times other into
    // out[i..i+3] and sets out[i+4] from the carry. Each step is at most (2^32-1)^2 plus two
    // words, which fits an unsigned long. out must not alias either input.
    long y0 = other[0] & 0xffffffffL;
    long y1 = other[1] & 0xffffffffL;
    long y2 = other[2] & 0xffffffffL;
    long y3 = other[3] & 0xffffffffL;

    long x0 = limbs[0] & 0xffffffffL;
    long c = x0 * y0;
    out[0] = (int) c;
    c = x0 * y1 + (c >>> 32);
    out[1] = (int) c;
    c = x0 * y2 + (c >>> 32);
    out[2] = (int) c;
    c = x0 * y3 + (c >>> 32);
    out[3] = (int) c;
    out[4] = (int) (c >>> 32);
    for (int i = 1; i < 4; ++i) {
      long xi = limbs[i] & 0xffffffffL;
      c = xi * y0 + (out[i] & 0xffffffffL);
      out[i] = (int) c;
      c = xi * y1 + (out[i + 1] & 0xffffffffL) + (c >>> 32);
      out[i + 1] = (int) c;
      c = xi * y2 + (out[i + 2] & 0xffffffffL) + (c >>> 32);
      out[i + 2] = (int) c;
      c = xi * y3 + (out[i + 3] & 0xffffffffL) + (c >>> 32);
      out[i + 3] = (int) c;
      out[i + 4] = (int) (c >>> 32);
    }
  }

  /**
   * Writes four limbs into destination starting at offset, which must leave room for four ints.
   */
  public static void copyLimbs4At(int offset, int[] source, int[] destination) {
    destination[offset] = source[0];
    destination[offset + 1] = source[1];
    destination[offset + 2] = source[2];
    destination[offset + 3] = source[3];
  }

  public static void copyLongsAt(int offset, long[] source, long[] destination) {
    destination[offset] = source[0];
    destination[offset + 1] = source[1];
  }

  public static boolean isZero(int[] limbs) {
    for (int i = 0; i < 4; ++i) {
      if (limbs[i] != 0) return false;
    }
    return true;
  }

  /**
   * Limb 0 is least significant, so the value one has only that limb set.
   */
  public static boolean isOne(int[] limbs) {
    if (limbs[0] != 1) return false;
    for (int i = 1; i < 4; ++i) {
      if (limbs[i] != 0) return false;
    }
    return true;
  }

  // Unsigned comparison of two 4-limb values.
  public static boolean isGreaterOrEqual(int[] a, int[] b) {
    for (int i = 3; i >= 0; --i) {
      int d1 = a[i], d2 = b[i];
      // Adding Integer.MIN_VALUE flips the sign bit so signed comparison gives unsigned order:
      // 0xFFFFFFFF becomes 0x7FFFFFFF and ranks above 0, which becomes Integer.MIN_VALUE.
      d1 += Integer.MIN_VALUE;
      d2 += Integer.MIN_VALUE;
      if (d1 < d2) return false;
      if (d1 > d2) return true;
    }
    // Reached only when all four limbs are equal.
    return true;
  }

  /**
   * Accumulates a + b into c, so c's prior contents are part of the sum. Each index is read before
   * it is written, so c may be the same array as a or b. With three addends the returned carry
   * ranges from 0 to 2.
   */
  public static int addLimbs(int[] a, int[] b, int[] c) {
    long k = (a[0] & 0xffffffffL) + (b[0] & 0xffffffffL) + (c[0] & 0xffffffffL);
    c[0] = (int) k;
    k = (a[1] & 0xffffffffL) + (b[1] & 0xffffffffL) + (c[1] & 0xffffffffL) + (k >>> 32);
    c[1] = (int) k;
    k = (a[2] & 0xffffffffL) + (b[2] & 0xffffffffL) + (c[2] & 0xffffffffL) + (k >>> 32);
    c[2] = (int) k;
    k = (a[3] & 0xffffffffL) + (b[3] & 0xffffffffL) + (c[3] & 0xffffffffL) + (k >>> 32);
    c[3] = (int) k;
    return (int) (k >>> 32);
  }

  /**
   * Arithmetic shift turns a negative intermediate into a borrow of -1 for the next limb. Example:
   * 0 minus {1,0,0,0} gives all limbs 0xFFFFFFFF and returns -1; the result is 0 when no borrow
   * leaves the top.
   */
  public static int subtractWithBorrow(int[] a, int[] b, int[] c) {
    long k = (a[0] & 0xffffffffL) - (b[0] & 0xffffffffL);
    c[0] = (int) k;
    k = (a[1] & 0xffffffffL) - (b[1] & 0xffffffffL) + (k >> 32);
    c[1] = (int) k;
    k = (a[2] & 0xffffffffL) - (b[2] & 0xffffffffL) + (k >> 32);
    c[2] = (int) k;
    k = (a[3] & 0xffffffffL) - (b[3] & 0xffffffffL) + (k >> 32);
    c[3] = (int) k;
    return (int) (k >> 32);
  }

  public static boolean matchesFourCc(byte[] bytes, int offset, String value) {
    // The range check runs first, so value is read only when four bytes are available; value must
    // then have at least four chars, each compared by its low eight bits.
    if (offset < 0 || offset + 4 > bytes.length) {
      return false;
    }
    return bytes[offset] == (byte) value.charAt(0)
        && bytes[offset + 1] == (byte) value.charAt(1)
        && bytes[offset + 2] == (byte) value.charAt(2)
        && bytes[offset + 3] == (byte) value.charAt(3);
  }

  /**
   * Big-endian, returned as a long in 0 to 2^32-1 so sizes above Integer.MAX_VALUE stay positive;
   * the caller must ensure four bytes exist at offset.
   */
  public static long readUint32(byte[] bytes, int offset) {
    return ((bytes[offset] & 0xFFL) << 24)
        | ((bytes[offset + 1] & 0xFFL) << 16)
        | ((bytes[offset + 2] & 0xFFL) << 8)
        | (bytes[offset + 3] & 0xFFL);
  }

  public static MediaSource parseVideoContainer(byte[] bytes) throws IOException {
    if (bytes == null || bytes.length < 8 || !matchesFourCc(bytes, 4, "ftyp")) {
      throw new IOException("MM Cam video payload is not an ISO base media file");
    }
    long size = readUint32(bytes, 0);
    int headerSize = 8;
    // A size of 1 means a 64-bit size follows the type field, and 0 means the box runs to the end
    // of the data.
    if (size == 1) {
      if (bytes.length < 16) {
        throw new IOException("MM Cam video ftyp box is truncated");
      }
      long highBits = readUint32(bytes, 8);
      size = readUint32(bytes, 12);
      headerSize = 16;
      if (highBits != 0) {
        throw new IOException("MM Cam video ftyp box exceeds the supported size");
      }
    } else if (size == 0) {
      size = bytes.length;
    }
    // The box must hold the major brand and minor version (8 bytes after the header) and fit
    // within the array.
    if (size < headerSize + 8L || size > bytes.length || size > Integer.MAX_VALUE) {
      throw new IOException("MM Cam video ftyp box has an invalid size");
    }

    int end = (int) size;
    int brandOffset = headerSize + 8;
    // Compatible brands fill the rest of the box in four-byte units; a size of 20 with an 8-byte
    // header leaves exactly one brand at offset 16.
    if ((end - brandOffset) % 4 != 0) {
      throw new IOException("MM Cam video ftyp brands are malformed");
    }
    // The major brand sits directly after the header; the loop then checks each compatible brand
    // and stops at the first QuickTime match.
    boolean quicktime = matchesFourCc(bytes, headerSize, "qt  ");
    for (int offset = brandOffset; !quicktime && offset < end; offset += 4) {
      quicktime = matchesFourCc(bytes, offset, "qt  ");
    }
    return quicktime
        ? new MediaSource("video/quicktime", ".MOV", 1)
        : new MediaSource("video/mp4", ".MP4", 1);
  }

  /**
   * Synchronizing on the class serializes read, increment and write within this process. A
   * missing, unreadable or non-numeric value counts as 0, so the first call stores and returns 1;
   * a stored "41" yields 42. Write failures are ignored and the incremented value is still
   * returned.
   */
  public static synchronized long incrementStoredCounter(Context context, String key) {
    long value = 0L;
    try {
      // The Alipay SDK's preference store (served as com.alipay.sdk.m.y.m).
      String raw = com.alipay.sdk.m.y.m.a(null, context, key, null);
      if (!TextUtils.isEmpty(raw)) {
        value = Long.parseLong(raw);
      }
    } catch (Throwable ignored) {
    }
    long next = value + 1L;
    try {
      com.alipay.sdk.m.y.m.b(null, context, key, Long.toString(next));
    } catch (Throwable ignored) {
    }
    return next;
  }

  // Records a tag and a message in the Alipay SDK's log (served as com.alipay.sdk.m.y.g), as the
  // served SDK does for the same dialog failure.
  public static void resetState(String first, String second) {
    com.alipay.sdk.m.y.g.b(first, second);
  }

  public static void stackTraceToString(Throwable throwable) {
    try {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      stringWriter.toString();
    } catch (Throwable ignored) {
    }
  }

  public static IdentifierHelper getInstance(Context context, String name) {
    // A null context returns null before anything is created.
    if (context == null) {
      return null;
    }
    if (IdentifierHelper.instance == null) {
      // The report client is the served Alipay SDK's (com.alipay.sdk.m.i0.c).
      com.alipay.sdk.m.i0.c graph;
      synchronized (com.alipay.sdk.m.i0.c.class) {
        // The client is built once under its class lock; later calls reuse it, so name takes
        // effect only on the first creation.
        if (com.alipay.sdk.m.i0.c.d == null) {
          com.alipay.sdk.m.i0.c.d = new com.alipay.sdk.m.i0.c(context, name);
        }
        graph = com.alipay.sdk.m.i0.c.d;
      }
      IdentifierHelper.reportClient = graph;
      // Once set, every later call returns this instance regardless of context or name.
      IdentifierHelper.instance = new IdentifierHelper(2);
    }
    return IdentifierHelper.instance;
  }

  /**
   * Multiplies left by the magnitude of scale, shifts right by shift, rounds up when the highest
   * dropped bit is set, then applies scale's sign. Example: 5, -3, 2 gives 15 (0b1111); bit 1 is
   * set, 15 >> 2 is 3, rounded to 4, result -4. shift must be at least 1, since testBit(-1) throws
   * ArithmeticException.
   */
  public static BigInteger mulShiftRound(BigInteger left, BigInteger scale, int shift) {
    boolean negative = scale.signum() < 0;
    BigInteger product = left.multiply(scale.abs());
    boolean roundUp = product.testBit(shift - 1);
    BigInteger result = product.shiftRight(shift);
    if (roundUp) result = result.add(BigInteger.ONE);
    if (negative) result = result.negate();
    return result;
  }

  public static float getEdgeDistance(EdgeEffect effect) {
    // EdgeEffect exposes its distance only from Android 12 (API S); older versions report 0.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? effect.getDistance()
        : 0;
  }

  public static float pullEdgeDistance(EdgeEffect effect, float deltaDistance, float displacement) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return effect.onPullDistance(deltaDistance, displacement);
    }
    // Older versions cannot report consumption, so the whole delta is returned as used.
    effect.onPull(deltaDistance, displacement);
    return deltaDistance;
  }

  // Walks up the view parents without changing any state.
  public static void walkToRootView(EditorInfo info, InputConnection inputConnection, TextView view) {
    if (inputConnection != null && info.hintText == null) {
      for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
      }
    }
  }

  public static MetadataList readMetadataBox(MappedByteBuffer mappedByteBuffer) throws IOException {
    // The duplicate has its own position and byte order, so the caller's buffer is left unchanged;
    // reads start at that buffer's current position.
    ByteBuffer duplicate = mappedByteBuffer.duplicate();
    duplicate.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) duplicate).position(duplicate.position() + 4);
    // Skips the sfnt version and reads the table count; more than 100 tables is rejected before
    // iterating.
    int tableCount = duplicate.getShort() & 0xffff;
    if (tableCount > 100) throw new IOException("Cannot read metadata.");
    ((Buffer) duplicate).position(duplicate.position() + 6);
    long metaOffset = -1;
    for (int i = 0; i < tableCount; i++) {
      // Each 16-byte table record is tag, checksum (skipped), offset, length (skipped).
      int type = duplicate.getInt();
      ((Buffer) duplicate).position(duplicate.position() + 4);
      long tableOffset = ((long) duplicate.getInt()) & 0xFFFFFFFFL;
      ((Buffer) duplicate).position(duplicate.position() + 4);
      // 'meta' table tag
      if (1835365473 == type) {
        metaOffset = tableOffset;
        break;
      }
    }
    // Without a meta table there is no emoji metadata to return.
    if (metaOffset == -1) throw new IOException("Cannot read metadata.");
    ((Buffer) duplicate).position(duplicate.position() + (int) (metaOffset - duplicate.position()));
    ((Buffer) duplicate).position(duplicate.position() + 12);
    long entryCount = ((long) duplicate.getInt()) & 0xFFFFFFFFL;
    for (int i = 0; i < entryCount; i++) {
      int tag = duplicate.getInt();
      long entryOffset = ((long) duplicate.getInt()) & 0xFFFFFFFFL;
      // The data-map length is read only to advance to the next record.
      duplicate.getInt();
      // 'Emji' or 'emji' entry tag
      if (1164798569 == tag || 1701669481 == tag) {
        ((Buffer) duplicate).position((int) (entryOffset + metaOffset));
        MetadataList metadataCursor = new MetadataList();
        // The flatbuffer payload is little-endian, unlike the big-endian font tables, and begins
        // with an offset to its root table.
        duplicate.order(ByteOrder.LITTLE_ENDIAN);
        int rootPosition = duplicate.getInt(duplicate.position()) + duplicate.position();
        // __assign sets the table's buffer, root, vtable offset (root minus the int there) and size.
        return metadataCursor.__assign(rootPosition, duplicate);
      }
    }
    // Reached when no data map carries either emoji tag.
    throw new IOException("Cannot read metadata.");
  }
}
