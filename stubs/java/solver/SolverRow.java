/*
 * Stand-in: a variable of the ConstraintLayout solver under the name the code uses
 * (the served androidx.constraintlayout:constraintlayout-core keeps these members package-private): its nine goal
 * strength weights, which the solver row accessor prints.
 */
package solver;

public final class SolverRow {
    public final float[] weights = new float[9];
}
