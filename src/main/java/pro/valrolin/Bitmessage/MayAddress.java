/*
 * Pairs an address string with its decryption key and derives the address tag once in the
 * constructor, so callers can compare tags without recomputing them for every object.
 */
package pro.valrolin.Bitmessage;

/**
 * Класс для хранения адреса BM и ключа для дешефрации
 */
class MayAddress {

    /**
     * Строковый адрес
     */
    public String address;

    /**
     * Двоичный ключ для дешефрации
     */
    public byte[] encrKey;

    /**
     * 32 bytes тег для выделения только этого адреса BM
     */
    public byte[] tag;

    public MayAddress(String address, byte[] key) {
        this.address = address;
        this.encrKey = key;
        this.tag = new BMAddressUtils().getTagAddressBM(address);
    }
}
