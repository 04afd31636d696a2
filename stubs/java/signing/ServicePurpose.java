/* Stand-in: a crypto service purpose (BouncyCastle's CryptoServicePurpose), which a verifier refuses as its parameters. */
package signing;

public final class ServicePurpose {
}
