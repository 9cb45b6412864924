package pro.valrolin.Bitmessage;

/** secp256k1: ECIES (AES-256-CBC, HMAC-SHA256) and ECDSA */
public class BMCrypt {
    /** 65 bytes 04 X Y */
    public static byte[] publicKey(byte[] privateKey) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] encrypt(byte[] data, byte[] publicKey) { throw new UnsupportedOperationException("TODO"); }
    /** null when the MAC does not match */
    public static byte[] decrypt(byte[] data, byte[] privateKey) { throw new UnsupportedOperationException("TODO"); }
    /** DER signature over SHA-256 */
    public static byte[] sign(byte[] data, byte[] privateKey) { throw new UnsupportedOperationException("TODO"); }
    /** accepts SHA-256 and SHA-1 signatures */
    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) { throw new UnsupportedOperationException("TODO"); }
}
