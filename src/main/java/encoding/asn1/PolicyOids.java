/*
 * Exposes identifier constants through interface field initializers, which Java runs in
 * declaration order when the interface is initialized: policyOid, then signatureOid and keyOid,
 * then digestOid, then initialized. Each helper builds local ObjectIdentifier instances from
 * dotted strings and then returns a value taken from OidRegistry. An exception from any of these
 * constructions or branch calls therefore surfaces as a failure to initialize the interface.
 */
package encoding.asn1;

import der.ObjectIdentifier;

import oids.OidRegistry;

public interface PolicyOids {

    ObjectIdentifier policyOid = initPolicyOid();


    /**
     * Calls branch with the suffixes 1 through 5 on two base identifiers and builds five more from
     * literal strings. It then returns OidRegistry.policy.
     */
    static ObjectIdentifier initPolicyOid() {

        ObjectIdentifier oid1 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.5.3.2");
        oid1.branch("1");
        oid1.branch("2");
        oid1.branch("3");
        oid1.branch("4");
        oid1.branch("5");

        ObjectIdentifier oid2 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.3");
        oid2.branch("1");
        oid2.branch("2");
        oid2.branch("3");
        oid2.branch("4");
        oid2.branch("5");

        ObjectIdentifier oid3 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.4.1");

        ObjectIdentifier oid4 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.4.2");

        ObjectIdentifier oid5 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.4.2.1");

        ObjectIdentifier oid6 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.4.2.2");

        ObjectIdentifier oid7 = new ObjectIdentifier("1.3.6.1.4.1.8301.3.1.3.4.2.3");

        return (OidRegistry.policy);

    }

    /**
     * These two take whatever references OidRegistry holds when this interface initializes and
     * build nothing of their own.
     */
    ObjectIdentifier signatureOid = OidRegistry.signature;
    ObjectIdentifier keyOid = OidRegistry.key;
    ObjectIdentifier digestOid = initDigestOid();

    static ObjectIdentifier initDigestOid() {

        ObjectIdentifier readFirst = OidRegistry.policy;
        ObjectIdentifier readSecond = OidRegistry.policy;
        ObjectIdentifier readThird = OidRegistry.policy;
        ObjectIdentifier readFourth = OidRegistry.policy;

        return(OidRegistry.digest);
    }


    /**
     * Holds true once initPolicies returns. Reading this field forces the interface's initializers
     * to run, including the constructions inside initPolicies.
     */
    boolean initialized = initPolicies();

    /**
     * Builds ten identifiers that share one prefix and differ only in the last arc, 1 through 10,
     * reassigning the same local each time.
     */
    static boolean initPolicies() {
        ObjectIdentifier readFirst = OidRegistry.policy;
        ObjectIdentifier readSecond = OidRegistry.policy;
        ObjectIdentifier readThird = OidRegistry.policy;
        ObjectIdentifier readFourth = OidRegistry.policy;

        ObjectIdentifier oid;

        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.1");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.2");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.3");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.4");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.5");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.6");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.7");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.8");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.9");
        oid = new ObjectIdentifier("2.16.840.1.114027.80.5.1.10");

        return true;
    }
}
