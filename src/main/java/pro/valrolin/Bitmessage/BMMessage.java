/*
 * Holds one message: sender and recipient addresses, text in Subject/Body form, ack bytes, status,
 * id and time in seconds. It also has public fields for the sender's cipher key and proof-of-work
 * values.
 */
package pro.valrolin.Bitmessage;

public class BMMessage {
    /**
     * Defaults to the creation time. BMPacket uses this value as the expiry time of the msg and
     * ack objects it builds.
     */
    public long time = System.currentTimeMillis() / 1000;
    public byte[] pub_key;
    public int pow1 = 1000;
    public int pow2 = 1000;
    private long id = -1;
    private int status;
    private byte[] ack;
    private String text, addressFrom, addressTo;

    /** text: "Subject:..\nBody:..\n" */
    public BMMessage(String addressFrom, String addressTo, String text) {
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.text = text;
    }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getText() { return text; }
    public String getTitle() {
        int end = text.indexOf("\nBody:");
        // Text without a leading Subject: gives an empty title; without \nBody: the title runs to
        // the end of the text.
        return text.startsWith("Subject:") ? text.substring(8, end < 0 ? text.length() : end) : "";
    }
    public String getBody() {
        int i = text.indexOf("\nBody:") + 6;
        // An index of 6 or more means \nBody: was found, and one trailing newline is dropped.
        // Example: "Subject:Hi\nBody:Yo\n" gives title Hi and body Yo.
        return i < 6 ? "" : text.substring(i, text.endsWith("\n") ? text.length() - 1 : text.length());
    }
    public byte[] getAck() { return ack; }
    public void setAck(byte[] ack) { this.ack = ack; }
    public String getAddressFrom() { return addressFrom; }
    public void setAddressFrom(String address) { this.addressFrom = address; }
    public String getAddressTo() { return addressTo; }
    public void setAddressTo(String address) { this.addressTo = address; }
}
