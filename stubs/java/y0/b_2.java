/*
 * Stand-in: helpers that the code names y0.b_2: colour state lists (handing on to AndroidX core's
 * ContextCompat) and a constant-time byte comparison (handing on to BouncyCastle's Arrays).
 */
package y0;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import org.bouncycastle.util.Arrays;

public final class b_2 {
    private b_2() {
    }

    public static ColorStateList D(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    /** Whether expected[0..length) equals actual[offset..offset+length), in constant time. */
    public static boolean t(int length, int offset, byte[] expected, byte[] actual) {
        return Arrays.constantTimeAreEqual(length, expected, 0, actual, offset);
    }
}
