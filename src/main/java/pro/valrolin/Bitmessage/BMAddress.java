package pro.valrolin.Bitmessage;

/** An own address with its keys */
public class BMAddress {
    public BMAddress(String address, byte[] privateSigningKey, byte[] privateCipherKey) { throw new UnsupportedOperationException("TODO"); }
    public String getAddress() { throw new UnsupportedOperationException("TODO"); }
    public byte[] getPrivateSigningKey() { throw new UnsupportedOperationException("TODO"); }
    public byte[] getPrivateCipherKey() { throw new UnsupportedOperationException("TODO"); }
    public byte[] getPublicSigningKey() { throw new UnsupportedOperationException("TODO"); }
    public byte[] getPublicCipherKey() { throw new UnsupportedOperationException("TODO"); }
}
