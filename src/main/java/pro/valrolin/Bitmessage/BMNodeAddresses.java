/*
 * Keeps a list of peer node addresses (ip, port, time, connect count, id) as a protobuf message
 * and saves the whole message to one file after changes. init() must run first: it reads the file,
 * drops stale entries and seeds the list when it is empty or unreadable. The message is immutable,
 * so every change rebuilds it through toBuilder() and replaces the static reference. add() takes
 * raw 38-byte records or seed addresses, changeCount() adjusts a node's score, and get() picks the
 * highest-scoring node that is not recently tried or already connected.
 */
package pro.valrolin.Bitmessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BMNodeAddresses {

    /**
     * Null until init() runs; every change swaps in a rebuilt copy, so readers must not hold an
     * old reference.
     */
    private static ProtobufNodeAddress.NodeAddresses addresses;
    private static String FileName = "None";
    /**
     * Ids of the last ten nodes handed out by get(), newest at index 0. A value of -1 means an
     * empty slot; assigned ids start at 1, so -1 never matches one.
     */
    private static int[] idNot = new int[10];
    private static int updateCount = 0;
    private static BMUtils utils = new BMUtils();
    /**
     * Scratch buffer reused for each 16-byte IP in add(byte[]). It is shared, so it is only
     * touched inside that synchronized method.
     */
    private static byte ip[] = new byte[16];
    /**
     * Set while get() retries after bootstrapping, so the retry cannot bootstrap and recurse a
     * second time.
     */
    private static boolean again = false;

    /**
     * Shared single-entry builder, cleared before each new address is filled in.
     */
    private static ProtobufNodeAddress.NodeAddress.Builder builder = ProtobufNodeAddress.NodeAddress.newBuilder();
    private static ProtobufNodeAddress.NodeAddresses.Builder addressesBuilder = ProtobufNodeAddress.NodeAddresses.newBuilder();

    /**
     * Иницилизация класса
     */
    public static void init() {
        long time = System.currentTimeMillis();
        // Start with every slot empty so get() excludes no node on first use.
        for (int i = 0; i < idNot.length; i++) {
            idNot[i] = -1;
        }
        FileName = BMConfig.getFile("NodeAddress.raw");
        boolean flagBootstrap = false;
        try (FileInputStream in = new FileInputStream(new File(FileName))) {
            addresses = ProtobufNodeAddress.NodeAddresses.parseFrom(in);
            synchronized (addresses) {
                // Cutoff in seconds, three hours back: with now = 1,000,000 s it is 1,000,000 -
                // 10,800 = 989,200.
                long time_e = (System.currentTimeMillis() / 1000) - 60 * 60 * 3;
                // i only advances when nothing was removed, because removal shifts the next entry
                // into slot i.
                for (int i = 0; i < addresses.getAddressCount();) {
                    // An entry is dropped only when it is both older than the cutoff and has a
                    // count of 10 or less. New entries start at 10, so an old one survives only
                    // after changeCount() has raised it above 10.
                    if ((addresses.getAddress(i).getTime() < time_e) && (addresses.getAddress(i).getCountConnect() < 11)) {
                        addresses = addresses.toBuilder().removeAddress(i).build();
                    } else {
                        i++;
                    }
                }
            }

        } catch (FileNotFoundException ex) {
            BMLog.LogE("BMNodeAddresses", "create new file " + FileName);
            // oldId is the next id to assign, so numbering starts at 1.
            addresses = ProtobufNodeAddress.NodeAddresses.newBuilder().setOldId(1).build();
            // Creates the file now so that the next start can parse it.
            write();
            flagBootstrap = true;
        } catch (IOException ex) {
            addresses = ProtobufNodeAddress.NodeAddresses.newBuilder().setOldId(1).build();
            write();
            flagBootstrap = true;
        }
        // A readable but empty file is also seeded.
        if (addresses.getAddressCount() == 0) {
            flagBootstrap = true;
        }
        if (flagBootstrap) {
            // Reached only when the list is empty or could not be read, so starting from a fresh
            // message loses nothing.
            addresses = ProtobufNodeAddress.NodeAddresses.newBuilder().setOldId(1).build();
            synchronized (addresses) {
                BMNodeAddress[] a = new BMUtils().helperBootStrap();
                BMNodeAddresses.add(a);
            }
            BMLog.LogD("BMNodeAddresses", "BOOTSTRAP 10 ADDRESS ");
        }
        BMLog.LogD("BMNodeAddresses", "READ " + FileName + " ADDRESS " + addresses.getAddressCount());
    }

    /**
     * записать структуру на диск
     */
    public synchronized static void write() {
        // Overwrites the whole file with the full message each time; FileName comes from init().
        try (FileOutputStream fout = new FileOutputStream(new File(FileName));
                BufferedOutputStream output = new BufferedOutputStream(fout, 1024)) {
            synchronized (addresses) {
                addresses.writeTo(output);
                output.flush();
            }
        } catch (FileNotFoundException ex) {
            BMLog.LogE("BMNodeAddress.write", "File Not Found " + ex.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(BMNodeAddresses.class.getName()).log(Level.SEVERE, null, ex);
        } catch (OutOfMemoryError error) {
        }
    }

    /**
     * Добавить адреса
     *
     * @param buffNodeAddress - буфер с адресами портами и временем
     */
    public synchronized static void add(byte[] buffNodeAddress) {
        if (buffNodeAddress != null) {
            synchronized (addresses) {
                boolean flag;
                boolean flagWrite = false;
                String ip_s = "";
                int id = addresses.getOldId();
                addressesBuilder = addresses.toBuilder();
                // Each record is 38 bytes; a trailing partial record is ignored. For an 80-byte
                // buffer, records start at 0 and 38, and the last 4 bytes are skipped.
                for (int i = 0; i + 38 <= buffNodeAddress.length; i += 38) {
                    // Bytes 20..35 of a record hold the 16-byte address.
                    System.arraycopy(buffNodeAddress, i + 20, ip, 0, 16);
                    try {
                        // The library returns an IPv4-mapped 16-byte address as a dotted IPv4
                        // string, and other addresses as IPv6 text.
                        ip_s = InetAddress.getByAddress(ip).getHostAddress();
                    } catch (UnknownHostException ex) {
                        Logger.getLogger(BMNodeAddresses.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Bytes 36..37 hold the port.
                    int port = utils.bytesToShort(buffNodeAddress, i + 36);
                    flag = true;
                    // A record counts as already known when a stored ip string occurs inside the
                    // new one and the ports are equal. Known records are skipped.
                    for (int j = 0; flag && j < addresses.getAddressCount(); j++) {
                        if (ip_s.contains(addresses.getAddress(j).getIp()) && (port == addresses.getAddress(j).getPort())) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        builder.clear();
                        // Starts at 10, which is the level getConnectAddress() filters on, so new
                        // nodes are not listed there until their count rises.
                        builder.setCountConnect(10);
                        builder.setID(id);
                        builder.setIp(ip_s);
                        builder.setPort(port);
                        // Bytes 0..7 of the record hold its time.
                        builder.setTime(BMUtils.bytesToLong(buffNodeAddress, i));
                        synchronized (addresses) {
                            id = id + 1;
                            addressesBuilder.addAddress(builder);
                        }
                        flagWrite = true;
                    }
                }
                // Saving oldId keeps ids rising across calls and restarts, because pruning never
                // lowers it.
                addresses = addressesBuilder.setOldId(id).build();
                System.gc();
                // The file is rewritten only if at least one new node was added.
                if (flagWrite) {
                    write();
                }
            }
        }
    }

    public synchronized static void add(BMNodeAddress[] addr) {
        long time_e = (System.currentTimeMillis() / 1000) - 60 * 60 * 3;
        // The size is checked once, before the loop, so the whole array is skipped when the list
        // holds more than 100 entries, and a call may push the list past 100.
        if (100 >= addresses.getAddressCount()) {
            synchronized (addresses) {
                int id = addresses.getOldId();
                for (int i = 0; i < addr.length; i++) {
                    boolean flag = true;
                    if (flag) {
                        builder.clear();
                        builder.setID(id);
                        builder.setIp(addr[i].getIp());
                        builder.setPort(addr[i].getPort());
                        builder.setCountConnect(10);
                        // Seed entries get the three-hour cutoff as their time. If their count
                        // stays at 10, they are already older than the next init()'s cutoff and
                        // will be pruned then.
                        builder.setTime(time_e);
                        addresses = addresses.toBuilder().addAddress(builder).build();
                        id = id + 1;
                    }
                }
                addresses = addresses.toBuilder().setOldId(id).build();
                write();
            }
        }
    }

    public synchronized static int getCountAddress() {
        return addresses.getAddressCount();
    }

    public synchronized static BMNodeAddress[] getConnectAddress() {
        int count = 0;
        synchronized (addresses) {
            for (int i = 0; i < addresses.getAddressCount(); i++) {
                // Only nodes whose count was raised above the starting value of 10 qualify.
                if (10 < addresses.getAddress(i).getCountConnect()) {
                    count++;
                }
            }
            // The first pass counts the matches so this array can be sized exactly; the second
            // pass fills it in the same order.
            BMNodeAddress[] ret = new BMNodeAddress[count];
            for (int i = 0, j = 0; i < addresses.getAddressCount(); i++) {
                if (10 < addresses.getAddress(i).getCountConnect()) {
                    ret[j] = new BMNodeAddress(addresses.getAddress(i).getIp(),
                            addresses.getAddress(i).getPort(), addresses.getAddress(i).getID());
                    j++;
                }
            }
            return ret;
        }
    }

    /**
     * Adds value to the first entry with this id and stamps it with the current time in seconds,
     * which also delays its pruning by three hours. An unknown id changes nothing and writes
     * nothing.
     */
    public synchronized static void changeCount(int id, int value) {
        synchronized (addresses) {
            boolean flag = true;
            for (int i = 0; i < addresses.getAddressCount() && flag; i++) {
                if (addresses.getAddress(i).getID() == id) {
                    ProtobufNodeAddress.NodeAddress addr = addresses.getAddress(i);
                    int r = addr.getCountConnect() + value;
                    addr = addr.toBuilder().setCountConnect(r).setTime(System.currentTimeMillis() / 1000).build();
                    addresses = addresses.toBuilder().setAddress(i, addr).build();
                    write();
                    flag = false;
                }
            }
        }
    }

    /**
     * Shifts the recent-id list one place so the oldest excluded id drops off the end, and opens
     * slot 0 with -1.
     */
    public synchronized static void Disconnect() {
        System.arraycopy(idNot, 0, idNot, 1, idNot.length - 1);
        idNot[0] = -1;
    }

    /**
     * Returns the allowed entry with the highest count. The strict comparison keeps the earliest
     * of equal counts: for counts 10, 12, 12, the entry at index 1 wins.
     */
    public synchronized static BMNodeAddress get() {
        BMNodeAddress addr = null;
        int maxConnect = -1;
        synchronized (addresses) {
            for (int i = 0; i < addresses.getAddressCount(); i++) {
                boolean flag = true;
                int count = addresses.getAddressCount();
                // The scan is also bounded by the list size, so with fewer than ten addresses only
                // that many recent ids are checked.
                for (int j = 0; j < idNot.length && j < count && flag; j++) {
                    if (addresses.getAddress(i).getID() == idNot[j]) {
                        flag = false;
                    }
                }
                // The connected-client list is fetched again for every address in the loop.
                BMNodeAddress connect[] = BMClients.getConnectAddress();
                for (int j = 0; j < connect.length && flag; j++) {
                    if (connect[j] != null) {
                        // A connected peer rules out an entry only when both ip and port match.
                        if (connect[j].getIp().equals(addresses.getAddress(i).getIp())) {
                            if (connect[j].getPort() == addresses.getAddress(i).getPort()) {
                                flag = false;
                            } else {
                                flag = true;
                            }
                        }
                    }
                }
                if (flag) {
                    // maxConnect starts at -1, so the first allowed entry with a count of 0 or
                    // more is taken.
                    if (maxConnect < addresses.getAddress(i).getCountConnect()) {
                        addr = new BMNodeAddress(addresses.getAddress(i).getIp(), addresses.getAddress(i).getPort(),
                                addresses.getAddress(i).getID(), addresses.getAddress(i).getTime(),
                                addresses.getAddress(i).getCountConnect());
                        maxConnect = addresses.getAddress(i).getCountConnect();
                    }
                }
            }
            // Ages the recent list by one place. When no node is found, slot 0 keeps its old id,
            // which now also sits in slot 1.
            System.arraycopy(idNot, 0, idNot, 1, idNot.length - 1);
            if (addr != null) {
                // The chosen id stays excluded from later get() calls until ten more shifts push
                // it out.
                idNot[0] = addr.getId();
            } else if (!again) {
                // When nothing qualifies, seed addresses are added and get() is retried once.
                // add() skips the seeds when there are more than 100 entries, so the retry can
                // still return null.
                BMNodeAddress a[] = utils.helperBootStrap();
                add(a);
                again = true;
                addr = get();
                again = false;
            }
        }
        return addr;
    }
}
