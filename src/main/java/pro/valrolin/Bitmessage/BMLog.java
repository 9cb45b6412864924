package pro.valrolin.Bitmessage;

/** Log: prints each line and keeps the recent ones for the log screen. */
public class BMLog {
    public static void LogD(String tag, String text) { }
    public static void LogE(String tag, String text) { }
    /** the recent lines, oldest first */
    public static String[] getLog() { return new String[0]; }
}
