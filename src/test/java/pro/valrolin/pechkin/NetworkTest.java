/*
 * Runs PechkinService against the peer in stubs/BitmessagePeer.java, which is started once per
 * class as a separate Java process on a free loopback port. Before each test, the
 * bitmessage.bootstrap system property points the service at that port, the connect switch is
 * turned on and Wi-Fi-only turned off, and the test waits until the service reports a connection.
 * Afterwards the service is destroyed, while the peer and its stored objects stay up for the next
 * test. The tests push an object in as another client, act as a client that fetches the app's
 * outgoing message and answers with its ack, and switch the network type.
 */
package pro.valrolin.pechkin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.os.Looper;

import java.io.*;
import java.net.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pro.valrolin.Bitmessage.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static Process peer;
    private static int port;
    private ServiceController<PechkinService> service;

    @BeforeClass
    public static void startPeer() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed at once so the peer can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Java runs a single source file directly, so the peer needs no build step. The path is
        // relative to the working directory, and the peer's errors go to this process's stderr.
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BitmessagePeer.java", "" + port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the peer prints its first line, which it does only once its server socket
        // is listening.
        new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopPeer() {
        peer.destroy();
    }

    @Before
    public void startService() throws Exception {
        // Set before the service is created, so its first connection goes to the local peer.
        System.setProperty("bitmessage.bootstrap", "127.0.0.1:" + port);
        RuntimeEnvironment.getApplication().getSharedPreferences("Pechkin", 0).edit()
                .putBoolean(SettingActivity.labelConnect, true).putBoolean(SettingActivity.labelOnlyWifi, false).commit();
        service = Robolectric.buildService(PechkinService.class).create();
        await(PechkinService::getIsConnected);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 100 ms for at most 1200 rounds (about two minutes), then checks once more so
        // that a timeout fails as an assertion.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void objectFromAnotherClientReachesTheApp() throws Exception {
        // An object the app has never seen; it is sent raw, with no handshake, which the peer
        // accepts.
        byte[] object = new BMPacket().createGetPubKey(new BMAddressUtils().createChan("", "net").getAddress());
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(BMPacket.packet("object", object));
            // The peer stores the object and announces it by inv to the app. The app must fetch it
            // and store it under the same inventory hash.
            await(() -> BMData.has(new BMUtils().createInv(object)));
        }
        // Afterwards the service counts one client and one connected address, and
        // BMNodeAddresses.get() is expected to return null.
        assertEquals(1, PechkinService.getConnectClient());
        assertEquals(1, BMNodeAddresses.getConnectAddress().length);
        assertNull(BMNodeAddresses.get());
    }

    @Test
    public void chanMessageLeavesAndItsAckDeliversIt() throws Exception {
        BMAddress chan = new BMAddressUtils().createChan("", "general");
        BMPrivateData.addBMAddress(chan);
        // The chan's public key is stored for its address, which is also the recipient of the
        // message below.
        BMPrivateData.addPubKey(chan.getAddress(), chan.getPublicCipherKey(), 1000, 1000);
        BMMessage msg = new BMMessage(chan.getAddress(), chan.getAddress(), "Subject:a\nBody:b\n");
        msg.time = System.currentTimeMillis() / 1000 + 300;
        // Stored with status 1105; once the ack comes back, the test expects 1104.
        long id = BMPrivateData.addMessage(msg, 1105);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Empty version and verack payloads are enough here. The peer ignores version payloads
            // and marks a client ready once both sides have sent verack, after which it sends addr
            // and an inv of everything it holds.
            out.write(BMUtils.concat(BMPacket.packet("version", new byte[0]), BMPacket.packet("verack", new byte[0])));
            BMMessage got = null;
            while (got == null) {
                // Each frame has a 24-byte header: 4 bytes of magic, a 12-byte NUL-padded command,
                // the payload length at offset 16, and a 4-byte checksum. trim() strips the NUL
                // padding.
                byte[] h = new byte[24];
                in.readFully(h);
                byte[] p = new byte[BMUtils.bytesToInt(h, 16)];
                in.readFully(p);
                String c = new String(h, 4, 12, "US-ASCII").trim();
                if (c.equals("inv")) {
                    // Asks for every announced object by echoing the inv payload back as getdata.
                    out.write(BMPacket.packet("getdata", p));
                } else if (c.equals("object")) {
                    // Objects that are not this message decode to null, and the loop keeps
                    // reading.
                    got = new BMParse().decodeMessage(p, chan.getPrivateCipherKey(), chan.getAddress(), 1000, 1000);
                }
            }
            // Sending the ack back through the peer must move the stored message to status 1104.
            out.write(BMPacket.packet("object", got.getAck()));
            await(() -> BMPrivateData.getMessage(id).getStatus() == 1104);
        }
    }

    @Test
    public void switchesDropAndKeepOffTheConnection() throws Exception {
        // The test expects handler message 0 to drop the connection, 3 and 1 on a mobile network
        // to leave it down, and 3 on Wi-Fi to bring it back.
        handle(0);
        assertFalse(PechkinService.getIsConnected());
        network(ConnectivityManager.TYPE_MOBILE);
        handle(3);
        handle(1);
        // Gives any reconnect two seconds to happen before asserting that none did.
        Thread.sleep(2000);
        assertFalse(PechkinService.getIsConnected());
        network(ConnectivityManager.TYPE_WIFI);
        handle(3);
        await(PechkinService::getIsConnected);
    }

    private static void handle(int what) {
        // Posts to the service's handler and runs the main looper, so the message is handled
        // before this method returns.
        PechkinService.handler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void network(int type) {
        // Reports a connected network of the given type as the active one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, null));
    }
}
