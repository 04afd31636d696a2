/*
 * Stand-in: the signature primitives that the certificate verifier builds, as the code names them
 * (BouncyCastle's DSA and ECDSA signers, its blinded RSA engine, and a TLS verifier wrapper). The
 * kind tells which: 17 a DSA signer and 18 an ECDSA signer, whose key the verifier sets in target;
 * 6 the RSA engine; otherwise target holds the wrapped verifier.
 */
package crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import keys.AsymmetricKey;
import signing.HashEngine;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;

public final class AccessoryInfo {
    public static final SecureRandom sharedRandom = new SecureRandom();

    public final int kind;
    public Object target;

    public AccessoryInfo(int kind) {
        this.kind = kind;
    }

    public AccessoryInfo(int kind, boolean forEncryption) {
        this.kind = kind;
        this.target = new RSABlindedEngine();
    }

    public AccessoryInfo(Object verifier) {
        this.kind = 0;
        this.target = verifier;
    }

    /** The digest for a TLS crypto hash algorithm id (1 MD5 ... 6 SHA-512, 7 SM3, 8 GOST 2012-256). */
    public static HashEngine createHash(int hashAlgorithm) {
        switch (hashAlgorithm) {
            case 1:
                return new HashEngine(new MD5Digest());
            case 2:
                return new HashEngine(new SHA1Digest());
            case 3:
                return new HashEngine(new SHA224Digest());
            case 4:
                return new HashEngine(new SHA256Digest());
            case 5:
                return new HashEngine(new SHA384Digest());
            case 6:
                return new HashEngine(new SHA512Digest());
            case 7:
                return new HashEngine(new SM3Digest());
            case 8:
                return new HashEngine(new GOST3411_2012_256Digest());
            default:
                throw new IllegalArgumentException("invalid hash algorithm: " + hashAlgorithm);
        }
    }

    /** Checks the (r, s) signature of a message hash with the DSA or EC key in target. */
    public boolean verify(byte[] hash, BigInteger r, BigInteger s) {
        if (kind == 17) {
            DSASigner signer = new DSASigner();
            signer.init(false, ((AsymmetricKey) target).key);
            return signer.verifySignature(hash, r, s);
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, ((AsymmetricKey) target).key);
        return signer.verifySignature(hash, r, s);
    }
}
