/*
 * Static settings: getFile resolves names against a data folder that is the working directory
 * until setDir is called, and the bootstrap list comes from a system property.
 */
package pro.valrolin.Bitmessage;

import java.io.File;

/**
 * Настройки: папка данных (задаёт сервис) и начальные узлы (системное свойство)
 */
public class BMConfig {

    private static String dir = ".";

    public static void setDir(String dir) {
        BMConfig.dir = dir;
    }

    public static String getFile(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * @return "host:port,host:port" из свойства bitmessage.bootstrap, "" если не задано
     */
    public static String getBootstrap() {
        return System.getProperty("bitmessage.bootstrap", "");
    }
}
