/*
 * Immutable peer address: ip, port, and the id by which BMClients reports connection results to
 * BMNodeAddresses.
 */
package pro.valrolin.Bitmessage;

/**
 * Адрес узла сети
 */
public class BMNodeAddress {

    private final String ip;
    private final int port;
    private final int id;

    public BMNodeAddress(String ip, int port, int id) {
        this.ip = ip;
        this.port = port;
        this.id = id;
    }

    public BMNodeAddress(String ip, int port, int id, long time, int countConnect) {
        this(ip, port, id);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getId() {
        return id;
    }
}
