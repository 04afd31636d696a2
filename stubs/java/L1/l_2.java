// Stand-in under the minified name the code uses for Gson's JsonTreeWriter (com.google.gson 2.11.0):
// I1.n_2.g(...) leaves the written tree in q; o holds the elements still open (none once writing ends).
package L1;

import java.util.ArrayList;

public final class l_2 {
    public final ArrayList o = new ArrayList();
    public I1.q_2 q = I1.s_2.a;
}
