/*
 * Keeps up to two outgoing peer connections, each running run() on its own thread. Each thread
 * picks a node from BMNodeAddresses, connects, and hands the socket to talk(). talk() sends
 * version and answers peer messages. Once both the peer's version and its verack have arrived,
 * talk() marks the connection live and announces stored inventory every second. Received objects
 * are checked, stored in BMData and passed to BMProcessObject. The static start, stop, getCount
 * and getConnectAddress methods synchronize on the class and read run, live, socket and node
 * across threads, which is why those fields are volatile. After any failure the loop closes the
 * socket, resets per-connection state and picks again.
 */
package pro.valrolin.Bitmessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.bouncycastle.util.encoders.Hex;

/**
 * Исходящие соединения с сетью (протокол v3), каждое в своей нити
 */
public class BMClients implements Runnable {

    /**
     * A fixed number of slots; a null entry is a free slot that start() fills with a new client
     * and its thread.
     */
    private static final BMClients[] clients = new BMClients[2];
    private static final BMUtils utils = new BMUtils();
    /** выбор узла и его запись в node вместе, чтобы две нити не взяли один узел */
    private static final Object pick = new Object();

    /**
     * Cleared by stop() to end both the outer loop and talk(); live becomes true only after the
     * handshake completes.
     */
    private volatile boolean run = true;
    private volatile boolean live = false;
    private volatile Socket socket;
    private volatile BMNodeAddress node;
    /** векторы, которые это соединение уже отправило или получило */
    private final HashSet<String> known = new HashSet<>();
    /**
     * Set by talk() for each new socket and used by send() on the same thread only.
     */
    private OutputStream out;

    public static synchronized void start() {
        for (int i = 0; i < clients.length; i++) {
            if (clients[i] == null) {
                clients[i] = new BMClients();
                new Thread(clients[i], "BMClient" + i).start();
            }
        }
    }

    public static synchronized void stop() {
        for (int i = 0; i < clients.length; i++) {
            if (clients[i] != null) {
                clients[i].run = false;
                // Closing the socket from the caller's thread makes a blocked connect or read in
                // the client thread fail, after which that thread sees run false and exits. The
                // slot is freed at once, so a later start() can create a new client while the old
                // thread is still finishing.
                close(clients[i].socket);
                clients[i] = null;
            }
        }
    }

    /** соединения после рукопожатия */
    public static synchronized int getCount() {
        int n = 0;
        for (BMClients c : clients) {
            if (c != null && c.live) {
                n++;
            }
        }
        return n;
    }

    /** узлы соединений (null на месте свободных) */
    public static synchronized BMNodeAddress[] getConnectAddress() {
        BMNodeAddress[] ret = new BMNodeAddress[clients.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = clients[i] == null ? null : clients[i].node;
        }
        return ret;
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public void run() {
        while (run) {
            BMNodeAddress n;
            synchronized (pick) {
                n = BMNodeAddresses.get();
                node = n;
            }
            // No node is available, so the thread waits 10 seconds and asks again.
            if (n == null) {
                pause(10000);
                continue;
            }
            socket = new Socket();
            try {
                // run is checked again after creating the socket, so a stop() during the pick does
                // not begin a new connect.
                if (run) {
                    socket.connect(new InetSocketAddress(n.getIp(), n.getPort()), 5000);
                    talk(socket);
                }
            } catch (Exception ex) {
                BMLog.LogE("BMClients", n.getIp() + ":" + n.getPort() + " " + ex);
            }
            close(socket);
            // A connection that never finished the handshake counts -1 against the node. A live
            // one already got +1 in talk() and keeps it.
            if (!live) {
                BMNodeAddresses.changeCount(n.getId(), -1);
            }
            live = false;
            node = null;
            // Per-connection state is reset so the next peer is announced the full inventory
            // again.
            known.clear();
            BMNodeAddresses.Disconnect();
            pause(1000);
        }
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    private void send(String command, byte[] payload) throws IOException {
        out.write(BMPacket.packet(command, payload));
        out.flush();
    }

    /** net_addr без времени и потока */
    private static byte[] netAddr(InetAddress a, int port) {
        byte[] ip = a.getAddress();
        if (ip.length == 4) {
            ip = BMUtils.concat(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1}, ip);
        }
        // Services as 8 bytes of value 1, then the 16-byte IPv6 form (an IPv4 address is mapped
        // behind ten zeros and two 0xFF bytes), then the port in two bytes, high byte first.
        return BMUtils.concat(BMUtils.longToBytes(1), ip, new byte[]{(byte) (port >> 8), (byte) port});
    }

    /** отправить inv объектов, которых это соединение ещё не видело */
    private void announce() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = 0;
        for (byte[] inv : BMData.getInvs()) {
            // known.add is false for vectors already sent or received on this connection, so each
            // vector is announced to this peer at most once. Only the first 32 bytes of each are
            // written.
            if (known.add(Hex.toHexString(inv))) {
                b.write(inv, 0, 32);
                n++;
            }
        }
        if (n > 0) {
            send("inv", BMUtils.concat(BMUtils.varInt(n), b.toByteArray()));
        }
    }

