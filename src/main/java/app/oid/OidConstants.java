/*
 * Holds one object identifier, built once at class load by extending a fixed arc with three more
 * components.
 */
package app.oid;

import der.ObjectIdentifier;

public abstract class OidConstants
{
    public static final ObjectIdentifier APP_OID;
    
    static {
        APP_OID = new ObjectIdentifier("1.3.6.1.4.1.3029").branch("1").branch("5").branch("1");
    }
}
