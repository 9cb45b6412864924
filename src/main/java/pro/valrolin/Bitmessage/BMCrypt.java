package pro.valrolin.Bitmessage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;

/** secp256k1: ECIES (AES-256-CBC, HMAC-SHA256) and ECDSA */
public class BMCrypt {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 65 bytes 04 X Y */
    public static byte[] publicKey(byte[] privateKey) {
        return CURVE.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(false);
    }
    public static byte[] encrypt(byte[] data, byte[] publicKey) {
        BigInteger k;
        do {
            k = new BigInteger(256, RANDOM);
        } while (k.signum() == 0 || k.compareTo(CURVE.getN()) >= 0);
        byte[] r = publicKey(k.toByteArray());
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] head = BMUtils.concat(iv, new byte[]{2, (byte) 0xCA, 0, 32}, Arrays.copyOfRange(r, 1, 33),
                new byte[]{0, 32}, Arrays.copyOfRange(r, 33, 65));
        byte[] key = sharedKey(CURVE.getCurve().decodePoint(publicKey), k);
        byte[] body = BMUtils.concat(head, aes(Cipher.ENCRYPT_MODE, key, iv, data));
        return BMUtils.concat(body, hmac(key, body));
    }
    /** null when the MAC does not match */
    public static byte[] decrypt(byte[] data, byte[] privateKey) {
        try {
            int xl = readShort(data, 18);
            int yl = readShort(data, 20 + xl);
            int end = data.length - 32;
            if (readShort(data, 16) != 0x02CA || 32 < xl || 32 < yl || end < 22 + xl + yl) {
                return null;
            }
            ECPoint p = CURVE.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(data, 20, 20 + xl)),
                    new BigInteger(1, Arrays.copyOfRange(data, 22 + xl, 22 + xl + yl)));
            byte[] key = sharedKey(p, new BigInteger(1, privateKey));
            byte[] body = Arrays.copyOf(data, end);
            if (!MessageDigest.isEqual(hmac(key, body), Arrays.copyOfRange(data, end, data.length))) {
                return null;
            }
            return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 22 + xl + yl, end));
        } catch (Exception e) {
            return null;
        }
    }
    /** DER signature over SHA-256 */
    public static byte[] sign(byte[] data, byte[] privateKey) {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
        BigInteger[] rs = signer.generateSignature(BMUtils.sha256(data));
        try {
            return new DERSequence(new ASN1Integer[]{new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
    /** accepts SHA-256 and SHA-1 signatures */
    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), DOMAIN));
            return signer.verifySignature(BMUtils.sha256(data), r, s)
                    || signer.verifySignature(MessageDigest.getInstance("SHA-1").digest(data), r, s);
        } catch (Exception e) {
            return false;
        }
    }

    private static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }
    private static byte[] sharedKey(ECPoint p, BigInteger k) {
        return BMUtils.sha512(p.multiply(k).normalize().getAffineXCoord().getEncoded());
    }
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
