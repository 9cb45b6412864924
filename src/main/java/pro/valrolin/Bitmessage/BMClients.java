package pro.valrolin.Bitmessage;

/** The connections to the network */
public class BMClients {
    public static void start() { throw new UnsupportedOperationException("TODO"); }
    public static void stop() { throw new UnsupportedOperationException("TODO"); }
    public static int getCount() { throw new UnsupportedOperationException("TODO"); }
    public static BMNodeAddress[] getConnectAddress() { return new BMNodeAddress[0]; }
}
