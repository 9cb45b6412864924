package pro.valrolin.Bitmessage;

/** The user's store, file PrivateData.raw under BMConfig */
public class BMPrivateData {
    public static void init() { throw new UnsupportedOperationException("TODO"); }
    public static int getCountBMAddress() { throw new UnsupportedOperationException("TODO"); }
    public static BMAddress getBMAddress(int i) { throw new UnsupportedOperationException("TODO"); }
    public static BMAddress getBMAddress(String address) { throw new UnsupportedOperationException("TODO"); }
    public static void addBMAddress(BMAddress address) { throw new UnsupportedOperationException("TODO"); }
    public static String[] getSubscribed() { throw new UnsupportedOperationException("TODO"); }
    public static void addSubscribed(String address) { throw new UnsupportedOperationException("TODO"); }
    public static long addMessage(BMMessage msg, int status) { throw new UnsupportedOperationException("TODO"); }
    public static BMMessage getMessage(long id) { throw new UnsupportedOperationException("TODO"); }
    public static BMMessage[] getMessages() { throw new UnsupportedOperationException("TODO"); }
    public static void updateMessage(BMMessage msg) { throw new UnsupportedOperationException("TODO"); }
    public static void deleteMessages(long[] ids) { throw new UnsupportedOperationException("TODO"); }
    public static void addPubKey(String address, byte[] key, int pow1, int pow2) { throw new UnsupportedOperationException("TODO"); }
    public static int getCountPubKey() { throw new UnsupportedOperationException("TODO"); }
    public static String getPubkeyAddress(int i) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] getPubKey(String address) { throw new UnsupportedOperationException("TODO"); }
    public static void addWaitAck(byte[] ack, long messageId) { throw new UnsupportedOperationException("TODO"); }
    public static int getWaitAckCount() { throw new UnsupportedOperationException("TODO"); }
    public static byte[] getWaitACK(int i) { throw new UnsupportedOperationException("TODO"); }
    public static long getWaitAckMessageID(int i) { throw new UnsupportedOperationException("TODO"); }
    public static void getWaitAckDelete(int i) { throw new UnsupportedOperationException("TODO"); }
    public static void addOrChangeAddressbok(String address, String label) { throw new UnsupportedOperationException("TODO"); }
    public static String[] getNames() { throw new UnsupportedOperationException("TODO"); }
    public static String getAddress(String nameOrAddress) { throw new UnsupportedOperationException("TODO"); }
    public static String getName(String address) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isName(String text) { throw new UnsupportedOperationException("TODO"); }
}
