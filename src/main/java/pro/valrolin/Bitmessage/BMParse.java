package pro.valrolin.Bitmessage;

public class BMParse {
    public int getObjectType(byte[] object) { throw new UnsupportedOperationException("TODO"); }
    public byte[] decodeGetPubKey(byte[] object) { throw new UnsupportedOperationException("TODO"); }
    public BMMessage decodeMessage(byte[] object, byte[] privateCipherKey, String address, int trials, int extra) { throw new UnsupportedOperationException("TODO"); }
    public byte[] decodeAckMessage(byte[] object, int trials, int extra) { throw new UnsupportedOperationException("TODO"); }
    public BMMessage decodeBroadcastMessage(byte[] object, int stream, byte[] tag, byte[] key) { throw new UnsupportedOperationException("TODO"); }
    /** the public cipher key of address from its v4 pubkey object, else null */
    public byte[] decodePubKey(byte[] object, String address) { throw new UnsupportedOperationException("TODO"); }
}
