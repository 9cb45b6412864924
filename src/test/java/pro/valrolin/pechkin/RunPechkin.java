/*
 * Keeps MainActivity and PechkinService alive while the virtual main looper and real time advance
 * together in 100 ms steps. Every ten seconds it prints the messages, addresses and info lists as
 * a running log. The service is created from the intent MainActivity asked to start, and both are
 * torn down at the end, the activity first.
 */
package pro.valrolin.pechkin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app under Robolectric for pechkin.seconds (a runner: no Surefire pattern takes it). */
@RunWith(RobolectricTestRunner.class)
public class RunPechkin {

    @Test
    public void run() throws Exception {
        long start = System.currentTimeMillis(), report = start;
        // The length in seconds comes from the pechkin.seconds system property, or 60 if unset;
        // for example, -Dpechkin.seconds=300 runs five minutes.
        long end = start + Long.getLong("pechkin.seconds", 60L) * 1000;
        Application app = RuntimeEnvironment.getApplication();
        // the user's switches: connect on, only Wi-Fi off
        app.getSharedPreferences("Pechkin", 0).edit().putBoolean(SettingActivity.labelConnect, true)
                .putBoolean(SettingActivity.labelOnlyWifi, false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<PechkinService> service = Robolectric.buildService(PechkinService.class,
                shadowOf(app).getNextStartedService()).create();
        while (System.currentTimeMillis() < end) {
            // Robolectric's clock moves only when told to. idleFor runs the main-looper work due
            // in the next 100 ms, while sleep gives the network threads the same time in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (System.currentTimeMillis() - report >= 10_000) {
                report = System.currentTimeMillis();
                System.out.println("Pechkin: " + (report - start) / 1000 + " s");
                print("messages", main.get().findViewById(R.id.listMessages));
                print("addresses", main.get().findViewById(R.id.listAddresses));
                // A new info screen is built for each report so that it shows current values, then
                // closed so that screens do not pile up.
                ActivityController<?> info = Robolectric.buildActivity(ActivityViewInfoBitmessage.class).setup();
                print("info", info.get().findViewById(R.id.list));
                info.pause().stop().destroy();
            }
        }
        main.pause().stop().destroy();
        service.destroy();
        System.out.println("Pechkin: stopped");
    }

    private static void print(String title, ListView list) {
        Adapter a = list.getAdapter();
        System.out.println("  " + title + ": " + a.getCount());
        for (int i = 0; i < a.getCount(); i++) {
            Object row = a.getItem(i);
            // String rows are printed as they are; other rows are rendered with the adapter's
            // getView and read from their name and value text views.
            if (!(row instanceof String)) {
                View v = a.getView(i, null, list);
                row = ((TextView) v.findViewById(R.id.itemInfoName)).getText() + " "
                        + ((TextView) v.findViewById(R.id.itemInfoValue)).getText();
            }
            System.out.println("    " + row);
        }
    }
}
