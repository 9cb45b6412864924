/*
 * Holds a version string and a services value given to the constructor, with getters for both; the
 * fields are package-private and not final, so same-package code can change them.
 */
package pro.valrolin.Bitmessage;

public class BMVersion {

    String version;
    long services;

    /**
     * constructor
     *
     * @param version - версия
     * @param services - сервисы
     */
    public BMVersion(String version, long services) {
        this.version = version;
        this.services = services;
    }

    /**
     * Узнать версию
     *
     * @return - версия
     */
    public String getVersion() {
        return version;
    }

    /**
     * Узнтаь поддерживаемые сервисы
     *
     * @return сервисы
     */
    public long getServices() {
        return services;
    }
}
