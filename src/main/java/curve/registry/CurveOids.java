package curve.registry;

import der.ObjectIdentifier;

/**
 * Shared OID constants; interface fields are implicitly public static final.
 */
public interface CurveOids {
    /** OID of the FRP256v1 curve. */
    ObjectIdentifier frp256v1Oid   = new ObjectIdentifier("1.2.250.1.223.101.256.1");
}
