package pro.valrolin.Bitmessage;

/** The object inventory, in memory */
public class BMData {
    public static void add(byte[] object) { throw new UnsupportedOperationException("TODO"); }
    public static void addContinueWrite(byte[] object) { throw new UnsupportedOperationException("TODO"); }
    public static int getCountObject() { throw new UnsupportedOperationException("TODO"); }
    public static int getRequestObject() { throw new UnsupportedOperationException("TODO"); }
    public static boolean has(byte[] inv) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] get(byte[] inv) { throw new UnsupportedOperationException("TODO"); }
    public static byte[][] getInvs() { throw new UnsupportedOperationException("TODO"); }
    public static byte[][] getObjects() { throw new UnsupportedOperationException("TODO"); }
    /** marks an announced object as requested; false when held or requested already */
    public static boolean addRequest(byte[] inv) { throw new UnsupportedOperationException("TODO"); }
}
