/*
 * Holds packed body keypoints for a set of detected people and, at construction, works out which
 * entries of BeautyPresets.bodyParams can be applied to them. fromDetections repacks separate box
 * and keypoint arrays into the per-person block layout that getCoord reads. The constructor then
 * tests each entry's rule against each person until one person passes. A rule needs its named
 * keypoints to reach the confidence threshold and the relevant points or midpoints to be distinct,
 * so an entry is left out when its body region cannot be located for anyone.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.portrait.PortraitUtils;

/**
 * Flat per-person body keypoints and the body entries that at least one
 * person's keypoints can support.
 */
public final class PoseAdapter
{
    private static final int PERSON_STRIDE = 46;     // 4 box values + 14 parts x (x, y, confidence)

    /**
     * Kept in bodyParams order and unmodifiable, and empty when personCount is 0.
     */
    public final List matchedEntries;
    public final int personCount;
    /**
     * The array passed in is kept as is, so later writes to it show up here.
     */
    public final float[] keypoints;

    public PoseAdapter(float[] keypoints, int personCount)
    {
        List matched;
        this.personCount = personCount;
        this.keypoints = keypoints;
        if (personCount == 0)
        {
            matched = Collections.emptyList();
        }
        else
        {
            ArrayList<String> out = new ArrayList(BeautyPresets.bodyParams.size());
            for (String value : (List<String>) BeautyPresets.bodyParams)
            {
                // The rule type is the integer from the entry's sixth character onward, so every
                // entry must hold a number there or parseInt throws.
                int type = Integer.parseInt(value.substring(5));
                for (int person = 0; person < personCount; ++person)
                {
                    boolean matches;
                    switch (type)
                    {
                        case 11:
                        case 12:
                            // A two-part rule needs both keypoints confident and at distinct
                            // positions.
                            matches = matchesRule(keypoints, person, 1, 2);
                            break;
                        case 18:
                            matches = matchesRule(keypoints, person, 10, 12);
                            break;
                        case 15:
                            matches = matchesRule(keypoints, person, 2, 4);
                            break;
                        case 17:
                            matches = matchesRule(keypoints, person, 8, 10);
                            break;
                        case 14:
                            matches = matchesRule(keypoints, person, 3, 5);
                            break;
                        case 13:
                            matches = matchesRule(keypoints, person, 1, 3);
                            break;
                        case 19:
                            matches = matchesRule(keypoints, person, 9, 11);
                            break;
                        case 20:
                            matches = matchesRule(keypoints, person, 11, 13);
                            break;
                        case 16:
                            matches = matchesRule(keypoints, person, 4, 6);
                            break;
                        case 5:
                            // Part 0 must be confident and apart from the midpoint of parts 12 and
                            // 13.
                            matches = matchesRule(keypoints, person, 0, 12, 13);
                            break;
                        case 10:
                            // Part 0 must be apart from the midpoint of parts 1 and 2.
                            matches = matchesRule(keypoints, person, 1, 2, 0);
                            break;
                        case 9:
                            // Passes when either pairing, 8 with 12 or 9 with 13, is usable.
                            matches = matchesRule(keypoints, person, 8, 12)
                                    || matchesRule(keypoints, person, 9, 13);
                            break;
                        case 8:
                        case 7:
                        case 6:
                        case 4:
                        case 3:
                        case 2:
                        case 1:
                        case 0:
                            // These types share one rule: parts 1, 2, 8 and 9 must be confident,
                            // and the midpoint of 1 and 2 must lie apart from the midpoint of 8
                            // and 9.
                            matches = isConfident(keypoints, person, 1)
                                    && isConfident(keypoints, person, 2)
                                    && isConfident(keypoints, person, 8)
                                    && isConfident(keypoints, person, 9)
                                    && dist2(
                                            mid(keypoints, person, 1, 2),
                                            mid(keypoints, person, 8, 9)) > 1.0E-6f;
                            break;
                        default:
                            // An unrecognised type never matches, so its entry is left out.
                            matches = false;
                            break;
                    }
                    if (matches)
                    {
                        out.add(value);
                        // Stops at the first person who passes, so the entry is added once for
                        // this pass.
                        break;
                    }
                }
            }
            matched = Collections.unmodifiableList(out);
        }
        this.matchedEntries = matched;
    }

