/* Stand-in: the constraints the crypto services run under (BouncyCastle's CryptoServicesConstraints); none are set here. */
package signing;

public final class ServiceConstraints {
}