    private void talk(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();
        byte[] agent = "/pro.valrolin.Bitmessage:1/".getBytes(StandardCharsets.US_ASCII);
        // The version payload is protocol 3, services 1 and the current time in seconds. Then come
        // the peer's net_addr and our own, a random nonce, and the user agent as a varint length
        // plus its bytes. It ends with a stream list of one entry, stream 1.
        send("version", BMUtils.concat(BMUtils.intToBytes(3), BMUtils.longToBytes(1),
                BMUtils.longToBytes(System.currentTimeMillis() / 1000), netAddr(s.getInetAddress(), s.getPort()),
                netAddr(s.getLocalAddress(), s.getLocalPort()), BMUtils.longToBytes(new Random().nextLong()),
                BMUtils.varInt(agent.length), agent, BMUtils.varInt(1), BMUtils.varInt(1)));
        boolean verack = false;
        boolean version = false;
        long start = System.currentTimeMillis();
        long next = 0;
        while (run) {
            long now = System.currentTimeMillis();
            // Once live, inventory is announced at most once per second, checked each time a read
            // returns or times out. Before live, the peer has 20 seconds from the start of talk()
            // to finish the handshake.
            if (live && next < now) {
                announce();
                next = now + 1000;
            } else if (!live && start + 20000 < now) {
                throw new IOException("no handshake");
            }
            // The 1-second timeout applies only to the first byte, so the loop wakes regularly for
            // announce and the handshake deadline. The rest of a message then gets 30 seconds.
            s.setSoTimeout(1000);
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException ex) {
                continue;
            }
            if (first < 0) {
                throw new EOFException();
            }
            s.setSoTimeout(30000);
            byte[] h = new byte[24];
            h[0] = (byte) first;
            in.readFully(h, 1, 23);
            int len = BMUtils.bytesToInt(h, 16);
            // Header layout is the 4-byte magic at 0, the 12-byte command at 4, the length at 16
            // and the checksum at 20. A wrong magic or a length outside 0 to 1600100 drops the
            // connection, since the stream can no longer be framed.
            if (BMUtils.bytesToInt(h, 0) != 0xE9BEB4D9 || len < 0 || 1600100 < len) {
                throw new IOException("bad header");
            }
            byte[] p = new byte[len];
            in.readFully(p);
            // On a checksum mismatch the payload is skipped but the connection stays up, because
            // its bytes were already consumed and framing is intact.
            if (!Arrays.equals(Arrays.copyOf(BMUtils.sha512(p), 4), Arrays.copyOfRange(h, 20, 24))) {
                continue;
            }
            String command = new String(h, 4, 12, StandardCharsets.US_ASCII).trim();
            if (command.equals("version")) {
                // The user agent starts at offset 80 of the version payload as a varint length
                // followed by UTF-8 bytes; services are read as 8 bytes at offset 4.
                long[] ua = BMUtils.readVarInt(p, 80);
                BMVersion v = new BMVersion(new String(p, 80 + (int) ua[1], (int) ua[0], StandardCharsets.UTF_8),
                        BMUtils.bytesToLong(p, 4));
                BMLog.LogD("BMClients", "version " + v.getVersion() + " services " + v.getServices());
                send("verack", new byte[0]);
                version = true;
            } else if (command.equals("verack")) {
                verack = true;
            } else if (command.equals("addr")) {
                // Passes the addr entries on without their leading count varint.
                BMNodeAddresses.add(Arrays.copyOfRange(p, (int) BMUtils.readVarInt(p, 0)[1], p.length));
            } else if (command.equals("inv") || command.equals("getdata")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int n = 0;
                // Both commands list vectors after a count varint. The count is skipped, and
                // 32-byte vectors are read until the payload ends, with a trailing partial vector
                // ignored. Every vector is marked known so it is never announced back to this
                // peer.
                for (int i = (int) BMUtils.readVarInt(p, 0)[1]; i + 32 <= p.length; i += 32) {
                    byte[] inv = Arrays.copyOfRange(p, i, i + 32);
                    known.add(Hex.toHexString(inv));
                    if (command.equals("inv")) {
                        // addRequest is true only for vectors neither stored nor already pending,
                        // so an object is not requested again while a request for it is
                        // outstanding.
                        if (BMData.addRequest(inv)) {
                            b.write(inv, 0, 32);
                            n++;
                        }
                    } else if (BMData.get(inv) != null) {
                        send("object", BMData.get(inv));
                    }
                }
                if (n > 0) {
                    send("getdata", BMUtils.concat(BMUtils.varInt(n), b.toByteArray()));
                }
            } else if (command.equals("object")) {
                byte[] inv = utils.createInv(p);
                known.add(Hex.toHexString(inv));
                // Objects already stored are ignored. New ones must pass the proof-of-work check
                // with trials and extra of 1000 before they are stored and processed.
                if (!BMData.has(inv) && BMUtils.checkPow(p, 1000, 1000)) {
                    BMData.add(p);
                    BMProcessObject.process(p);
                }
            } else if (command.equals("ping")) {
                send("pong", new byte[0]);
            }
            // The handshake needs both the peer's version and its verack, in either order;
            // becoming live adds +1 to the node's count.
            if (!live && verack && version) {
                live = true;
                BMNodeAddresses.changeCount(node.getId(), 1);
                BMLog.LogD("BMClients", "connected " + node.getIp() + ":" + node.getPort());
            }
        }
    }
}
