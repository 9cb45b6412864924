package pro.valrolin.Bitmessage;

/** Objects (nonce first, no 24-byte message header), proof of work done */
public class BMPacket {
    public byte[] createPubKey(byte[] privateSigningKey, byte[] privateCipherKey, String address) { throw new UnsupportedOperationException("TODO"); }
    public byte[] createGetPubKey(String address) { throw new UnsupportedOperationException("TODO"); }
    /** msg to a recipient's public cipher key, expiring at msg.time; sets msg's ack */
    public byte[] createMessage(BMMessage msg, BMAddress from, byte[] publicCipherKey) { throw new UnsupportedOperationException("TODO"); }
    /** v5 broadcast of from, expiring at msg.time */
    public byte[] createBroadcast(BMMessage msg, BMAddress from) { throw new UnsupportedOperationException("TODO"); }
}
