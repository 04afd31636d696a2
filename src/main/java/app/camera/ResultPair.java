/*
 * Stores what copy() returns for each of the three arguments, taken at construction. A null
 * argument throws.
 */
package app.camera;


public final class ResultPair {
    public final I1.t_2 first;
    public final I1.t_2 second;
    public final I1.p_2 extra;

    public ResultPair(I1.t_2 one, I1.t_2 two, I1.p_2 three) {
        this.first = one.copy();
        this.second = two.copy();
        this.extra = three.copy();
    }
}
