package pro.valrolin.pechkin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class PechkinService extends Service {
    public static Handler handler;
    public static boolean getIsConnected() { throw new UnsupportedOperationException("TODO"); }
    public static int getConnectClient() { throw new UnsupportedOperationException("TODO"); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
