/* Stand-in: the public key decoder as the code names it, handing on to BouncyCastle's PublicKeyFactory. */
package keyfactory;

import java.io.IOException;
import java.io.UncheckedIOException;

import certs.PublicKeyInfo;
import keys.AsymmetricKey;
import keys.DsaKey;
import keys.EcKey;
import keys.Ed25519Key;
import keys.Ed448Key;
import keys.RsaKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Unlike PublicKeyFactory, which also decodes other key types such as X25519 or DH, this stub maps
 * only RSA, DSA, EC, Ed25519 and Ed448 keys; any other type throws IllegalArgumentException.
 */
public final class KeyDecoder {
    private KeyDecoder() {
    }

    /** Decode failures and unsupported key types throw a RuntimeException. */
    public static AsymmetricKey decode(PublicKeyInfo info) {
        AsymmetricKeyParameter key;
        try {
            key = PublicKeyFactory.createKey(info.info);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (key instanceof RSAKeyParameters) return new RsaKey((RSAKeyParameters) key);
        if (key instanceof DSAPublicKeyParameters) return new DsaKey((DSAPublicKeyParameters) key);
        if (key instanceof ECPublicKeyParameters) return new EcKey((ECPublicKeyParameters) key);
        if (key instanceof Ed25519PublicKeyParameters) return new Ed25519Key((Ed25519PublicKeyParameters) key);
        if (key instanceof Ed448PublicKeyParameters) return new Ed448Key((Ed448PublicKeyParameters) key);
        throw new IllegalArgumentException("unsupported public key type");
    }
}
