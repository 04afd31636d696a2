/* Stand-in: the registry of curves with custom field arithmetic, by lower-case name, filled from BouncyCastle's CustomNamedCurves. */
package customcurves;

import java.util.Enumeration;
import java.util.Hashtable;

import curves.CurveHolder;

import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.util.Strings;

public final class CustomCurves {
    public static final Hashtable byName = new Hashtable();

    static {
        Enumeration names = CustomNamedCurves.getNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            byName.put(Strings.toLowerCase(name), new CurveHolder(CustomNamedCurves.getByNameLazy(name)));
        }
    }

    private CustomCurves() {
    }
}
