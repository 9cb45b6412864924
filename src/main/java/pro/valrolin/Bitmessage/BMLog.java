/*
 * Prints each line to standard output and keeps the last 200 lines in a queue that getLog copies,
 * oldest first. Both methods synchronize on the class, so lines from several threads are added one
 * at a time.
 */
package pro.valrolin.Bitmessage;

import java.util.ArrayDeque;

/**
 * Журнал: печатает строки и хранит последние для экрана журнала
 */
public class BMLog {

    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void LogD(String tag, String text) {
        log("D/" + tag + ": " + text);
    }

    public static void LogE(String tag, String text) {
        log("E/" + tag + ": " + text);
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        if (lines.size() == 200) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }

    /**
     * @return последние строки, старые первыми
     */
    public static synchronized String[] getLog() {
        return lines.toArray(new String[0]);
    }
}
