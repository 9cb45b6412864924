/*
 * Checks the Bitmessage core with no storage or network involved: address creation and checking,
 * WIF key encoding, ECIES encryption, signatures, and building then parsing msg, ack, broadcast,
 * pubkey and getpubkey objects. All tests share one chan made from an empty first argument and
 * "general". Its fixed address and keys let exact values be compared. BMPacket builds each object
 * and BMParse reads it back. A wrong key, wrong address or wrong limit is expected to give null
 * rather than throw.
 */
package pro.valrolin.Bitmessage;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class BMCoreTest {
    private final BMAddressUtils au = new BMAddressUtils();
    private final BMParse parse = new BMParse();
    private final BMPacket packet = new BMPacket();
    /**
     * The tests expect these two arguments to give the same address and keys on every run, so the
     * literal strings below depend on createChan staying deterministic.
     */
    private final BMAddress chan = au.createChan("", "general");

    @Test
    public void publicFacts() {
        assertEquals("BM-2cW67GEKkHGonXKZLCzouLLxnLym3azS8r", chan.getAddress());
        String wif = "5JrDcFtQDv5ydcHRW6dfGUEvThoxCCLNEUaxQfy8LXXgTJzVAcq";
        // The signing and cipher keys have different WIF strings, so the chan's two private keys
        // differ.
        assertEquals("5Jnbdwc4u4DG9ipJxYLznXSvemkRFueQJNHujAQamtDDoX3N1eQ", BMAddressUtils.toWIF(chan.getPrivateSigningKey()));
        assertEquals(wif, BMAddressUtils.toWIF(chan.getPrivateCipherKey()));
        assertArrayEquals(chan.getPrivateCipherKey(), BMAddressUtils.fromWIF(wif));
        // The only lowercase 'q' in wif is its last character, so this changes exactly one
        // character. fromWIF must then return null rather than some other key bytes.
        assertNull(BMAddressUtils.fromWIF(wif.replace('q', 'r')));
        // Only the first 8 bytes (16 hex digits) of the inventory hash are compared.
        assertEquals("0592a10584ffabf9", Hex.toHexString(new BMUtils().createInv("hello".getBytes())).substring(0, 16));
    }

    @Test
    public void checkAddress() {
        String a = au.createAddress().getAddress();
        assertTrue(au.checkBMAddress(a));
        // Round trip: the ripe bytes taken from the address, re-encoded with 4 and 1 as the first
        // two arguments, must give back the same string.
        assertEquals(a, au.encodeAddress(4, 1, au.getRipeAddressBM(a)));
        // Picks a replacement that is sure to differ from character 9: 'y' if it is 'x', otherwise
        // 'x'. The address below then has exactly one changed character and must be rejected.
        char c = a.charAt(9) == 'x' ? 'y' : 'x';
        assertFalse(au.checkBMAddress(a.substring(0, 9) + c + a.substring(10)));
        assertFalse(au.checkBMAddress(null));
        assertFalse(au.checkBMAddress(""));
        assertFalse(au.checkBMAddress("BM-0OIl"));
    }

    @Test
    public void eciesAndSignature() {
        byte[] data = "secret".getBytes();
        byte[] enc = BMCrypt.encrypt(data, chan.getPublicCipherKey());
        assertArrayEquals(data, BMCrypt.decrypt(enc, chan.getPrivateCipherKey()));
        // The signing key is a valid private key but not the matching one, so decryption must give
        // null, not throw.
        assertNull(BMCrypt.decrypt(enc, chan.getPrivateSigningKey()));
        // Flips the lowest bit of the byte 40 from the end; a tampered ciphertext must also give
        // null.
        enc[enc.length - 40] ^= 1;
        assertNull(BMCrypt.decrypt(enc, chan.getPrivateCipherKey()));
        // An all-zero 40-byte input must give null as well.
        assertNull(BMCrypt.decrypt(new byte[40], chan.getPrivateCipherKey()));
        // The signature covers data but is checked against the tampered enc, so verify must return
        // false; only this mismatch case is tested.
        assertFalse(BMCrypt.verify(enc, BMCrypt.sign(data, chan.getPrivateSigningKey()), chan.getPublicSigningKey()));
    }

    @Test
    public void messageAndAck() {
        BMAddress to = au.createAddress();
        BMMessage msg = new BMMessage(chan.getAddress(), to.getAddress(), "Subject:Hi\nBody:Привет\nmir\n");
        byte[] obj = packet.createMessage(msg, chan, to.getPublicCipherKey());
        // The two 1000 arguments are passed the same way to decodeAckMessage below; the last check
        // in this test shows that raising the first one makes decoding fail.
        BMMessage got = parse.decodeMessage(obj, to.getPrivateCipherKey(), to.getAddress(), 1000, 1000);
        assertEquals(chan.getAddress(), got.getAddressFrom());
        assertEquals("Hi", got.getTitle());
        // The Subject and Body prefixes are stripped and the body's trailing newline is dropped,
        // while the non-ASCII text survives encryption unchanged.
        assertEquals("Привет\nmir", got.getBody());
        // The decoded message carries the sender's public cipher key in pub_key.
        assertArrayEquals(chan.getPublicCipherKey(), got.pub_key);
        // The ack embedded in the message must equal the one BMMessage made, parse as object type
        // 2, and decode to its own last 32 bytes.
        assertArrayEquals(msg.getAck(), got.getAck());
        assertEquals(2, parse.getObjectType(got.getAck()));
        byte[] ack = msg.getAck();
        assertArrayEquals(Arrays.copyOfRange(ack, ack.length - 32, ack.length), parse.decodeAckMessage(got.getAck(), 1000, 1000));
        // Decoding with the sender's key instead of the recipient's must fail.
        assertNull(parse.decodeMessage(obj, chan.getPrivateCipherKey(), chan.getAddress(), 1000, 1000));
        // The right key with the wrong expected recipient address must also fail.
        assertNull(parse.decodeMessage(obj, to.getPrivateCipherKey(), chan.getAddress(), 1000, 1000));
        // With 100000000 in place of the first 1000, the same object is rejected.
        assertNull(parse.decodeMessage(obj, to.getPrivateCipherKey(), to.getAddress(), 100000000, 1000));
    }

    @Test
    public void broadcast() {
        // A broadcast has no recipient (null addressTo) and is built from the chan alone.
        byte[] obj = packet.createBroadcast(new BMMessage(chan.getAddress(), null, "Subject:News\nBody:text\n"), chan);
        // broadcastAddress derives stream, tag and key from the sender's address alone, which is
        // all a subscriber holds.
        broadcastAddress sub = new broadcastAddress(chan.getAddress());
        BMMessage got = parse.decodeBroadcastMessage(obj, sub.stream, sub.tag, sub.key);
        assertEquals(chan.getAddress(), got.getAddressFrom());
        assertEquals("text", got.getBody());
        // The chan's private cipher key is not the broadcast key, so decoding with it must give
        // null.
        assertNull(parse.decodeBroadcastMessage(obj, sub.stream, sub.tag, chan.getPrivateCipherKey()));
    }

    @Test
    public void pubKeyAndGetPubKey() {
        String a = chan.getAddress();
        // Built from both private keys; decoding it for the same address must return the public
        // cipher key.
        byte[] pub = packet.createPubKey(chan.getPrivateSigningKey(), chan.getPrivateCipherKey(), a);
        assertArrayEquals(chan.getPublicCipherKey(), parse.decodePubKey(pub, a));
        // The pubkey is bound to its address: checking it against a fresh random address gives
        // null.
        assertNull(parse.decodePubKey(pub, au.createAddress().getAddress()));
        // A getpubkey request decodes to the tag that MayAddress computes for the same address.
        assertArrayEquals(new MayAddress(a, null).tag, parse.decodeGetPubKey(packet.createGetPubKey(a)));
        // A pubkey object is not a getpubkey request, so decodeGetPubKey must return null for it.
        assertNull(parse.decodeGetPubKey(pub));
    }
}
