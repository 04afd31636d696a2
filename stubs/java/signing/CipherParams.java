/* Stand-in: the parameters a signer or cipher is initialised with, as the code names them (BouncyCastle's CipherParameters). */
package signing;

public interface CipherParams {
}
