package pro.valrolin.Bitmessage;

public class BMNodeAddress {
    public BMNodeAddress(String ip, int port, int id) { throw new UnsupportedOperationException("TODO"); }
    public BMNodeAddress(String ip, int port, int id, long time, int countConnect) { throw new UnsupportedOperationException("TODO"); }
    public String getIp() { throw new UnsupportedOperationException("TODO"); }
    public int getPort() { throw new UnsupportedOperationException("TODO"); }
    public int getId() { throw new UnsupportedOperationException("TODO"); }
}
