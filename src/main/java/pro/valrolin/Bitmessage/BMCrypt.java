/*
 * Wraps Bouncy Castle secp256k1 arithmetic and the JCE for key derivation, ECIES-style encryption
 * and ECDSA. encrypt and decrypt share one layout: a 16-byte IV, a 2-byte curve marker, and the
 * ephemeral point as two length-prefixed 32-byte coordinates. After that come the AES-CBC
 * ciphertext and a 32-byte HMAC-SHA256 over everything before it. Both derive the 64-byte SHA-512
 * of the shared point's X coordinate; its first 32 bytes key AES and its last 32 bytes key the
 * HMAC.
 */
package pro.valrolin.Bitmessage;

import java.math.BigInteger;
import java.security.*;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.*;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.*;
import org.bouncycastle.crypto.digests.*;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.*;
import org.bouncycastle.math.ec.ECPoint;

/** secp256k1: ECIES (AES-256-CBC, HMAC-SHA256) and ECDSA */
public class BMCrypt {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BMUtils U = new BMUtils();

    /** 65 bytes 04 X Y */
    public static byte[] publicKey(byte[] privateKey) {
        // The private key is read as an unsigned big-endian number; the uncompressed encoding is
        // 65 bytes, 0x04 followed by X and Y.
        return CURVE.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(false);
    }
    public static byte[] encrypt(byte[] data, byte[] publicKey) {
        // toByteArray of the ephemeral key k may carry a sign byte or be shorter than 32 bytes;
        // publicKey reads it as unsigned, so either form works.
        BigInteger k = new BigInteger(256, RANDOM);
        byte[] r = publicKey(k.toByteArray());
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] key = sharedKey(CURVE.getCurve().decodePoint(publicKey), k);
        try {
            // Bytes 16 to 19 hold the curve marker and the X length 32, X fills bytes 20 to 51,
            // and the Y length sits at 52 to 53. Y fills bytes 54 to 85, and the ciphertext starts
            // at 86.
            byte[] body = BMUtils.concat(iv, new byte[]{2, (byte) 0xCA, 0, 32}, Arrays.copyOfRange(r, 1, 33),
                    new byte[]{0, 32}, Arrays.copyOfRange(r, 33, 65), aes(Cipher.ENCRYPT_MODE, key, iv, data));
            return BMUtils.concat(body, hmac(key, body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
    /** null when the MAC does not match */
    public static byte[] decrypt(byte[] data, byte[] privateKey) {
        try {
            // Offsets follow the stored lengths rather than fixed values. y is where Y starts (22
            // plus the X length) and c is where the ciphertext starts; with 32-byte coordinates y
            // is 54 and c is 86, and the last 32 bytes are the MAC.
            int y = 22 + U.bytesToShort(data, 18);
            int c = y + U.bytesToShort(data, y - 2);
            int end = data.length - 32;
            ECPoint p = CURVE.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(data, 20, y - 2)),
                    new BigInteger(1, Arrays.copyOfRange(data, y, c)));
            byte[] key = sharedKey(p, new BigInteger(1, privateKey));
            byte[] mac = hmac(key, Arrays.copyOf(data, end));
            // The marker and MAC are checked before AES runs, with MessageDigest.isEqual for the
            // MAC. A point off the curve, short data or bad padding also ends in null through the
            // catch.
            if (U.bytesToShort(data, 16) != 0x02CA || !MessageDigest.isEqual(mac, Arrays.copyOfRange(data, end, data.length))) {
                return null;
            }
            return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, c, end));
        } catch (Exception e) {
            return null;
        }
    }
    /** DER signature over SHA-256 */
    public static byte[] sign(byte[] data, byte[] privateKey) {
        // The private key is read unsigned, and the DER signature is computed over the SHA-256 of
        // data.
        return signer(new SHA256Digest(), new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN), data)
                .generateSignature();
    }
    /** accepts SHA-256 and SHA-1 signatures */
    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
        try {
            CipherParameters key = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), DOMAIN);
            // SHA-256 is tried first, then SHA-1 over the same data. A public key that does not
            // decode to a curve point gives false.
            return signer(new SHA256Digest(), key, data).verifySignature(signature)
                    || signer(new SHA1Digest(), key, data).verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static DSADigestSigner signer(Digest digest, CipherParameters key, byte[] data) {
        DSADigestSigner signer = new DSADigestSigner(new ECDSASigner(), digest);
        // The signer is set up for signing exactly when given a private key, so one helper serves
        // both sign and verify.
        signer.init(key instanceof ECPrivateKeyParameters, key);
        signer.update(data, 0, data.length);
        return signer;
    }
    private static byte[] sharedKey(ECPoint p, BigInteger k) {
        // The shared point is k times the other party's point; only its X coordinate, as
        // field-size bytes, is hashed into the 64-byte key.
        return BMUtils.sha512(p.multiply(k).normalize().getAffineXCoord().getEncoded());
    }
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
