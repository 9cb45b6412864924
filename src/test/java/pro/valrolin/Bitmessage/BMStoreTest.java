/*
 * Checks that BMPrivateData keeps addresses, labels, subscriptions and messages across a second
 * init. It also checks that BMProcessObject.process turns incoming network objects into stored
 * pubkeys, stored messages, ack status changes and subscription entries. Each test gets an empty
 * temporary directory through BMConfig.setDir before BMPrivateData and BMProcessObject are
 * initialised, so stored state does not carry over between tests. Calling init again on the same
 * directory plays the part of an app restart.
 */
package pro.valrolin.Bitmessage;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class BMStoreTest {
    private final BMAddressUtils au = new BMAddressUtils();
    private final BMPacket packet = new BMPacket();

    @Before
    public void freshStore() throws Exception {
        // The directory is set before the two inits so that they open an empty store.
        BMConfig.setDir(Files.createTempDirectory("store").toString());
        BMPrivateData.init();
        BMProcessObject.init(null);
    }

    @Test
    public void storeSurvivesRestart() {
        BMAddress chan = au.createChan("", "general");
        BMPrivateData.addBMAddress(chan);
        BMPrivateData.addOrChangeAddressbok(chan.getAddress(), "Chan");
        BMPrivateData.addSubscribed(chan.getAddress());
        // A string that is not an address is expected to be dropped: after the restart only the
        // chan is listed.
        BMPrivateData.addSubscribed("not an address");
        // addMessage returns the id used to look the message up later; 1200 is stored as its
        // status and read back unchanged.
        long draft = BMPrivateData.addMessage(new BMMessage(chan.getAddress(), "x", "Subject:a\nBody:b\n"), 1200);
        long gone = BMPrivateData.addMessage(new BMMessage(chan.getAddress(), "x", "Subject:c\nBody:d\n"), 1105);
        // deleteMessages takes an array of ids; the deleted message must stay gone after the
        // restart.
        BMPrivateData.deleteMessages(new long[]{gone});
        // Re-reads everything from the same directory, so every check below sees only what was
        // persisted.
        BMPrivateData.init();
        assertEquals(chan.getAddress(), BMPrivateData.getBMAddress(0).getAddress());
        assertArrayEquals(new String[]{chan.getAddress()}, BMPrivateData.getSubscribed());
        assertEquals("b", BMPrivateData.getMessage(draft).getBody());
        assertEquals(1200, BMPrivateData.getMessage(draft).getStatus());
        assertNull(BMPrivateData.getMessage(gone));
        assertEquals(chan.getAddress(), BMPrivateData.getAddress("Chan"));
        assertEquals("Chan", BMPrivateData.getName(chan.getAddress()));
        // A name with no address-book entry comes back unchanged from both getAddress and getName.
        assertEquals("Bob", BMPrivateData.getAddress("Bob"));
        assertEquals("Bob", BMPrivateData.getName("Bob"));
        assertTrue(BMPrivateData.isName("Chan"));
        // isName is true for a label but false for the address that label points to.
        assertFalse(BMPrivateData.isName(chan.getAddress()));
    }

    @Test
    public void processObjects() {
        BMAddress own = au.createAddress();
        BMAddress other = au.createAddress();
        BMPrivateData.addBMAddress(own);

        // A getpubkey for an address we own makes process publish a pubkey object and return its
        // inventory hash. The object is then found in BMData under that hash and decodes to our
        // key.
        byte[] inv = BMProcessObject.process(packet.createGetPubKey(own.getAddress()));
        assertArrayEquals(own.getPublicCipherKey(), new BMParse().decodePubKey(BMData.get(inv), own.getAddress()));

        BMMessage in = new BMMessage(other.getAddress(), own.getAddress(), "Subject:s\nBody:b\n");
        in.time += 600;
        byte[] msg = packet.createMessage(in, other, own.getPublicCipherKey());
        // A copy with one bit of its first byte flipped must be rejected: process returns null and
        // no message is stored.
        byte[] lazy = msg.clone();
        lazy[0] ^= 1;
        assertNull(BMProcessObject.process(lazy));
        assertEquals(0, BMPrivateData.getMessages().length);
        // The genuine object is stored in BMData and saved as a message with status 1000, and the
        // sender's public key is remembered.
        inv = BMProcessObject.process(msg);
        assertTrue(BMData.has(inv));
        BMMessage got = BMPrivateData.getMessages()[0];
        assertEquals(1000, got.getStatus());
        assertEquals(other.getAddress(), got.getAddressFrom());
        assertArrayEquals(other.getPublicCipherKey(), BMPrivateData.getPubKey(other.getAddress()));

        BMMessage out = new BMMessage(own.getAddress(), other.getAddress(), "Subject:s\nBody:b\n");
        byte[] outObject = packet.createMessage(out, own, other.getPublicCipherKey());
        // The outgoing message is stored with status 1103, and the 32 bytes decoded from its ack
        // are registered under its id with addWaitAck.
        long id = BMPrivateData.addMessage(out, 1103);
        BMPrivateData.addWaitAck(new BMParse().decodeAckMessage(out.getAck(), 1000, 1000), id);
        // Our own outgoing object is encrypted for the other address, so processing it stores
        // nothing. The count stays at the received message plus the stored outgoing one.
        BMProcessObject.process(outObject);
        assertEquals(2, BMPrivateData.getMessages().length);
        // The matching ack moves the message from 1103 to 1104 and empties the wait list.
        BMProcessObject.process(out.getAck());
        assertEquals(1104, BMPrivateData.getMessage(id).getStatus());
        assertEquals(0, BMPrivateData.getWaitAckCount());

        BMPrivateData.addSubscribed(other.getAddress());
        // The subscription is added and update() called before the broadcast is processed. The
        // stored copy is expected first in the list, with "SUBSCRIPTION" in place of a recipient.
        BMProcessObject.update();
        BMProcessObject.process(packet.createBroadcast(new BMMessage(other.getAddress(), null, "Subject:n\nBody:b\n"), other));
        assertEquals("SUBSCRIPTION", BMPrivateData.getMessages()[0].getAddressTo());
    }
}
