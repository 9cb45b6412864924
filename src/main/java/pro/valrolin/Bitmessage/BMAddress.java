/*
 * Holds one own address string with its two private keys and derives the matching public keys on
 * demand through BMCrypt.publicKey, so they are recomputed on every call rather than stored.
 */
package pro.valrolin.Bitmessage;

/** An own address with its keys */
public class BMAddress {
    private final String address;
    /**
     * The arrays are kept exactly as the caller passed them, and the getters return those same
     * arrays.
     */
    private final byte[] privateSigningKey, privateCipherKey;

    public BMAddress(String address, byte[] privateSigningKey, byte[] privateCipherKey) {
        this.address = address;
        this.privateSigningKey = privateSigningKey;
        this.privateCipherKey = privateCipherKey;
    }
    public String getAddress() { return address; }
    public byte[] getPrivateSigningKey() { return privateSigningKey; }
    public byte[] getPrivateCipherKey() { return privateCipherKey; }
    public byte[] getPublicSigningKey() { return BMCrypt.publicKey(privateSigningKey); }
    public byte[] getPublicCipherKey() { return BMCrypt.publicKey(privateCipherKey); }
}
