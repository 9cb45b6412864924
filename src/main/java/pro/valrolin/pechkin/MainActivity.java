package pro.valrolin.pechkin;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static Handler handler = new Handler(Looper.getMainLooper());
    public void setAddressBook(String address, String label) { throw new UnsupportedOperationException("TODO"); }
}
