/*
 * Background service that loads stored data, starts object processing, and keeps network clients
 * running or stopped according to two settings. The settings are read from shared preferences at
 * creation and later changed through the static handler. A sender thread polls every three seconds
 * for messages with status 1105 and sends each one. Broadcasts go out directly. A direct message
 * first needs the recipient's public key, which is looked up in stored keys, then in received
 * objects, and otherwise requested. Sent messages are marked 1103.
 */
package pro.valrolin.pechkin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

import pro.valrolin.Bitmessage.BMAddress;
import pro.valrolin.Bitmessage.BMClients;
import pro.valrolin.Bitmessage.BMConfig;
import pro.valrolin.Bitmessage.BMData;
import pro.valrolin.Bitmessage.BMLog;
import pro.valrolin.Bitmessage.BMMessage;
import pro.valrolin.Bitmessage.BMNodeAddresses;
import pro.valrolin.Bitmessage.BMPacket;
import pro.valrolin.Bitmessage.BMParse;
import pro.valrolin.Bitmessage.BMPrivateData;
import pro.valrolin.Bitmessage.BMProcessObject;

/**
 * Запускает библиотеку, держит соединения (по настройкам) и отправляет сообщения со статусом 1105
 */
public class PechkinService extends Service {

    /** 1/0 соединяться да/нет, 3/2 только Wi-Fi да/нет */
    public static Handler handler;
    private static boolean connect;
    private static boolean onlyWifi;
    private volatile boolean run = true;
    /** когда последний раз просили ключ адреса */
    private final HashMap<String, Long> askedKey = new HashMap<>();

    public static boolean getIsConnected() {
        return 0 < BMClients.getCount();
    }

    public static int getConnectClient() {
        return BMClients.getCount();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before BMPrivateData.init, which takes its file path from BMConfig.getFile.
        BMConfig.setDir(getFilesDir().getPath());
        BMPrivateData.init();
        BMNodeAddresses.init();
        BMProcessObject.init(new ActivityUpdateGui());
        new ActivityUpdateGui().updateMessageList();
        SharedPreferences pref = getSharedPreferences("Pechkin", MODE_PRIVATE);
        connect = pref.getBoolean(SettingActivity.labelConnect, false);
        onlyWifi = pref.getBoolean(SettingActivity.labelOnlyWifi, true);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes 0 and 1 set connect; any larger code changes onlyWifi, which becomes true
                // only for 3. Either way the client state is re-evaluated at once.
                if (msg.what < 2) {
                    connect = msg.what == 1;
                } else {
                    onlyWifi = msg.what == 3;
                }
                updateConnect();
            }
        };
        updateConnect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (run) {
                    try {
                        // An interrupt only cuts the pause short; the loop keeps going until run
                        // is false.
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                    }
                    // Each round works on a fresh snapshot. run is checked before each message, so
                    // onDestroy stops sending within the current round. A failure on one message
                    // is logged without stopping the others.
                    for (BMMessage msg : BMPrivateData.getMessages()) {
                        try {
                            if (run && msg.getStatus() == 1105) {
                                send(msg);
                            }
                        } catch (Exception ex) {
                            BMLog.LogE("PechkinService", "send " + ex);
                        }
                    }
                }
            }
        }, "sender").start();
    }

    private void updateConnect() {
        NetworkInfo net = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Clients run only when connect is on and either Wi-Fi is not required or a Wi-Fi network
        // is active; with onlyWifi on and no active network they stop. For example, connect on,
        // onlyWifi on and mobile data active gives stop.
        if (connect && (!onlyWifi || (net != null && net.getType() == ConnectivityManager.TYPE_WIFI))) {
            BMClients.start();
        } else {
            BMClients.stop();
        }
    }

    private void send(BMMessage msg) {
        BMAddress from = BMPrivateData.getBMAddress(msg.getAddressFrom());
        String to = msg.getAddressTo();
        BMPacket packet = new BMPacket();
        if (to.equals("SUBSCRIPTION")) {
            BMData.add(packet.createBroadcast(msg, from));
        } else {
            byte[] key = BMPrivateData.getPubKey(to);
            for (byte[] object : BMData.getObjects()) {
                // Once a key is found, the assignment makes key non-null, so later objects are not
                // decoded. The found key is stored, so this scan happens once per address.
                if (key == null && (key = new BMParse().decodePubKey(object, to)) != null) {
                    BMPrivateData.addPubKey(to, key, 1000, 1000);
                }
            }
            if (key == null) {
                Long asked = askedKey.get(to);
                // A key request goes out at most once an hour per address. The request times live
                // only in this map, so a new service instance may ask again at once. The message
                // keeps status 1105 and is retried each round until the key arrives.
                if (asked == null || asked + 3600000 < System.currentTimeMillis()) {
                    BMData.add(packet.createGetPubKey(to));
                    askedKey.put(to, System.currentTimeMillis());
                }
                return;
            }
            BMData.add(packet.createMessage(msg, from, key));
            // addWaitAck ignores a null result from decodeAckMessage.
            BMPrivateData.addWaitAck(new BMParse().decodeAckMessage(msg.getAck(), 1000, 1000), msg.getId());
        }
        // The snapshot message is saved by id, replacing the stored entry, and the message list
        // screen is then refreshed.
        msg.setStatus(1103);
        BMPrivateData.updateMessage(msg);
        new ActivityUpdateGui().updateMessageList();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        new ActivityUpdateGui().lowMemory();
    }

    @Override
    public void onDestroy() {
        // run is volatile, so the sender thread sees this change and exits after its current pause
        // or round.
        run = false;
        handler = null;
        BMClients.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
