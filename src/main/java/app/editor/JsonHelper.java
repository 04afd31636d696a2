package app.editor;

import com.google.gson.JsonParser;

import java.util.List;

/**
 * Reads and checks the members of the studio and editor JSON documents (I1 values). Every
 * failure is an IllegalArgumentException whose message starts with the member's path, such as
 * "studio.layers[2].opacity must be between 0.0 and 1.0". get and require read a required
 * member; optional returns null when the member is absent or JSON null.
 */
public final class JsonHelper {
    private JsonHelper() {}

    /** The exception for a member of the wrong type; callers throw it. */
    public static IllegalArgumentException typeError(String path, String expected) {
        return new IllegalArgumentException(path + " must be " + (startsWithVowel(expected) ? "an " : "a ") + expected);
    }

    /** Throws the failure message for path. */
    public static void fail(String path, String message) {
        throw new IllegalArgumentException(path + " " + message);
    }

    public static I1.t_2 parseObject(String json, String path) {
        if (json == null) throw new IllegalArgumentException(path + " is missing");
        I1.q_2 value;
        try {
            value = I1.q_2.fromGson(JsonParser.parseString(json));
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException(path + " is not valid JSON", malformed);
        }
        if (!(value instanceof I1.t_2)) throw typeError(path, "object");
        return (I1.t_2) value;
    }

    public static I1.q_2 member(I1.t_2 object, String key, String path) {
        if (object == null) throw typeError(path, "object");
        if (!object.a.containsKey(key)) throw new IllegalArgumentException(path + "." + key + " is missing");
        return object.q(key);
    }

    public static boolean isAbsent(I1.t_2 object, String key) {
        return object == null || !object.a.containsKey(key) || object.q(key) instanceof I1.s_2;
    }

    // ---- required members ----

    public static String requireString(I1.t_2 object, String key, String path) {
        I1.q_2 value = member(object, key, path);
        if (!(value instanceof I1.v_2) || !(((I1.v_2) value).a instanceof String)) throw typeError(path + "." + key, "string");
        return value.k();
    }

    public static String getString(I1.t_2 object, String key, String path) {
        return requireString(object, key, path);
    }

    public static String readString(I1.t_2 object, String key, String path) {
        return requireString(object, key, path);
    }

    public static double requireNumber(I1.t_2 object, String key, String path) {
        I1.q_2 value = member(object, key, path);
        if (!(value instanceof I1.v_2) || !(((I1.v_2) value).a instanceof Number)) throw typeError(path + "." + key, "number");
        double number = value.d();
        if (!Double.isFinite(number)) throw typeError(path + "." + key, "finite number");
        return number;
    }

    public static double getDouble(I1.t_2 object, String key, String path) {
        return requireNumber(object, key, path);
    }

    public static double requireDouble(I1.t_2 object, String key, String path) {
        return requireNumber(object, key, path);
    }

