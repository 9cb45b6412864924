/*
 * Parses objects built by BMPacket back into their parts and returns null on any mismatch. Every
 * failure, from a short array to a bad signature, is a RuntimeException caught in the public
 * method. header() positions a Reader after checking type and version. open() optionally checks
 * the tag, keeps the signed header bytes, and decrypts the rest into a new Reader. The Reader
 * walks the plaintext field by field, and signed() verifies over the kept header plus everything
 * read so far, so fields must be read in the order they were written.
 */
package pro.valrolin.Bitmessage;

import static pro.valrolin.Bitmessage.BMUtils.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Reads objects (nonce first); null if malformed or not ours */
public class BMParse {
    private static final BMAddressUtils AU = new BMAddressUtils();

    public int getObjectType(byte[] object) {
        // The type is the 4 bytes at offset 16, after the 8-byte nonce and the 8-byte expiry; null
        // or shorter input gives -1.
        return object == null || object.length < 20 ? -1 : bytesToInt(object, 16);
    }
    public byte[] decodeGetPubKey(byte[] object) {
        try {
            // Returns the 32-byte tag following a type 0, version 4 header.
            return header(object, 0, 4).bytes(32);
        } catch (RuntimeException e) {
            return null;
        }
    }
    public BMMessage decodeMessage(byte[] object, byte[] privateCipherKey, String address, int trials, int extra) {
        try {
            // Proof of work is checked before any decryption is attempted.
            need(checkPow(object, trials, extra));
            Reader p = open(object, 2, 1, null, privateCipherKey);
            String from = p.sender();
            // Rejects the message unless its 20-byte destination ripe is that of address.
            need(Arrays.equals(p.bytes(20), AU.getRipeAddressBM(address)));
            String text = p.text();
            byte[] ack = p.bytes(p.varInt());
            need(p.signed());
            BMMessage msg = new BMMessage(from, address, text);
            // The embedded ack is a full network packet. Its 24-byte header is cut off so the ack
            // matches the object form BMPacket stored with setAck; shorter acks are kept
            // unchanged.
            msg.setAck(ack.length < 24 ? ack : Arrays.copyOfRange(ack, 24, ack.length));
            // The sender's cipher key and proof-of-work values come from its keys block, which
            // sender() filled in.
            msg.pub_key = p.pubC;
            msg.pow1 = p.trials;
            msg.pow2 = p.extra;
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }
    public byte[] decodeAckMessage(byte[] object, int trials, int extra) {
        try {
            need(checkPow(object, trials, extra));
            // Returns everything after a type 2, version 1 header, which is the random bytes of an
            // ack.
            return header(object, 2, 1).rest();
        } catch (RuntimeException e) {
            return null;
        }
    }
    public BMMessage decodeBroadcastMessage(byte[] object, int stream, byte[] tag, byte[] key) {
        try {
            Reader p = open(object, 3, 5, tag, key);
            String from = p.sender();
            String text = p.text();
            // Besides the signature, the sender address decoded from the plaintext must hash to
            // the same tag the object carries.
            need(p.signed() && Arrays.equals(AU.getTagAddressBM(from), tag));
            BMMessage msg = new BMMessage(from, null, text);
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }
    /** the public cipher key of address from its v4 pubkey object, else null */
    public byte[] decodePubKey(byte[] object, String address) {
        try {
            Reader p = open(object, 1, 4, AU.getTagAddressBM(address), AU.getKeyAddressBM(address));
            // keys() returns the ripe of the two public keys, which must equal the address's ripe;
            // only then is the signature checked.
            need(Arrays.equals(p.keys(), AU.getRipeAddressBM(address)) && p.signed());
            return p.pubC;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void need(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("not this object");
        }
    }
    /** a reader after the header of an object of type and version */
    private Reader header(byte[] object, int type, int version) {
        Reader r = new Reader(object);
        // Skips the 8-byte nonce, the 8-byte expiry and the 4-byte type. The stream varint read
        // below is not checked.
        r.pos = 20;
        need(r.varInt() == version && getObjectType(object) == type);
        r.varInt();
        return r;
    }
    /** the decrypted payload; signed = the header (and tag) */
    private Reader open(byte[] object, int type, int version, byte[] tag, byte[] key) {
        Reader h = header(object, type, version);
        need(tag == null || Arrays.equals(h.bytes(32), tag));
        // Holds the expiry through the end of the header and tag, excluding the nonce: exactly the
        // head and tag that BMPacket.seal signed.
        byte[] signed = Arrays.copyOfRange(object, 8, h.pos);
        Reader p = new Reader(BMCrypt.decrypt(h.rest(), key));
        // decrypt returns null on a bad MAC or malformed data, which is rejected here.
        need(p.b != null);
        p.signed = signed;
        return p;
    }

    private static class Reader {
        final byte[] b;
        byte[] signed, pubS, pubC;
        int pos, trials, extra;

        Reader(byte[] b) {
            this.b = b;
        }
        long varInt() {
            long[] v = readVarInt(b, pos);
            pos += v[1];
            return v[0];
        }
        byte[] bytes(long n) {
            // Without this check, copyOfRange would pad past the end with zeros instead of
            // failing.
            need(0 <= n && n <= b.length - pos);
            pos += n;
            return Arrays.copyOfRange(b, pos - (int) n, pos);
        }
        byte[] rest() {
            return bytes(b.length - pos);
        }
        /** behaviour, both public keys, trials, extra; returns the ripe of the keys */
        byte[] keys() {
            bytes(4);
            // Restores the 0x04 prefix that BMPacket strips from each public key.
            pubS = concat(new byte[]{4}, bytes(64));
            pubC = concat(new byte[]{4}, bytes(64));
            trials = (int) varInt();
            extra = (int) varInt();
            return ripemd160(sha512(pubS, pubC));
        }
        /** the sender's address: version, stream, keys */
        String sender() {
            // Java evaluates the arguments left to right, so version is read before stream and
            // both before the keys.
            return AU.encodeAddress((int) varInt(), (int) varInt(), keys());
        }
        /** encoding, length, message as "Subject:..\nBody:..\n" */
        String text() {
            long encoding = varInt();
            String t = new String(bytes(varInt()), StandardCharsets.UTF_8);
            // Encoding 2 text is kept as it is, while any other encoding is wrapped as a body with
            // an empty subject. A newline is always appended, which BMMessage.getBody drops again.
            return (encoding == 2 ? t : "Subject:\nBody:" + t) + "\n";
        }
        /** checks the signature here over signed and all read before it */
        boolean signed() {
            // The signed data is the outer header bytes plus the plaintext up to the signature's
            // length varint; bytes() then moves past the signature.
            byte[] data = concat(signed, Arrays.copyOf(b, pos));
            return BMCrypt.verify(data, bytes(varInt()), pubS);
        }
    }
}
