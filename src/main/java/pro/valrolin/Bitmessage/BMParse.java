package pro.valrolin.Bitmessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Reads objects (nonce first, no 24-byte header); null for anything malformed */
public class BMParse {
    private static final BMAddressUtils AU = new BMAddressUtils();

    public int getObjectType(byte[] object) {
        return object == null || object.length < 20 ? -1 : BMUtils.bytesToInt(object, 16);
    }
    public byte[] decodeGetPubKey(byte[] object) {
        try {
            Reader h = header(object);
            return getObjectType(object) == 0 && h.version == 4 ? h.bytes(32) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
    public BMMessage decodeMessage(byte[] object, byte[] privateCipherKey, String address, int trials, int extra) {
        try {
            if (getObjectType(object) != 2 || !BMUtils.checkPow(object, trials, extra)) {
                return null;
            }
            Reader h = header(object);
            int end = h.pos;
            Reader p = new Reader(BMCrypt.decrypt(h.rest(), privateCipherKey), 0);
            String from = AU.encodeAddress((int) p.varInt(), (int) p.varInt(), p.keys());
            if (!Arrays.equals(p.bytes(20), AU.getRipeAddressBM(address))) {
                return null;
            }
            String text = p.text();
            byte[] ack = p.bytes(p.varInt());
            if (!p.signed(Arrays.copyOfRange(object, 8, end))) {
                return null;
            }
            BMMessage msg = new BMMessage(from, address, text);
            msg.setAck(ack.length < 24 ? ack : Arrays.copyOfRange(ack, 24, ack.length));
            msg.pub_key = p.pubC;
            msg.pow1 = p.trials;
            msg.pow2 = p.extra;
            msg.time = System.currentTimeMillis() / 1000;
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }
    public byte[] decodeAckMessage(byte[] object, int trials, int extra) {
        try {
            return BMUtils.checkPow(object, trials, extra) ? header(object).rest() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
    public BMMessage decodeBroadcastMessage(byte[] object, int stream, byte[] tag, byte[] key) {
        try {
            Reader h = header(object);
            if (getObjectType(object) != 3 || h.version != 5 || h.stream != stream || !Arrays.equals(h.bytes(32), tag)) {
                return null;
            }
            int end = h.pos;
            Reader p = new Reader(BMCrypt.decrypt(h.rest(), key), 0);
            String from = AU.encodeAddress((int) p.varInt(), (int) p.varInt(), p.keys());
            String text = p.text();
            if (!p.signed(Arrays.copyOfRange(object, 8, end)) || !Arrays.equals(AU.getTagAddressBM(from), tag)) {
                return null;
            }
            BMMessage msg = new BMMessage(from, null, text);
            msg.time = System.currentTimeMillis() / 1000;
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }
    /** the public cipher key of address from its v4 pubkey object, else null */
    public byte[] decodePubKey(byte[] object, String address) {
        try {
            Reader h = header(object);
            if (getObjectType(object) != 1 || h.version != 4 || !Arrays.equals(h.bytes(32), AU.getTagAddressBM(address))) {
                return null;
            }
            int end = h.pos;
            Reader p = new Reader(BMCrypt.decrypt(h.rest(), AU.getKeyAddressBM(address)), 0);
            boolean ok = Arrays.equals(p.keys(), AU.getRipeAddressBM(address)) && p.signed(Arrays.copyOfRange(object, 8, end));
            return ok ? p.pubC : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** a reader after the object header: expiresTime, type, version, stream */
    private static Reader header(byte[] object) {
        Reader r = new Reader(object, 20);
        r.version = r.varInt();
        r.stream = r.varInt();
        return r;
    }

    /** reads forward; reading past the end throws */
    private static class Reader {
        final byte[] b;
        int pos;
        long version;
        long stream;
        byte[] pubS;
        byte[] pubC;
        int trials;
        int extra;

        Reader(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }
        long varInt() {
            long[] v = BMUtils.readVarInt(b, pos);
            pos += (int) v[1];
            return v[0];
        }
        byte[] bytes(long n) {
            if (n < 0 || b.length - pos < n) {
                throw new IndexOutOfBoundsException("object");
            }
            pos += (int) n;
            return Arrays.copyOfRange(b, pos - (int) n, pos);
        }
        byte[] rest() {
            return bytes(b.length - pos);
        }
        /** behaviour, both public keys, trials, extra; returns the ripe of the keys */
        byte[] keys() {
            bytes(4);
            pubS = BMUtils.concat(new byte[]{4}, bytes(64));
            pubC = BMUtils.concat(new byte[]{4}, bytes(64));
            trials = (int) varInt();
            extra = (int) varInt();
            return BMUtils.ripemd160(BMUtils.sha512(pubS, pubC));
        }
        /** encoding, length, message as "Subject:..\nBody:..\n" */
        String text() {
            long encoding = varInt();
            String t = new String(bytes(varInt()), StandardCharsets.UTF_8);
            return (encoding == 2 ? t : "Subject:\nBody:" + t) + "\n";
        }
        /** reads the signature here and checks it over prefix and everything read before it */
        boolean signed(byte[] prefix) {
            byte[] data = BMUtils.concat(prefix, Arrays.copyOf(b, pos));
            return BMCrypt.verify(data, bytes(varInt()), pubS);
        }
    }
}
