/* Stand-in: the post-quantum public key decoder as the code names it, handing on to BouncyCastle's PublicKeyFactory. */
package pqkeys;

import java.io.IOException;
import java.io.UncheckedIOException;

import certs.PublicKeyInfo;
import keys.AsymmetricKey;
import mldsa.MlDsaPublicKey;
import slhdsa.SlhDsaPublicKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters;
import org.bouncycastle.crypto.params.SLHDSAPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Accepts only ML-DSA and SLH-DSA keys; any other decoded type throws IllegalArgumentException,
 * and decode errors become UncheckedIOException.
 */
public final class PqKeyDecoder {
    private PqKeyDecoder() {
    }

    public static AsymmetricKey decode(PublicKeyInfo info) {
        AsymmetricKeyParameter key;
        try {
            key = PublicKeyFactory.createKey(info.info);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (key instanceof MLDSAPublicKeyParameters) return new MlDsaPublicKey(key);
        if (key instanceof SLHDSAPublicKeyParameters) return new SlhDsaPublicKey(key);
        throw new IllegalArgumentException("unsupported post-quantum public key type");
    }
}
