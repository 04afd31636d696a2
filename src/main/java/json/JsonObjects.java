package json;

/** Builds and reads small JSON objects of the studio documents (I1.t_2). */
public final class JsonObjects {
    private JsonObjects() {}

    /** An object with the given string members, as name/value pairs in order. */
    public static I1.t_2 objectOf(String... namesAndValues) {
        if (namesAndValues.length % 2 != 0) throw new IllegalArgumentException("names and values must pair up");
        I1.t_2 object = new I1.t_2();
        for (int index = 0; index < namesAndValues.length; index += 2) {
            object.o(namesAndValues[index], namesAndValues[index + 1]);
        }
        return object;
    }

    /** True when object has member name holding exactly the string value. */
    public static boolean hasString(I1.t_2 object, String name, String value) {
        if (object == null || !object.a.containsKey(name)) return false;
        I1.q_2 member = object.q(name);
        return member instanceof I1.v_2 && ((I1.v_2) member).a instanceof String && value.equals(member.k());
    }
}
