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

    private static final BMAddressUtils AU = new BMAddressUtils();
    private static final int DAY = 24 * 3600;

    public byte[] createPubKey(byte[] privateSigningKey, byte[] privateCipherKey, String address) {
        byte[] tag = AU.getTagAddressBM(address);
        byte[] head = header(now() + DAY, 1, 4, AU.getStreamAddressBM(address));
        byte[] plain = keys(privateSigningKey, privateCipherKey);
        return BMUtils.doPow(BMUtils.concat(head, tag, encrypt(plain, BMUtils.concat(head, tag, plain),
                privateSigningKey, BMCrypt.publicKey(AU.getKeyAddressBM(address)))), 1000, 1000);
    }
    public byte[] createGetPubKey(String address) {
        byte[] head = header(now() + DAY, 0, 4, AU.getStreamAddressBM(address));
        return BMUtils.doPow(BMUtils.concat(head, AU.getTagAddressBM(address)), 1000, 1000);
    }
    /** msg to a recipient's public cipher key, expiring at msg.time; sets msg's ack */
    public byte[] createMessage(BMMessage msg, BMAddress from, byte[] publicCipherKey) {
        byte[] random = new byte[32];
        new java.security.SecureRandom().nextBytes(random);
        msg.setAck(BMUtils.doPow(BMUtils.concat(header(msg.time, 2, 1, 1), random), 1000, 1000));
        byte[] ack = packet("object", msg.getAck());
        byte[] head = header(msg.time, 2, 1, AU.getStreamAddressBM(msg.getAddressTo()));
        byte[] plain = BMUtils.concat(sender(from), AU.getRipeAddressBM(msg.getAddressTo()), text(msg),
                BMUtils.varInt(ack.length), ack);
        return BMUtils.doPow(BMUtils.concat(head, encrypt(plain, BMUtils.concat(head, plain),
                from.getPrivateSigningKey(), publicCipherKey)), Math.max(1000, msg.pow1), Math.max(1000, msg.pow2));
    }
    /** v5 broadcast of from, expiring at msg.time */
    public byte[] createBroadcast(BMMessage msg, BMAddress from) {
        String address = from.getAddress();
        byte[] tag = AU.getTagAddressBM(address);
        byte[] head = header(msg.time, 3, 5, AU.getStreamAddressBM(address));
        byte[] plain = BMUtils.concat(sender(from), text(msg));
        return BMUtils.doPow(BMUtils.concat(head, tag, encrypt(plain, BMUtils.concat(head, tag, plain),
                from.getPrivateSigningKey(), BMCrypt.publicKey(AU.getKeyAddressBM(address)))), 1000, 1000);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
    /** object header without the nonce */
    private static byte[] header(long expires, int type, int version, int stream) {
        return BMUtils.concat(BMUtils.longToBytes(expires), BMUtils.intToBytes(type), BMUtils.varInt(version),
                BMUtils.varInt(stream));
    }
    /** behaviour, public keys without 04, trials, extra */
    private static byte[] keys(byte[] privateSigningKey, byte[] privateCipherKey) {
        return BMUtils.concat(BMUtils.intToBytes(1), Arrays.copyOfRange(BMCrypt.publicKey(privateSigningKey), 1, 65),
                Arrays.copyOfRange(BMCrypt.publicKey(privateCipherKey), 1, 65), BMUtils.varInt(1000), BMUtils.varInt(1000));
    }
    private static byte[] sender(BMAddress from) {
        String a = from.getAddress();
        return BMUtils.concat(BMUtils.varInt(AU.getVersionAddressBM(a)), BMUtils.varInt(AU.getStreamAddressBM(a)),
                keys(from.getPrivateSigningKey(), from.getPrivateCipherKey()));
    }
    /** encoding 2, length, "Subject:..\nBody:.." */
    private static byte[] text(BMMessage msg) {
        byte[] t = ("Subject:" + msg.getTitle() + "\nBody:" + msg.getBody()).getBytes(StandardCharsets.UTF_8);
        return BMUtils.concat(BMUtils.varInt(2), BMUtils.varInt(t.length), t);
    }
    /** plain with the signature of signed appended, encrypted to publicKey */
    private static byte[] encrypt(byte[] plain, byte[] signed, byte[] privateSigningKey, byte[] publicKey) {
        byte[] sig = BMCrypt.sign(signed, privateSigningKey);
        return BMCrypt.encrypt(BMUtils.concat(plain, BMUtils.varInt(sig.length), sig), publicKey);
    }
}
