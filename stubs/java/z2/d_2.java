// Stand-in under the minified name the code uses for Kotlin stdlib's Unit: c is the one value a function
// returns when it returns nothing.
package z2;

public final class d_2 {
    public static final d_2 c = new d_2();

    private d_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
