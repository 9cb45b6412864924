/*
 * Handles objects that arrive from the network. Each object is first checked against the inventory
 * hashes of the last 50 objects handled, so repeats are dropped. Other objects are dispatched by
 * type: a pubkey request matching one of the user's address tags produces and stores a pubkey; a
 * message that one of the user's keys can decrypt is stored along with its ack; acks are matched
 * against messages waiting for delivery; and broadcasts are decoded with subscription keys.
 * update(), called from init(), must fill the address and subscription caches before process()
 * runs. The inventory hash returned tells the caller which new object was stored, and null means
 * nothing new.
 */
package pro.valrolin.Bitmessage;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Класс для обработки объектов пришедшие по сети
 */
public class BMProcessObject implements BMConstant {

    /**
     * One entry per subscription, rebuilt by update() in the same order as subscrib.
     */
    private static broadcastAddress[] broadcastes;
    private static BMAddress mayAddr;
    private static String[] subscrib;

    private static BMParse parse = new BMParse();
    private static BMUtils utils = new BMUtils();
    private static BMAddressUtils addressUtils = new BMAddressUtils();

    /**
     * Интерфейс с обработчиком обновления интерфейса
     */
    private static BMMethodUpdateGui updateGUI = null;

    private static byte[] inv32 = new byte[32];
    /**
     * Starts as an empty array rather than null, so update() passes its null check and has an
     * object to lock on.
     */
    private static MayAddress[] addresses = new MayAddress[0];

    private static int countParse = 0;
    /**
     * Ring of 50 inventory hashes of 32 bytes each, newest at offset 0.
     */
    private static byte[] objectProcess = new byte[32 * 50];

    /**
     * update() runs before the callback is set, so the first load does not refresh the GUI.
     */
    public static void init(BMMethodUpdateGui gui) {
        update();
        updateGUI = gui;
    }

    public synchronized static void update() {
        if (addresses != null) {
            synchronized (addresses) {
                addresses = null;
                subscrib = null;
                broadcastes = null;
                BMLog.LogD("BMProcessObject", "update address");
                // Index i here matches index i in BMPrivateData; the pubkey-request case relies on
                // this to look the address up again.
                addresses = new MayAddress[BMPrivateData.getCountBMAddress()];
                for (int i = 0; i < addresses.length; i++) {
                    BMAddress a = BMPrivateData.getBMAddress(i);
                    BMLog.LogD("BMProcessObject", "may address " + a.getAddress());
                    addresses[i] = new MayAddress(a.getAddress(), a.getPrivateCipherKey());
                }

                subscrib = BMPrivateData.getSubscribed();
                broadcastes = new broadcastAddress[subscrib.length];
                for (int i = 0; i < broadcastes.length; i++) {
                    BMLog.LogD("BMProcessObject", "subscrib on " + subscrib[i]);
                    broadcastes[i] = new broadcastAddress(subscrib[i]);
                }
                System.gc();
            }
        }
    }

    public synchronized static byte[] process(byte[] object) {
        // The type is taken from the object itself via getObjectType().
        return process(object, parse.getObjectType(object));
    }

    private static boolean testIsInv(byte[] inv32) {
        boolean flag = false;
        // Compares the hash against each 32-byte slot and stops at the first full match.
        for (int i = 0; i < objectProcess.length && flag == false; i += 32) {
            int n = 0;
            // Counts the matching leading bytes and stops at the first difference, so only n == 32
            // is a hit.
            for (int j = 0; j < 32 && inv32[j] == objectProcess[i + j]; j++) {
                n++;
            }
            if (n == 32) {
                flag = true;
            }
        }
        return flag;
    }

