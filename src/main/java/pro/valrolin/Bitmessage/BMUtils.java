package pro.valrolin.Bitmessage;

public class BMUtils {
    /** first 32 bytes of SHA-512(SHA-512(object)) */
    public byte[] createInv(byte[] object) { throw new UnsupportedOperationException("TODO"); }
    /** unsigned big-endian 16 bits */
    public int bytesToShort(byte[] b, int off) { throw new UnsupportedOperationException("TODO"); }
    /** big-endian 64 bits */
    public static long bytesToLong(byte[] b, int off) { throw new UnsupportedOperationException("TODO"); }
    /** nodes of BMConfig.getBootstrap() */
    public BMNodeAddress[] helperBootStrap() {
        java.util.ArrayList<BMNodeAddress> list = new java.util.ArrayList<>();
        for (String node : BMConfig.getBootstrap().split(",")) {
            int i = node.lastIndexOf(':');
            if (0 < i) {
                list.add(new BMNodeAddress(node.substring(0, i).trim(), Integer.parseInt(node.substring(i + 1).trim()), -1));
            }
        }
        return list.toArray(new BMNodeAddress[0]);
    }
    public static byte[] sha512(byte[]... parts) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] sha256(byte[] data) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] ripemd160(byte[] data) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] concat(byte[]... parts) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] longToBytes(long v) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] intToBytes(int v) { throw new UnsupportedOperationException("TODO"); }
    public static int bytesToInt(byte[] b, int off) { throw new UnsupportedOperationException("TODO"); }
    public static byte[] varInt(long v) { throw new UnsupportedOperationException("TODO"); }
    /** {value, length in bytes} of the var_int at off */
    public static long[] readVarInt(byte[] b, int off) { throw new UnsupportedOperationException("TODO"); }
    /** nonce + object: proof of work for object (expiresTime first, no nonce) */
    public static byte[] doPow(byte[] object, int trials, int extra) { throw new UnsupportedOperationException("TODO"); }
    /** true when object (nonce first) carries enough proof of work */
    public static boolean checkPow(byte[] object, int trials, int extra) { throw new UnsupportedOperationException("TODO"); }
}
