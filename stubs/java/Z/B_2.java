// Stand-in under the second minified name the code uses for RecyclerView.Adapter (see Z.Adapter),
// for adapters whose holders are Z.a0_2.
package Z;

public abstract class B_2 extends Adapter<a0_2> {
}
