/*
 * Derives a subscribed address's key, tag and stream once at construction with one shared
 * BMAddressUtils, so broadcast decoding can reuse them.
 */
package pro.valrolin.Bitmessage;

class broadcastAddress {

    private static BMAddressUtils aUtils = new BMAddressUtils();
    public byte[] key;
    public byte[] tag;
    public int stream;

    public broadcastAddress(String address) {
        key = aUtils.getKeyAddressBM(address);
        tag = aUtils.getTagAddressBM(address);
        stream = aUtils.getStreamAddressBM(address);
    }
}
