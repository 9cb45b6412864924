/*
 * Keeps received objects in memory, keyed by the hex of their inventory vector in insertion order,
 * together with the set of vectors announced by peers but not yet received. Every method
 * synchronizes on the class because several client threads call in; getInvs and getObjects return
 * copies of the current contents.
 */
package pro.valrolin.Bitmessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.bouncycastle.util.encoders.Hex;

/**
 * Хранилище объектов сети в памяти (инвентарь)
 */
public class BMData {

    private static final LinkedHashMap<String, byte[]> objects = new LinkedHashMap<>();
    private static final HashSet<String> requested = new HashSet<>();
    private static final BMUtils utils = new BMUtils();

    /**
     * Добавить объект, если его срок не истёк; истёкшие удаляются
     */
    public static synchronized void add(byte[] object) {
        String inv = Hex.toHexString(utils.createInv(object));
        requested.remove(inv);
        long now = System.currentTimeMillis() / 1000;
        // Every add first sweeps out stored objects whose expiry time, the 8 bytes at offset 8,
        // has already passed.
        for (Iterator<byte[]> i = objects.values().iterator(); i.hasNext(); ) {
            if (BMUtils.bytesToLong(i.next(), 8) < now) {
                i.remove();
            }
        }
        // An object shorter than 20 bytes or already expired is not stored, though its pending
        // request is still cleared above. A duplicate replaces the stored bytes under the same
        // key.
        if (20 <= object.length && now < BMUtils.bytesToLong(object, 8)) {
            objects.put(inv, object);
        }
    }

    public static void addContinueWrite(byte[] object) {
        add(object);
    }

    public static synchronized int getCountObject() {
        return objects.size();
    }

    /**
     * @return число объектов, объявленных узлами и ещё не полученных
     */
    public static synchronized int getRequestObject() {
        return requested.size();
    }

    public static synchronized boolean has(byte[] inv) {
        return objects.containsKey(Hex.toHexString(inv));
    }

    public static synchronized byte[] get(byte[] inv) {
        return objects.get(Hex.toHexString(inv));
    }

    public static synchronized byte[][] getInvs() {
        byte[][] ret = new byte[objects.size()][];
        int i = 0;
        for (String inv : objects.keySet()) {
            ret[i++] = Hex.decode(inv);
        }
        return ret;
    }

    public static synchronized byte[][] getObjects() {
        return objects.values().toArray(new byte[0][]);
    }

    public static synchronized boolean addRequest(byte[] inv) {
        String s = Hex.toHexString(inv);
        // Returns true only when the vector is neither stored nor already pending, and in that
        // case it becomes pending.
        return !objects.containsKey(s) && requested.add(s);
    }
}
