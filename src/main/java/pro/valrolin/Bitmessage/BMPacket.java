package pro.valrolin.Bitmessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Objects (nonce first, no 24-byte message header), proof of work done */
public class BMPacket {
    /**
     * Network message: 24-byte header (magic, command, length, checksum) and payload
     */
    public static byte[] packet(String command, byte[] payload) {
        byte[] name = Arrays.copyOf(command.getBytes(StandardCharsets.US_ASCII), 12);
        return BMUtils.concat(BMUtils.intToBytes(0xE9BEB4D9), name, BMUtils.intToBytes(payload.length),
                Arrays.copyOf(BMUtils.sha512(payload), 4), payload);
    }

    public byte[] createPubKey(byte[] privateSigningKey, byte[] privateCipherKey, String address) { throw new UnsupportedOperationException("TODO"); }
    public byte[] createGetPubKey(String address) { throw new UnsupportedOperationException("TODO"); }
    /** msg to a recipient's public cipher key, expiring at msg.time; sets msg's ack */
    public byte[] createMessage(BMMessage msg, BMAddress from, byte[] publicCipherKey) { throw new UnsupportedOperationException("TODO"); }
    /** v5 broadcast of from, expiring at msg.time */
    public byte[] createBroadcast(BMMessage msg, BMAddress from) { throw new UnsupportedOperationException("TODO"); }
}