    public synchronized static byte[] process(byte[] object, int type) {
        // The inventory hash is the key used to skip repeats; a repeat returns null without being
        // processed.
        byte[] inv32 = utils.createInv(object);
        byte[] ret = null;
        if (!testIsInv(inv32)) {
            // Shifts the ring one slot and drops the oldest hash. A repeat is therefore caught
            // only until 50 newer distinct objects have arrived.
            System.arraycopy(objectProcess, 0, objectProcess, 32, objectProcess.length - 32);
            System.arraycopy(inv32, 0, objectProcess, 0, 32);

            synchronized (addresses) {
                switch (type) {
                    case 0: {
                        String address = "";
                        int i;
                        for (i = 0; i < addresses.length && address.length() == 0; i++) {
                            // Reuses the local buffer, whose hash is already stored, to hold this
                            // address's tag for the comparison.
                            System.arraycopy(addresses[i].tag, 0, inv32, 0, 32);
                            if (Arrays.equals(parse.decodeGetPubKey(object), inv32)) {
                                address = BMPrivateData.getBMAddress(i).getAddress();
                                // keep i on the found address after the loop increment
                                i--;
                            }
                        }
                        if (address.length() != 0) {
                            BMAddress adr = BMPrivateData.getBMAddress(i);
                            BMLog.LogD("ProcessObject", "receiv request pubkey address " + adr.getAddress());
                            BMPacket packet = new BMPacket();
                            // Builds the pubkey object from the matched address's signing and
                            // cipher keys.
                            byte[] b = packet.createPubKey(adr.getPrivateSigningKey(), adr.getPrivateCipherKey(), adr.getAddress());
                            BMLog.LogD("PechkinWord", "create pubkey " + Hex.toHexString(b));
                            // The pubkey is stored for sending, and its inventory hash becomes the
                            // return value.
                            BMData.add(b);
                            ret = utils.createInv(b);
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < addresses.length; i++) {
                            BMMessage msg;
                            try {
                                // Every one of the user's keys is tried. Each one that decrypts
                                // the message stores a copy, and ret ends up with the last ack's
                                // hash.
                                msg = parse.decodeMessage(object, addresses[i].encrKey, addresses[i].address, 1000, 1000);
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                msg = null;
                                BMLog.LogE("BMProcessObject", "error process object " + ex.getMessage());
                            }
                            if (msg != null) {
                                // The stored time is the local receive time in seconds.
                                msg.time = System.currentTimeMillis() / 1000;
                                BMPrivateData.addMessage(msg, 1000);
                                BMData.addContinueWrite(msg.getAck());
                                ret = utils.createInv(msg.getAck());
                                // The prefix is added only when it is missing, so the sender key
                                // is stored under the full address form.
                                if (!msg.getAddressFrom().contains("BM-")) {
                                    msg.setAddressFrom("BM-" + msg.getAddressFrom());
                                }
                                BMPrivateData.addPubKey(msg.getAddressFrom(), msg.pub_key, msg.pow1, msg.pow2);
                                if (updateGUI != null) {
                                    updateGUI.updateMessageList();
                                }
                                BMLog.LogD("ProcessObject", "Receiv Message");
                            }
                        }
                        // no break: an ack is itself a msg object, so it goes on to the ack check
                    }
                    case 10: {
                        byte[] ack = parse.decodeAckMessage(object, 1000, 1000);
                        if (ack != null) {
                            // Each waiting ack that equals the decoded one marks its message with
                            // status 1104, saves it and removes the wait entry.
                            for (int i = 0; i < BMPrivateData.getWaitAckCount(); i++) {
                                byte[] testInv = BMPrivateData.getWaitACK(i);
                                if (Arrays.equals(ack, testInv)) {
                                    BMLog.LogD("ProcessObject", "message delivery");
                                    BMMessage msg = BMPrivateData.getMessage(BMPrivateData.getWaitAckMessageID(i));
                                    msg.setStatus(1104);
                                    msg.setTime(System.currentTimeMillis() / 1000);
                                    BMPrivateData.updateMessage(msg);
                                    BMPrivateData.deleteWaitAck(i);
                                    if (updateGUI != null) {
                                        updateGUI.updateMessageList();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        BMMessage msg = null;
                        // Stops at the first subscription whose key and tag decode the broadcast.
                        for (int i = 0; i < broadcastes.length && msg == null; i++) {
                            msg = parse.decodeBroadcastMessage(object, broadcastes[i].stream, broadcastes[i].tag, broadcastes[i].key);
                        }
                        if (msg != null) {
                            // The fixed recipient "SUBSCRIPTION" marks the stored message as a
                            // broadcast rather than a direct message.
                            msg.setAddressTo("SUBSCRIPTION");
                            BMPrivateData.addMessage(msg, 1000);
                            if (updateGUI != null) {
                                updateGUI.updateMessageList();
                            }
                        }
                        break;
                    }
                    // Type 1 is handled above by doing nothing; only types with no case are logged
                    // here.
                    default: {
                        BMLog.LogE("ProcessObject", "not supported packet type " + type);
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