    /**
     * Packs the first four box values of each 5-value detection and its 42 keypoint
     * values into one 46-value block per person.
     */
    public static PoseAdapter fromDetections(float[] boxes, float[] parts, int personCount)
    {
        // The input is validated before anything is read. multiplyExact then throws
        // ArithmeticException instead of wrapping on a very large person count.
        PortraitUtils.validateBodyResult(boxes, parts, personCount);
        float[] packed = new float[Math.multiplyExact(personCount, PERSON_STRIDE)];
        for (int person = 0; person < personCount; ++person)
        {
            int boxOffset = person * 5;
            // The fifth value of each box is its confidence. A zero or negative value rejects the
            // whole call, so no partial adapter is returned.
            if (boxes[boxOffset + 4] <= 0.0F)
            {
                throw new IllegalArgumentException("HUMAN_BODY_ADAPTER: body confidence must be positive");
            }
            int outOffset = person * PERSON_STRIDE;
            System.arraycopy(boxes, boxOffset, packed, outOffset, 4);
            // Keypoints are read 42 per person (14 parts of x, y and confidence) and follow the 4
            // box values, so person 1's block covers packed indexes 46 to 91.
            System.arraycopy(parts, person * 42, packed, outOffset + 4, 42);
        }
        return new PoseAdapter(packed, personCount);
    }

    public static boolean isConfident(float[] keypoints, int person, int part)
    {
        // Component 2 is the confidence. 0.15 and above counts, so 0.149 fails.
        return getCoord(keypoints, person, part, 2) >= 0.15f;
    }

    public static float getCoord(float[] keypoints, int person, int part, int component)
    {
        // The index is person * 46 + 4 + part * 3 + component; the y value (component 1) of part 2
        // for person 1 is at 46 + 4 + 6 + 1 = 57.
        return keypoints[person * PERSON_STRIDE + 4 + part * 3 + component];
    }

    private static float[] mid(float[] a, int person, int p, int q)
    {
        // Averages the two parts' x and y values without checking their confidence.
        return new float[] {
                (getCoord(a, person, p, 0) + getCoord(a, person, q, 0)) * 0.5f,
                (getCoord(a, person, p, 1) + getCoord(a, person, q, 1)) * 0.5f};
    }

    private static float dist2(float[] u, float[] v)
    {
        float dx = u[0] - v[0];
        float dy = u[1] - v[1];
        // Returns the squared distance, which is compared with 1.0E-6 so no square root is needed.
        return dx * dx + dy * dy;
    }

    /**
     * Every listed part must be confident first. Two parts must then be distinct. The two
     * three-part forms compare one part with the midpoint of the other two. Any other list passes
     * once all its parts are confident.
     */
    public static boolean matchesRule(float[] keypoints, int person, int... parts)
    {
        for (int part : parts)
        {
            if (!isConfident(keypoints, person, part))
            {
                return false;
            }
        }
        if (parts.length == 2)
        {
            int a = parts[0];
            int b = parts[1];
            float dx = getCoord(keypoints, person, b, 0) - getCoord(keypoints,
                    person, a, 0);
            float dy = getCoord(keypoints, person, b, 1) - getCoord(keypoints,
                    person, a, 1);
            // The squared-distance threshold of 1.0E-6 means points less than 0.001 apart count as
            // the same point.
            return dx * dx + dy * dy > 1.0E-6f;
        }
        if (parts.length == 3 && parts[1] == 12 && parts[2] == 13)
        {
            float cx = mid(keypoints, person, 12, 13)[0];
            float cy = mid(keypoints, person, 12, 13)[1];
            float dx = cx - getCoord(keypoints, person, parts[0], 0);
            float dy = cy - getCoord(keypoints, person, parts[0], 1);
            return dx * dx + dy * dy > 1.0E-6f;
        }
        if (parts.length == 3 && parts[0] == 1 && parts[1] == 2)
        {
            float sx = mid(keypoints, person, 1, 2)[0];
            float sy = mid(keypoints, person, 1, 2)[1];
            float dx = getCoord(keypoints, person, parts[2], 0) - sx;
            float dy = getCoord(keypoints, person, parts[2], 1) - sy;
            return dx * dx + dy * dy > 1.0E-6f;
        }
        return true;
    }
}
