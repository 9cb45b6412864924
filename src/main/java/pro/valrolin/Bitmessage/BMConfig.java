package pro.valrolin.Bitmessage;

/** Settings: the data folder (set by the service) and the bootstrap nodes (system property). */
public class BMConfig {
    public static void setDir(String dir) { throw new UnsupportedOperationException("TODO"); }
    /** path of a file in the data folder */
    public static String getFile(String name) { throw new UnsupportedOperationException("TODO"); }
    /** "host:port,host:port" from the system property bitmessage.bootstrap, "" when unset */
    public static String getBootstrap() { throw new UnsupportedOperationException("TODO"); }
}
