package pro.valrolin.Bitmessage;

public class BMAddressUtils {
    public byte[] getTagAddressBM(String address) { throw new UnsupportedOperationException("TODO"); }
    public byte[] getKeyAddressBM(String address) { throw new UnsupportedOperationException("TODO"); }
    public int getStreamAddressBM(String address) { throw new UnsupportedOperationException("TODO"); }
    public int getVersionAddressBM(String address) { throw new UnsupportedOperationException("TODO"); }
    /** the 20-byte ripe of an address */
    public byte[] getRipeAddressBM(String address) { throw new UnsupportedOperationException("TODO"); }
    public boolean checkBMAddress(String address) { throw new UnsupportedOperationException("TODO"); }
    public BMAddress createChan(String label, String passphrase) { throw new UnsupportedOperationException("TODO"); }
    /** a new random address */
    public BMAddress createAddress() { throw new UnsupportedOperationException("TODO"); }
    /** the address (version 4, stream 1) of two public keys */
    public String createAddress(byte[] publicSigningKey, byte[] publicCipherKey) { throw new UnsupportedOperationException("TODO"); }
    public String encodeAddress(int version, int stream, byte[] ripe) { throw new UnsupportedOperationException("TODO"); }
    public static String toWIF(byte[] privateKey) { throw new UnsupportedOperationException("TODO"); }
    /** null when malformed */
    public static byte[] fromWIF(String wif) { throw new UnsupportedOperationException("TODO"); }
}
