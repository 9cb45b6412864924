/*
 * Static and instance helpers for the protocol's byte handling. They cover big-endian integer
 * packing, var_int encoding and decoding, SHA-512, SHA-256 and RIPEMD-160 hashing, parsing of the
 * bootstrap node list, and proof-of-work search and checking. doPow and checkPow both use target,
 * so a nonce is checked against the same bound it was searched against. doPow hashes on two
 * threads that split the nonces into even and odd.
 */
package pro.valrolin.Bitmessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public class BMUtils {
    /** first 32 bytes of SHA-512(SHA-512(object)) */
    public byte[] createInv(byte[] object) {
        return Arrays.copyOf(sha512(sha512(object)), 32);
    }
    /** unsigned big-endian 16 bits */
    public int bytesToShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }
    /** big-endian 64 bits */
    public static long bytesToLong(byte[] b, int off) {
        // The low word is masked so its sign bit does not spread into the upper 32 bits.
        return ((long) bytesToInt(b, off) << 32) | (bytesToInt(b, off + 4) & 0xffffffffL);
    }
    /** nodes of BMConfig.getBootstrap() */
    public BMNodeAddress[] helperBootStrap() {
        java.util.ArrayList<BMNodeAddress> list = new java.util.ArrayList<>();
        // Each comma-separated entry is split at its last colon. Entries with no colon, or that
        // start with one, are skipped, and a port that is not a number throws
        // NumberFormatException.
        for (String node : BMConfig.getBootstrap().split(",")) {
            int i = node.lastIndexOf(':');
            if (0 < i) {
                list.add(new BMNodeAddress(node.substring(0, i).trim(), Integer.parseInt(node.substring(i + 1).trim()), -1));
            }
        }
        return list.toArray(new BMNodeAddress[0]);
    }
    public static byte[] sha512(byte[]... parts) {
        return digest("SHA-512", parts);
    }
    public static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }
    public static byte[] ripemd160(byte[] data) {
        RIPEMD160Digest d = new RIPEMD160Digest();
        byte[] out = new byte[20];
        d.update(data, 0, data.length);
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] digest(String name, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(name);
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as an unchecked exception so callers need no try blocks.
            throw new IllegalStateException(e);
        }
    }
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
    public static byte[] longToBytes(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }
    public static byte[] intToBytes(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }
    public static int bytesToInt(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).getInt();
    }
    public static byte[] varInt(long v) {
        // Worked values: 252 fits in one byte, 300 becomes fd 01 2c, and 70000 becomes fe followed
        // by four bytes. Negative values fail every range check and take the nine-byte ff form.
        if (0 <= v && v < 0xfd) {
            return new byte[]{(byte) v};
        } else if (0 <= v && v <= 0xffff) {
            return new byte[]{(byte) 0xfd, (byte) (v >> 8), (byte) v};
        } else if (0 <= v && v <= 0xffffffffL) {
            return concat(new byte[]{(byte) 0xfe}, intToBytes((int) v));
        }
        return concat(new byte[]{(byte) 0xff}, longToBytes(v));
    }
    /** {value, length in bytes} of the var_int at off */
    public static long[] readVarInt(byte[] b, int off) {
        // Reads back what varInt writes; for example, fd 01 2c gives {300, 3}, and the caller
        // advances off by the second element. The ff form is read as a signed long.
        int first = b[off] & 0xff;
        if (first < 0xfd) {
            return new long[]{first, 1};
        } else if (first == 0xfd) {
            return new long[]{((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff), 3};
        } else if (first == 0xfe) {
            return new long[]{bytesToInt(b, off + 1) & 0xffffffffL, 5};
        }
        return new long[]{bytesToLong(b, off + 1), 9};
    }
    /** nonce + object: proof of work for object (expiresTime first, no nonce) */
    public static byte[] doPow(byte[] object, int trials, int extra) {
        // The length counts the eight nonce bytes that will be prepended. The first eight bytes of
        // object are read as the expiry time in seconds.
        double target = target(object, object.length + 8, trials, extra);
        // The eight leading zero bytes are the nonce slot, which search overwrites for each try.
        // The hash tested is therefore SHA-512(SHA-512(nonce + SHA-512(object))).
        byte[] buf = concat(new byte[8], sha512(object));
        AtomicLong found = new AtomicLong(-1);
        // The helper thread gets its own copy of the buffer and takes odd nonces starting at 1,
        // while this thread takes even ones starting at 0. Both stop once either one stores a hit.
        // The helper is not joined, so it may still finish its current try after doPow returns.
        new Thread(() -> search(buf.clone(), target, 1, found)).start();
        search(buf, target, 0, found);
        return concat(longToBytes(found.get()), object);
    }
    /** true when object (nonce first) carries enough proof of work */
    public static boolean checkPow(byte[] object, int trials, int extra) {
        try {
            byte[] rest = Arrays.copyOfRange(object, 8, object.length);
            byte[] h = sha512(sha512(Arrays.copyOf(object, 8), sha512(rest)));
            // Objects under 16 bytes throw while the nonce or expiry is read, and the catch turns
            // that into false. Objects of 16 to 19 bytes fail the length test.
            return 20 <= object.length && (bytesToLong(h, 0) >>> 1) * 2.0 <= target(rest, object.length, trials, extra);
        } catch (RuntimeException e) {
            return false;
        }
    }
    private static double target(byte[] b, int len, int trials, int extra) {
        // Remaining lifetime in seconds, never below 300, so an object already past its expiry is
        // priced as if it had 300 seconds left.
        double ttl = Math.max(300, bytesToLong(b, 0) - System.currentTimeMillis() / 1000);
        double l = (double) len + extra;
        // Worked example with trials 1000, extra 1000, a length of 100 and the minimum ttl: l is
        // 1100, floor(300 * 1100 / 65536) is 5, the divisor is 1000 * 1105 = 1105000, and the
        // target is about 1.67e13 out of 2^64.
        return 18446744073709551616.0 / (trials * (l + Math.floor(ttl * l / 65536)));
    }
    private static void search(byte[] buf, double target, long nonce, AtomicLong found) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] h = new byte[64];
            // Steps by two so the two threads never test the same nonce.
            for (; found.get() < 0; nonce += 2) {
                for (int i = 0; i < 8; i++) {
                    buf[i] = (byte) (nonce >>> (56 - 8 * i));
                }
                md.update(buf);
                md.digest(h, 0, 64);
                md.update(h);
                md.digest(h, 0, 64);
                // The top eight hash bytes are compared as an unsigned number: shifting right once
                // and doubling gives their value as a double without the sign, losing only the
                // lowest bit. compareAndSet keeps the first nonce found.
                if ((bytesToLong(h, 0) >>> 1) * 2.0 <= target) {
                    found.compareAndSet(-1, nonce);
                }
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
