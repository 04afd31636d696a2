/*
 * Static tables filled once when the class is initialized: the name "FRP256v1", passed through
 * StringUtil.normalize, maps to its identifier, and that identifier maps to a parameters holder
 * built with argument 0.
 */
package curve.registry;

import der.ObjectIdentifier;

import java.util.Hashtable;

import strings.StringUtil;

public abstract class CurveRegistry {
    public static final Hashtable curvesByName = new Hashtable();
    public static final Hashtable paramsByOid = new Hashtable();

    static {
        ParametersHolder parametersHolder = new ParametersHolder(0);

        Hashtable oidNames = new Hashtable();

        ObjectIdentifier frp256v1Oid = CurveOids.frp256v1Oid;
        // Only the normalized name is stored, so a lookup must normalize its key the same way to
        // find it.
        curvesByName.put(StringUtil.normalize("FRP256v1"), frp256v1Oid);
        oidNames.put(frp256v1Oid, "FRP256v1");
        paramsByOid.put(frp256v1Oid, parametersHolder);
    }
}