    /** A number that must be whole and fit an int. */
    public static int requireInt(I1.t_2 object, String key, String path) {
        double number = requireNumber(object, key, path);
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw typeError(path + "." + key, "integer");
        }
        return (int) number;
    }

    public static int getInt(I1.t_2 object, String key, String path) {
        return requireInt(object, key, path);
    }

    public static boolean requireBoolean(I1.t_2 object, String key, String path) {
        I1.q_2 value = member(object, key, path);
        if (!(value instanceof I1.v_2) || !(((I1.v_2) value).a instanceof Boolean)) throw typeError(path + "." + key, "boolean");
        return value.c();
    }

    public static boolean getBoolean(I1.t_2 object, String key, String path) {
        return requireBoolean(object, key, path);
    }

    public static I1.t_2 requireObject(I1.t_2 object, String key, String path) {
        I1.q_2 value = member(object, key, path);
        if (!(value instanceof I1.t_2)) throw typeError(path + "." + key, "object");
        return (I1.t_2) value;
    }

    public static I1.t_2 getObject(I1.t_2 object, String key, String path) {
        return requireObject(object, key, path);
    }

    public static I1.p_2 requireArray(I1.t_2 object, String key, String path) {
        I1.q_2 value = member(object, key, path);
        if (!(value instanceof I1.p_2)) throw typeError(path + "." + key, "array");
        return (I1.p_2) value;
    }

    public static I1.p_2 getArray(I1.t_2 object, String key, String path) {
        return requireArray(object, key, path);
    }

    public static I1.p_2 readArray(I1.t_2 object, String key, String path) {
        return requireArray(object, key, path);
    }

    // ---- optional members ----

    public static String optionalString(I1.t_2 object, String key, String path) {
        return isAbsent(object, key) ? null : requireString(object, key, path);
    }

    public static Double optionalNumber(I1.t_2 object, String key, String path) {
        return isAbsent(object, key) ? null : requireNumber(object, key, path);
    }

    public static Double optionalDouble(I1.t_2 object, String key, String path) {
        return optionalNumber(object, key, path);
    }

    public static I1.t_2 optionalObject(I1.t_2 object, String key, String path) {
        return isAbsent(object, key) ? null : requireObject(object, key, path);
    }

    // ---- value checks ----

    public static double requireRange(double value, double minimum, double maximum, String path) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(path + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    public static double requireDoubleRange(double value, double minimum, double maximum, String path) {
        return requireRange(value, minimum, maximum, path);
    }

    public static int requireIntRange(int value, int minimum, int maximum, String path) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(path + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    /** A null value is allowed and returned as is. */
    public static Integer requireIntRange(Integer value, int minimum, int maximum, String path) {
        if (value != null) requireIntRange(value.intValue(), minimum, maximum, path);
        return value;
    }

    public static int requireMinimum(int value, int minimum, String path) {
        if (value < minimum) throw new IllegalArgumentException(path + " must be at least " + minimum);
        return value;
    }

    public static int requireAtMost(int value, int maximum, String path) {
        if (value > maximum) throw new IllegalArgumentException(path + " must be at most " + maximum);
        return value;
    }

    public static String requireOneOf(String value, String path, String... allowed) {
        for (String candidate : allowed) {
            if (candidate.equals(value)) return value;
        }
        throw new IllegalArgumentException(path + " must be one of " + String.join(", ", allowed));
    }

    public static String requireLiteral(String value, String expected, String path) {
        if (!expected.equals(value)) throw new IllegalArgumentException(path + " must be " + expected);
        return value;
    }

    /** 1 to maxLength letters, digits, dots, underscores or hyphens. */
    public static String requireIdentifier(int maxLength, String value, String path) {
        if (value == null || value.isEmpty() || value.length() > maxLength || !value.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException(path + " is not a valid identifier");
        }
        return value;
    }

    public static String requireMaxLength(int maxLength, String value, String path) {
        if (value == null || value.length() > maxLength) {
            throw new IllegalArgumentException(path + " must be at most " + maxLength + " characters");
        }
        return value;
    }

    public static String requireSha256(String value, String path) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(path + " must be a lowercase SHA-256");
        }
        return value;
    }

    /** A plain file name: no path separators, no leading dot, at most 255 characters. */
    public static String requireSafeFileName(String value, String path) {
        if (value == null || value.isEmpty() || value.length() > 255 || value.startsWith(".")
                || value.contains("/") || value.contains("\\") || value.contains("\u0000")) {
            throw new IllegalArgumentException(path + " is not a safe file name");
        }
        return value;
    }

    /** Versions run from 1 up to the newest one this build reads. */
    public static int requireSchemaVersion(int value, int newest, String path) {
        if (value < 1 || value > newest) throw new IllegalArgumentException(path + " is unsupported");
        return value;
    }

    public static int requirePipelineVersion(int value, int newest, String path) {
        return requireSchemaVersion(value, newest, path);
    }

    /** Checks "$schema", "contractName" and "schemaVersion" (1 to newestVersion) of a document. */
    public static void requireHeader(I1.t_2 document, String schema, String contractName, String path, int newestVersion) {
        requireLiteral(requireString(document, "$schema", path), schema, path + ".$schema");
        requireLiteral(requireString(document, "contractName", path), contractName, path + ".contractName");
        requireSchemaVersion(requireInt(document, "schemaVersion", path), newestVersion, path + ".schemaVersion");
    }

    public static void requireSchemaHeader(I1.t_2 document, String schema, String contractName, String path, int newestVersion) {
        requireHeader(document, schema, contractName, path, newestVersion);
    }

    public static I1.p_2 requireMaxCount(I1.p_2 array, int maximum, String path) {
        if (array.a.size() > maximum) throw new IllegalArgumentException(path + " must hold at most " + maximum + " items");
        return array;
    }

    public static I1.p_2 requireMaxSize(I1.p_2 array, int maximum, String path) {
        return requireMaxCount(array, maximum, path);
    }

    public static I1.p_2 requireMinCount(I1.p_2 array, int minimum, String path) {
        if (array.a.size() < minimum) throw new IllegalArgumentException(path + " must hold at least " + minimum + " items");
        return array;
    }

    public static I1.p_2 requireMinSize(I1.p_2 array, int minimum, String path) {
        return requireMinCount(array, minimum, path);
    }

    /** Every element must be a string, and no string may repeat. */
    public static I1.p_2 validateArray(I1.p_2 array, String path) {
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        List<I1.q_2> elements = array.a;
        for (int index = 0; index < elements.size(); index++) {
            I1.q_2 element = elements.get(index);
            if (!(element instanceof I1.v_2) || !(((I1.v_2) element).a instanceof String)) {
                throw typeError(path + "[" + index + "]", "string");
            }
            if (!seen.add(element.k())) throw new IllegalArgumentException(path + "[" + index + "] is a duplicate");
        }
        return array;
    }

    /** A point with x and y from 0 to 1. */
    public static void requirePoint(I1.t_2 point, String path) {
        requireRange(requireNumber(point, "x", path), 0.0, 1.0, path + ".x");
        requireRange(requireNumber(point, "y", path), 0.0, 1.0, path + ".y");
    }

    public static void validatePointObject(I1.t_2 point, String path) {
        requirePoint(point, path);
    }

    /**
     * A frame in fractions of its container: a positive size of at most 8, and a corner that keeps
     * some of the frame over the container (x from min(0, 1 - width) to 1, y likewise).
     */
    public static void requireFrame(I1.t_2 frame, String path) {
        double width = requireRange(requireNumber(frame, "width", path), 1.0E-6, 8.0, path + ".width");
        double height = requireRange(requireNumber(frame, "height", path), 1.0E-6, 8.0, path + ".height");
        requireRange(requireNumber(frame, "x", path), Math.min(0.0, 1.0 - width), 1.0, path + ".x");
        requireRange(requireNumber(frame, "y", path), Math.min(0.0, 1.0 - height), 1.0, path + ".y");
    }

    private static boolean startsWithVowel(String word) {
        return !word.isEmpty() && "aeiouAEIOU".indexOf(word.charAt(0)) >= 0;
    }
}
