// Stand-in for a Bitmessage network peer (protocol v3), for tests and local runs only:
// `java stubs/BitmessagePeer.java PORT`. Answers version, tells its address, keeps the objects
// its clients send in memory and relays them by inv/getdata/object. No proof-of-work checks.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.*;

public class BitmessagePeer {
    static final Map<String, byte[]> objects = new LinkedHashMap<>();
    static final List<Client> clients = new ArrayList<>();
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + port);
        while (true) {
            Client c = new Client(server.accept());
            new Thread(c).start();
        }
    }

    static byte[] sha512(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-512").digest(b);
    }

    static String inv(byte[] object) throws Exception {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(sha512(sha512(object)), 32));
    }

    static byte[] invList(Collection<String> invs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xfe);
        b.write(ByteBuffer.allocate(4).putInt(invs.size()).array(), 0, 4);
        for (String s : invs) {
            b.write(Base64.getDecoder().decode(s), 0, 32);
        }
        return b.toByteArray();
    }

    static List<String> readInvs(byte[] p) {
        int n = p[0] & 0xff, off = 1;
        if (n == 0xfd) { n = ByteBuffer.wrap(p, 1, 2).getShort() & 0xffff; off = 3; }
        else if (n == 0xfe) { n = ByteBuffer.wrap(p, 1, 4).getInt(); off = 5; }
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n && off + 32 * i + 32 <= p.length; i++) {
            l.add(Base64.getEncoder().encodeToString(Arrays.copyOfRange(p, off + 32 * i, off + 32 * i + 32)));
        }
        return l;
    }

    static class Client implements Runnable {
        final Socket s;
        final DataOutputStream out;
        boolean gotVerack, sentVerack;
        volatile boolean ready;

        Client(Socket s) throws IOException {
            this.s = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        synchronized void send(String command, byte[] payload) throws Exception {
            out.writeInt(0xE9BEB4D9);
            out.write(Arrays.copyOf(command.getBytes("US-ASCII"), 12));
            out.writeInt(payload.length);
            out.write(sha512(payload), 0, 4);
            out.write(payload);
            out.flush();
        }

        byte[] version() throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(3);
            d.writeLong(1);
            d.writeLong(System.currentTimeMillis() / 1000);
            for (int i = 0; i < 2; i++) {
                d.writeLong(1);
                d.write(new byte[16]);
                d.writeShort(port);
            }
            d.writeLong(new Random().nextLong());
            byte[] agent = "/stub-peer:1/".getBytes("US-ASCII");
            d.write(agent.length);
            d.write(agent);
            d.write(new byte[]{1, 1});
            return b.toByteArray();
        }

        public void run() {
            try (Socket sock = s) {
                synchronized (clients) { clients.add(this); }
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    if (in.readInt() != 0xE9BEB4D9) throw new IOException("magic");
                    byte[] name = new byte[12];
                    in.readFully(name);
                    byte[] p = new byte[in.readInt()];
                    // The checksum is read and ignored. The real Bitmessage protocol checks it
                    // against the first four bytes of the payload's SHA-512 and drops a message
                    // that does not match.
                    in.readInt();
                    in.readFully(p);
                    handle(new String(name, "US-ASCII").trim(), p);
                }
            } catch (Exception e) {
                System.err.println("peer: client gone " + e);
            } finally {
                synchronized (clients) { clients.remove(this); }
            }
        }

        void handle(String command, byte[] p) throws Exception {
            if (command.equals("version")) {
                send("verack", new byte[0]);
                send("version", version());
                sentVerack = true;
            } else if (command.equals("verack")) {
                gotVerack = true;
            } else if (command.equals("inv")) {
                List<String> want = new ArrayList<>();
                synchronized (objects) {
                    for (String i : readInvs(p)) if (!objects.containsKey(i)) want.add(i);
                }
                if (!want.isEmpty()) send("getdata", invList(want));
            } else if (command.equals("getdata")) {
                for (String i : readInvs(p)) {
                    byte[] o;
                    synchronized (objects) { o = objects.get(i); }
                    if (o != null) send("object", o);
                }
            } else if (command.equals("object")) {
                String i = inv(p);
                synchronized (objects) {
                    // Objects are stored and relayed with no checks at all, unlike real nodes,
                    // which also drop objects whose expiry time is out of range.
                    if (objects.put(i, p) != null) return;
                }
                List<Client> others;
                synchronized (clients) { others = new ArrayList<>(clients); }
                for (Client c : others) {
                    if (c != this && c.ready) {
                        try { c.send("inv", invList(Collections.singleton(i))); } catch (Exception e) { }
                    }
                }
            } else if (command.equals("ping")) {
                send("pong", new byte[0]);
            }
            if (!ready && gotVerack && sentVerack) {
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(a);
                d.write(1);
                d.writeLong(System.currentTimeMillis() / 1000);
                d.writeInt(1);
                d.writeLong(1);
                byte[] ip = InetAddress.getLoopbackAddress().getAddress();
                d.write(new byte[10]);
                d.writeShort(0xffff);
                d.write(ip);
                d.writeShort(port);
                send("addr", a.toByteArray());
                synchronized (objects) { send("inv", invList(objects.keySet())); }
                ready = true;
            }
        }
    }
}
