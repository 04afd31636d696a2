/*
 * findPatternVertices scans rows five apart from startRow until findGuardPattern matches one,
 * climbs to the topmost matching row, then follows the pattern downward to its last matching row.
 * findGuardPattern gathers alternating run widths of a row into a shared counters buffer, sliding
 * a window until patternVariance, the average per-pixel deviation from the scaled pattern, falls
 * below 0.42.
 */
package vision.pattern;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/**
 * Locates guard patterns in a bit matrix and the rows they span.
 */
public abstract class FinderPatternDetector {
    public static final int[] EMPTY_INTS_1 = {};
    public static final int[] EMPTY_INTS_2 = {};
    public static final int[] EMPTY_INTS_3 = {};
    public static final int[] EMPTY_INTS_4 = {};
    public static final int[] EMPTY_INTS_5 = {};

    /**
     * counters is a scratch buffer, sized like pattern by findPatternVertices and zeroed on entry;
     * steps is the exclusive end column. Returns the start and end columns of the match, or null.
     */
    public static int[] findGuardPattern(BitMatrix bitMatrix, int x, int y, int steps, int[] pattern, int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);
        // Step left over set pixels, at most three
        int whitesBefore = 0;
        while (bitMatrix.get(x, y) && x > 0 && whitesBefore++ < 3) {
            x--;
        }
        // Starting from the x coordinate, proceed to steps until we have gathered the set of guard pattern bars
        int loc = x;
        int counterPosition = 0;
        boolean isWhiteRun = false;
        while (loc < steps) {
            // With isWhiteRun false a set pixel extends the current run, so the first counted run
            // is of set pixels.
            if (bitMatrix.get(loc, y) != isWhiteRun) {
                counters[counterPosition]++;
            } else {
                // On a colour change with every run filled, the window is tested; on failure the
                // first two runs are dropped, which keeps colour parity. For pattern length 4 and
                // counters [2,3,2,3], x advances by 5 and the counters become [2,3,1,0] at
                // position 2.
                if (counterPosition == pattern.length - 1) {
                    if (patternVariance(counters, pattern) < 0.42f) {
                        // loc is the first column of the run after the match, so this end is
                        // exclusive, unlike the loc - 1 returned when the row runs out.
                        return new int[]{x, loc};
                    }
                    x += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhiteRun = !isWhiteRun;
            }
            loc++;
        }
        if (counterPosition == pattern.length - 1 && patternVariance(counters, pattern) < 0.42f) {
            return new int[]{x, loc - 1};
        }
        return null;
    }

    public static ResultPoint[] findPatternVertices(BitMatrix bitMatrix, int height, int width, int startRow, int startColumn, int minHeight, int[] pattern) {
        ResultPoint[] results = new ResultPoint[4];
        int[] counters = new int[pattern.length];
        int row = startRow;
        int[] range = null;
        boolean found = false;
        while (row < height) {
            range = findGuardPattern(bitMatrix, startColumn, row, width, pattern, counters);
            if (range != null) {
                // Stops at row 0 or at the first row above without a match, restoring row to the
                // last matching one.
                while (true) {
                    if (row <= 0) {
                        break;
                    }
                    row--;
                    int[] previousRange = findGuardPattern(bitMatrix, startColumn, row, width, pattern, counters);
                    if (previousRange == null) {
                        row++;
                        break;
                    }
                    range = previousRange;
                }
                results[0] = new ResultPoint(range[0], row);
                results[1] = new ResultPoint(range[1], row);
                found = true;
                break;
            }
            row += 5;
        }
        int stopRow = row + 1;
        if (found) {
            int skippedRows = 0;
            // Found the first pattern. Follow it on the rows below.
            while (stopRow < height) {
                int[] tmpRange = findGuardPattern(bitMatrix, range[0], stopRow, width, pattern, counters);
                // A row is accepted when both ends lie within 4 pixels of the last accepted range;
                // range is replaced each time, so it may drift over many rows.
                if (tmpRange != null && Math.abs(range[0] - tmpRange[0]) < 5 && Math.abs(range[1] - tmpRange[1]) < 5) {
                    range = tmpRange;
                    skippedRows = 0;
                } else {
                    // Up to 26 consecutive misses are tolerated, and the 27th ends tracking.
                    if (skippedRows > 25) {
                        break;
                    }
                    skippedRows++;
                }
                stopRow++;
            }
            // Backs off the trailing misses and the extra increment: if row 40 is accepted and
            // rows 41 to 43 miss before the height of 44, the result is 44 - 4 = 40.
            stopRow -= skippedRows + 1;
            results[2] = new ResultPoint(range[0], stopRow);
            results[3] = new ResultPoint(range[1], stopRow);
        }
        // The result is always a four-element array; a span shorter than minHeight nulls all four
        // points.
        if (stopRow - row < minHeight) {
            Arrays.fill(results, null);
        }
        return results;
    }

    public static float patternVariance(int[] counters, int[] scaledPattern) {
        int total = 0;
        int patternLength = 0;
        for (int i = 0; i < counters.length; i++) {
            total += counters[i];
            patternLength += scaledPattern[i];
        }
        if (total < patternLength) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = (float) total / patternLength;
        float totalVariance = 0;
        // Any bar off by more than 0.8 unit widths rejects the window. For pattern [1,1,3] and
        // counters [3,2,5], the unit is 2, expected widths 2,2,6, deviations 1,0,1, so the result
        // is 2/10 = 0.2.
        float limit = unitBarWidth * 0.8f;
        for (int i = 0; i < counters.length; i++) {
            int counter = counters[i];
            float scaledPatternLength = scaledPattern[i] * unitBarWidth;
            float variance = counter > scaledPatternLength ? counter - scaledPatternLength : scaledPatternLength - counter;
            if (variance > limit) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        return totalVariance / total;
    }
}
