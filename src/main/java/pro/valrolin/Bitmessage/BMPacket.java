/*
 * Builds the byte forms the network carries. packet() frames a payload with the 24-byte message
 * header, and the instance methods build pubkey, getpubkey, msg and broadcast objects. Each object
 * starts from header(). seal() signs head, tag and plaintext with the sender's signing key,
 * encrypts the plaintext plus signature, and runs proof of work over the result. Pubkey and
 * broadcast objects are encrypted to a key derived from the address itself, whereas msg objects go
 * to the recipient's public cipher key.
 */
package pro.valrolin.Bitmessage;

import static pro.valrolin.Bitmessage.BMUtils.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Objects (nonce first, no 24-byte message header), proof of work done */
public class BMPacket {
    /**
     * Network message: 24-byte header (magic, command, length, checksum) and payload
     */
    public static byte[] packet(String command, byte[] payload) {
        byte[] name = Arrays.copyOf(command.getBytes(StandardCharsets.US_ASCII), 12);
        // The command is zero-padded or cut to 12 bytes. The checksum is the first 4 bytes of the
        // payload's SHA-512, which BMClients checks on receipt.
        return BMUtils.concat(BMUtils.intToBytes(0xE9BEB4D9), name, BMUtils.intToBytes(payload.length),
                Arrays.copyOf(BMUtils.sha512(payload), 4), payload);
    }

    private static final BMAddressUtils AU = new BMAddressUtils();

    public byte[] createPubKey(byte[] privateSigningKey, byte[] privateCipherKey, String address) {
        BMAddress a = new BMAddress(address, privateSigningKey, privateCipherKey);
        // Expires one day ahead with type 1 and version 4. The key data is encrypted to the public
        // key of the address's derived key, so BMParse.decodePubKey needs only the address to read
        // it.
        return seal(header(System.currentTimeMillis() / 1000 + 86400, 1, 4, address), AU.getTagAddressBM(address),
                keys(a), a, BMCrypt.publicKey(AU.getKeyAddressBM(address)), 1000, 1000);
    }
    public byte[] createGetPubKey(String address) {
        // Type 0 carrying only the 32-byte tag; nothing is encrypted or signed.
        return doPow(concat(header(System.currentTimeMillis() / 1000 + 86400, 0, 4, address),
                AU.getTagAddressBM(address)), 1000, 1000);
    }
    /** msg to a recipient's public cipher key, expiring at msg.time; sets msg's ack */
    public byte[] createMessage(BMMessage msg, BMAddress from, byte[] publicCipherKey) {
        byte[] random = new byte[32];
        new java.security.SecureRandom().nextBytes(random);
        // The ack is a separate type-2 object made of 32 random bytes with proof of work done. It
        // is wrapped in a full network packet inside the plaintext, and BMParse.decodeMessage cuts
        // the 24-byte header off again.
        msg.setAck(doPow(concat(header(msg.time, 2, 1, from.getAddress()), random), 1000, 1000));
        byte[] ack = packet("object", msg.getAck());
        String to = msg.getAddressTo();
        byte[] plain = concat(sender(from), AU.getRipeAddressBM(to), text(msg), varInt(ack.length), ack);
        // msg objects carry no tag, and both proof-of-work values are at least 1000 even if msg
        // asks for less.
        return seal(header(msg.time, 2, 1, to), new byte[0], plain, from, publicCipherKey,
                Math.max(1000, msg.pow1), Math.max(1000, msg.pow2));
    }
    /** v5 broadcast of from, expiring at msg.time */
    public byte[] createBroadcast(BMMessage msg, BMAddress from) {
        String a = from.getAddress();
        return seal(header(msg.time, 3, 5, a), AU.getTagAddressBM(a), concat(sender(from), text(msg)), from,
                BMCrypt.publicKey(AU.getKeyAddressBM(a)), 1000, 1000);
    }

    /** expiresTime, type, version, stream of address */
    private static byte[] header(long expires, int type, int version, String address) {
        // Expiry is 8 bytes and type 4 bytes, so after the leading nonce the expiry sits at offset
        // 8 and the type at offset 16. BMData and BMParse.getObjectType read them at those
        // offsets.
        return concat(longToBytes(expires), intToBytes(type), varInt(version), varInt(AU.getStreamAddressBM(address)));
    }
    /** behaviour, public keys without 04, trials, extra */
    private static byte[] keys(BMAddress a) {
        // BMParse.Reader.keys reads this block back in the same order and restores the 0x04 byte.
        return concat(intToBytes(1), Arrays.copyOfRange(a.getPublicSigningKey(), 1, 65),
                Arrays.copyOfRange(a.getPublicCipherKey(), 1, 65), varInt(1000), varInt(1000));
    }
    private static byte[] sender(BMAddress a) {
        String s = a.getAddress();
        return concat(varInt(AU.getVersionAddressBM(s)), varInt(AU.getStreamAddressBM(s)), keys(a));
    }
    private static byte[] text(BMMessage msg) {
        // The text is rebuilt from title and body, so only the Subject/Body form is sent; encoding
        // 2 marks that form for BMParse.Reader.text.
        byte[] t = ("Subject:" + msg.getTitle() + "\nBody:" + msg.getBody()).getBytes(StandardCharsets.UTF_8);
        return concat(varInt(2), varInt(t.length), t);
    }
    /** head, tag, plain and its signature by from encrypted to key, proof of work done */
    private static byte[] seal(byte[] head, byte[] tag, byte[] plain, BMAddress from, byte[] key, int trials, int extra) {
        // The signature covers head, tag and plaintext before encryption, which BMParse.open and
        // Reader.signed put back together from the object's expiry onward.
        byte[] sig = BMCrypt.sign(concat(head, tag, plain), from.getPrivateSigningKey());
        return doPow(concat(head, tag, BMCrypt.encrypt(concat(plain, varInt(sig.length), sig), key)), trials, extra);
    }
}
