package pro.valrolin.Bitmessage;

public class BMMessage {
    public long time;
    public byte[] pub_key;
    public int pow1 = 1000;
    public int pow2 = 1000;
    public BMMessage(String addressFrom, String addressTo, String text) { throw new UnsupportedOperationException("TODO"); }
    public long getId() { throw new UnsupportedOperationException("TODO"); }
    public void setId(long id) { throw new UnsupportedOperationException("TODO"); }
    public int getStatus() { throw new UnsupportedOperationException("TODO"); }
    public void setStatus(int status) { throw new UnsupportedOperationException("TODO"); }
    public long getTime() { throw new UnsupportedOperationException("TODO"); }
    public void setTime(long time) { throw new UnsupportedOperationException("TODO"); }
    public String getText() { throw new UnsupportedOperationException("TODO"); }
    public String getTitle() { throw new UnsupportedOperationException("TODO"); }
    public String getBody() { throw new UnsupportedOperationException("TODO"); }
    public byte[] getAck() { throw new UnsupportedOperationException("TODO"); }
    public void setAck(byte[] ack) { throw new UnsupportedOperationException("TODO"); }
    public String getAddressFrom() { throw new UnsupportedOperationException("TODO"); }
    public void setAddressFrom(String address) { throw new UnsupportedOperationException("TODO"); }
    public String getAddressTo() { throw new UnsupportedOperationException("TODO"); }
    public void setAddressTo(String address) { throw new UnsupportedOperationException("TODO"); }
}
