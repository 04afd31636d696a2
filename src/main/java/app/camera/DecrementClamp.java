/*
 * Decrements an int by one but not below zero: 5 becomes 4 and 0 stays 0.
 */
package app.camera;

import java.util.function.IntUnaryOperator;

public final class DecrementClamp implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int operand) {
        return Math.max(0, operand - 1);
    }
}
