/*
 * Converts address strings to and from their parts. data() strips an optional BM- prefix,
 * base58-decodes the string and checks the 4-byte double-SHA-512 checksum; fields() then splits
 * out version, stream and the offset of the ripe, and the public getters build on both.
 * encodeAddress goes the other way. deterministic() derives key pairs from a seed until their ripe
 * starts with a zero byte, so every address it makes drops at least one leading byte. WIF import
 * and export use a separate double-SHA-256 checksum behind a 0x80 prefix byte.
 */
package pro.valrolin.Bitmessage;

import static pro.valrolin.Bitmessage.BMUtils.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class BMAddressUtils {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger B58 = BigInteger.valueOf(58);

    /**
     * Tag and key both come from the double SHA-512 of the varint version, the varint stream and
     * the padded 20-byte ripe: bytes 32 to 63 are the tag and bytes 0 to 31 are the key.
     */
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
        // The ripe is stored without its leading zero bytes, so the tail after the two varints is
        // left-padded back to 20 bytes. For example, a 19-byte tail gets one zero in front. A tail
        // longer than 20 bytes makes the array size negative and throws.
        byte[] ripe = Arrays.copyOfRange(d, (int) fields(d)[2], d.length);
        return concat(new byte[20 - ripe.length], ripe);
    }
    public boolean checkBMAddress(String address) {
        try {
            int v = getVersionAddressBM(address);
            getRipeAddressBM(address);
            // Any parse failure ends in a RuntimeException and yields false. This includes a
            // checksum mismatch, which makes data return null and fields throw. Only versions 3
            // and 4 pass.
            return v == 3 || v == 4;
        } catch (RuntimeException e) {
            return false;
        }
    }
    public BMAddress createChan(String label, String passphrase) {
        // The keys depend only on the passphrase bytes; label does not enter the result.
        return deterministic(passphrase.getBytes(StandardCharsets.UTF_8));
    }
    /** a new random address */
    public BMAddress createAddress() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return deterministic(seed);
    }
    /** the address (version 4, stream 1) of two public keys */
    public String createAddress(byte[] publicSigningKey, byte[] publicCipherKey) {
        return encodeAddress(4, 1, ripemd160(sha512(publicSigningKey, publicCipherKey)));
    }
    public String encodeAddress(int version, int stream, byte[] ripe) {
        int i = 0;
        // From version 4 on, every leading zero byte of the ripe is dropped; below version 4 at
        // most two are. Example: ripe 00 00 00 AB... under version 3 keeps 00 AB..., and under
        // version 4 keeps AB...
        while (i < ripe.length && ripe[i] == 0 && (4 <= version || i < 2)) {
            i++;
        }
        byte[] d = concat(varInt(version), varInt(stream), Arrays.copyOfRange(ripe, i, ripe.length));
        // The checksum is the first 4 bytes of SHA-512 applied twice to the version, stream and
        // ripe bytes; data() recomputes the same value.
        return "BM-" + toBase58(concat(d, Arrays.copyOf(sha512(sha512(d)), 4)));
    }
    public static String toWIF(byte[] privateKey) {
        byte[] k = concat(new byte[]{(byte) 0x80}, privateKey);
        return toBase58(concat(k, wifCheck(k)));
    }
    /** null when malformed */
    public static byte[] fromWIF(String wif) {
        try {
            byte[] d = fromBase58(wif);
            // A valid WIF decodes to exactly 37 bytes: the 0x80 prefix, 32 key bytes, and 4
            // checksum bytes over the first 33.
            boolean ok = d.length == 37 && d[0] == (byte) 0x80
                    && Arrays.equals(Arrays.copyOfRange(d, 33, 37), wifCheck(Arrays.copyOf(d, 33)));
            return ok ? Arrays.copyOfRange(d, 1, 33) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** keys of the nonces 2n, 2n+1 of seed until the ripe begins with 0 */
    private BMAddress deterministic(byte[] seed) {
        for (long nonce = 0; ; nonce += 2) {
            // The signing key comes from nonce n and the cipher key from n+1, each being the first
            // 32 bytes of SHA-512 over the seed plus the varint nonce. The loop returns only when
            // the ripe of the pair starts with 0, roughly one try in 256.
            byte[] s = Arrays.copyOf(sha512(seed, varInt(nonce)), 32);
            byte[] c = Arrays.copyOf(sha512(seed, varInt(nonce + 1)), 32);
            byte[] ripe = ripemd160(sha512(BMCrypt.publicKey(s), BMCrypt.publicKey(c)));
            if (ripe[0] == 0) {
                return new BMAddress(encodeAddress(4, 1, ripe), s, c);
            }
        }
    }
    private byte[] hashes(String address) {
        long[] f = fields(data(address));
        // The ripe is hashed in its padded 20-byte form, so tag and key do not depend on how many
        // zeros the encoding dropped.
        return sha512(sha512(varInt(f[0]), varInt(f[1]), getRipeAddressBM(address)));
    }
    /** version, stream, offset of the ripe */
    private static long[] fields(byte[] d) {
        long[] v = readVarInt(d, 0);
        long[] s = readVarInt(d, (int) v[1]);
        // The third value is the combined length of both varints, which is the index where the
        // ripe begins.
        return new long[]{v[0], s[0], v[1] + s[1]};
    }
    /** bytes without the checksum; null if it fails */
    private static byte[] data(String address) {
        byte[] d = fromBase58(address.startsWith("BM-") ? address.substring(3) : address);
        // The last 4 decoded bytes are the checksum. If fewer than 4 bytes decode, copyOf gets a
        // negative length and throws.
        byte[] body = Arrays.copyOf(d, d.length - 4);
        return Arrays.equals(Arrays.copyOfRange(d, body.length, d.length),
                Arrays.copyOf(sha512(sha512(body)), 4)) ? body : null;
    }
    private static byte[] wifCheck(byte[] k) {
        return Arrays.copyOf(sha256(sha256(k)), 4);
    }
    private static String toBase58(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Repeated division by 58 yields digits least significant first, hence the reverse.
        // Leading zero bytes of the input produce no digit.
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
        // toByteArray adds a zero sign byte when the top bit is set, and that byte is dropped
        // here. Leading zero bytes of the encoded value are not restored.
        return Arrays.copyOfRange(b, b[0] == 0 ? 1 : 0, b.length);
    }
}
