/* Stand-in: the crypto services registry as the code names it (BouncyCastle's CryptoServicesRegistrar). */
package signing;

public final class CryptoServices {
    /** The constraints in force for the calling thread. */
    public static final ThreadLocal<ServiceConstraints> current = ThreadLocal.withInitial(ServiceConstraints::new);

    private CryptoServices() {
    }

    /** The services here are always available. */
    public static void checkAvailable() {
    }
}
