package pro.valrolin.Bitmessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class BMAddressUtils {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger B58 = BigInteger.valueOf(58);
    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] getTagAddressBM(String address) {
        return Arrays.copyOfRange(hashes(address), 32, 64);
    }
    public byte[] getKeyAddressBM(String address) {
        return Arrays.copyOf(hashes(address), 32);
    }
    public int getStreamAddressBM(String address) {
        return (int) fields(data(address))[1];
    }
    public int getVersionAddressBM(String address) {
        return (int) fields(data(address))[0];
    }
    /** the 20-byte ripe of an address */
    public byte[] getRipeAddressBM(String address) {
        byte[] d = data(address);
        int off = (int) fields(d)[2];
        byte[] ripe = new byte[20];
        System.arraycopy(d, off, ripe, 20 - (d.length - off), d.length - off);
        return ripe;
    }
    public boolean checkBMAddress(String address) {
        try {
            byte[] d = data(address);
            long[] f = fields(d);
            int n = d.length - (int) f[2];
            return (f[0] == 3 || f[0] == 4) && 4 <= n && n <= 20;
        } catch (RuntimeException e) {
            return false;
        }
    }
    public BMAddress createChan(String label, String passphrase) {
        byte[] p = passphrase.getBytes(StandardCharsets.UTF_8);
        BMAddress a = null;
        for (long nonce = 0; a == null; nonce += 2) {
            a = make(Arrays.copyOf(BMUtils.sha512(p, BMUtils.varInt(nonce)), 32),
                    Arrays.copyOf(BMUtils.sha512(p, BMUtils.varInt(nonce + 1)), 32));
        }
        return a;
    }
    /** a new random address */
    public BMAddress createAddress() {
        byte[] s = new byte[32];
        RANDOM.nextBytes(s);
        BMAddress a = null;
        while (a == null) {
            byte[] c = new byte[32];
            RANDOM.nextBytes(c);
            a = make(s, c);
        }
        return a;
    }
    /** the address (version 4, stream 1) of two public keys */
    public String createAddress(byte[] publicSigningKey, byte[] publicCipherKey) {
        return encodeAddress(4, 1, BMUtils.ripemd160(BMUtils.sha512(publicSigningKey, publicCipherKey)));
    }
    public String encodeAddress(int version, int stream, byte[] ripe) {
        int i = 0;
        while (i < ripe.length && ripe[i] == 0 && (4 <= version || i < 2)) {
            i++;
        }
        byte[] d = BMUtils.concat(BMUtils.varInt(version), BMUtils.varInt(stream), Arrays.copyOfRange(ripe, i, ripe.length));
        return "BM-" + toBase58(BMUtils.concat(d, Arrays.copyOf(BMUtils.sha512(BMUtils.sha512(d)), 4)));
    }
    public static String toWIF(byte[] privateKey) {
        byte[] k = BMUtils.concat(new byte[]{(byte) 0x80}, privateKey);
        return toBase58(BMUtils.concat(k, wifCheck(k)));
    }
    /** null when malformed */
    public static byte[] fromWIF(String wif) {
        try {
            byte[] d = fromBase58(wif);
            boolean ok = d.length == 37 && d[0] == (byte) 0x80
                    && Arrays.equals(Arrays.copyOfRange(d, 33, 37), wifCheck(Arrays.copyOf(d, 33)));
            return ok ? Arrays.copyOfRange(d, 1, 33) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private BMAddress make(byte[] s, byte[] c) {
        byte[] ripe = BMUtils.ripemd160(BMUtils.sha512(BMCrypt.publicKey(s), BMCrypt.publicKey(c)));
        return ripe[0] == 0 ? new BMAddress(encodeAddress(4, 1, ripe), s, c) : null;
    }
    private byte[] hashes(String address) {
        long[] f = fields(data(address));
        return BMUtils.sha512(BMUtils.sha512(BMUtils.varInt(f[0]), BMUtils.varInt(f[1]), getRipeAddressBM(address)));
    }
    /** {version, stream, offset of the ripe} */
    private static long[] fields(byte[] d) {
        long[] v = BMUtils.readVarInt(d, 0);
        long[] s = BMUtils.readVarInt(d, (int) v[1]);
        return new long[]{v[0], s[0], v[1] + s[1]};
    }
    /** the address's bytes without the checksum, null when the checksum fails */
    private static byte[] data(String address) {
        byte[] d = fromBase58(address.startsWith("BM-") ? address.substring(3) : address);
        byte[] body = Arrays.copyOf(d, d.length - 4);
        return Arrays.equals(Arrays.copyOfRange(d, body.length, d.length),
                Arrays.copyOf(BMUtils.sha512(BMUtils.sha512(body)), 4)) ? body : null;
    }
    private static byte[] wifCheck(byte[] k) {
        return Arrays.copyOf(BMUtils.sha256(BMUtils.sha256(k)), 4);
    }
    private static String toBase58(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (BigInteger n = new BigInteger(1, b); n.signum() > 0; n = n.divide(B58)) {
            sb.append(ALPHABET.charAt(n.mod(B58).intValue()));
        }
        return sb.reverse().toString();
    }
    private static byte[] fromBase58(String s) {
        BigInteger n = BigInteger.ZERO;
        for (char c : s.toCharArray()) {
            int i = ALPHABET.indexOf(c);
            if (i < 0) {
                throw new IllegalArgumentException("base58");
            }
            n = n.multiply(B58).add(BigInteger.valueOf(i));
        }
        byte[] b = n.toByteArray();
        return b[0] == 0 && 1 < b.length ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
