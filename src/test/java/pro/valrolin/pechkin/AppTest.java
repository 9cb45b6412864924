package pro.valrolin.pechkin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import pro.valrolin.Bitmessage.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String CHAN = "BM-2cW67GEKkHGonXKZLCzouLLxnLym3azS8r";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    MainActivity main;

    @Before public void setUp() {
        BMConfig.setDir(dir.getRoot().getPath());
        BMPrivateData.init();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** shows the dialog, types text into its first EditText, presses Yes */
    void yes(DialogFragment f, String text) {
        f.show(main.getFragmentManager(), "d");
        idle();
        AlertDialog d = (AlertDialog) f.getDialog();
        if (text != null) ((EditText) d.findViewById(R.id.dialogTextLabel)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String rows(int list) {
        ListView l = main.findViewById(list);
        String s = "";
        for (int i = 0; i < l.getCount(); i++) s += l.getItemAtPosition(i) + "|";
        return s;
    }

    Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test public void startsAndMenuOpensEachScreen() {
        assertEquals(PechkinService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        int[] items = {R.id.menuNewMessage, R.id.menuSettings, R.id.menuInfo};
        Class<?>[] screens = {ViewMessageActivity.class, SettingActivity.class, ActivityViewInfoBitmessage.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.menuSubscribe);
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("broadcast") instanceof DialogLabelAddress);
        // settings' new-address result
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), 25, null);
        String own = BMPrivateData.getBMAddress(0).getAddress();
        assertEquals(own + "|", rows(R.id.listAddresses));
        shadowOf(main).clickMenuItem(R.id.menuNewMessage);
        assertEquals(own, next().getStringExtra("address"));
    }

    @Test public void chanLabelAndSubscription() {
        yes(DialogCreateChan.createLabelDialog(), "general");
        MainActivity.handler.sendEmptyMessage(21);
        idle();
        assertEquals("Chan:\"general\"|", rows(R.id.listAddresses));
        ListView l = main.findViewById(R.id.listAddresses);
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialogTextLabel)).setText("Friends");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Friends|", rows(R.id.listAddresses));
        yes(DialogLabelAddress.createAddBroadcast("", "", new String[0]), CHAN);
        assertArrayEquals(new String[] {CHAN}, BMPrivateData.getSubscribed());
    }

    ViewMessageActivity compose(String to, String title) {
        ViewMessageActivity v = Robolectric.buildActivity(ViewMessageActivity.class,
                new Intent().putExtra("type", "send").putExtra("address", CHAN)).setup().get();
        idle();
        ((EditText) v.findViewById(R.id.addressTo)).setText(to);
        ((EditText) v.findViewById(R.id.titleSendMessage)).setText(title);
        return v;
    }

    void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void composeSendsBroadcastsAndSavesDraft() {
        ViewMessageActivity v = compose(CHAN, "Hi");
        EditText to = v.findViewById(R.id.addressTo);
        android.view.MenuItem send = ((Toolbar) v.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.sendMessageSend);
        assertTrue(send.isVisible());
        for (String s : new String[] {"", "Subs", "BM-2cW67"}) {
            to.setText(s);
            assertFalse(s, send.isVisible());
        }
        to.setText(CHAN);
        shadowOf(v).clickMenuItem(R.id.sendMessageSend);
        yes();
        assertTrue(v.isFinishing());
        v = compose(main.getString(R.string.label_subscription), "News");
        shadowOf(v).clickMenuItem(R.id.sendMessageSend);
        yes();
        compose("", "Later").onBackPressed();
        yes();
        BMMessage[] m = BMPrivateData.getMessages();
        assertEquals(3, m.length);
        assertEquals(1200, m[0].getStatus());
        assertEquals("SUBSCRIPTION", m[1].getAddressTo());
        assertEquals(1105, m[2].getStatus());
        assertEquals(CHAN, m[2].getAddressTo());
        assertEquals("Hi", m[2].getTitle());
        MainActivity.handler.sendEmptyMessage(20);
        idle();
        assertEquals(": Later (draft)|Subscription: News (sending)|" + CHAN + ": Hi (sending)|", rows(R.id.listMessages));
        ListView l = main.findViewById(R.id.listMessages);
        for (int i = 0; i < 3; i += 2) {
            l.performItemClick(null, i, 0);
            Intent n = next();
            assertEquals(m[i].getId(), n.getLongExtra("id", -1));
            assertEquals(i == 0 ? "send" : "view", n.getStringExtra("type"));
        }
    }

    @Test public void logScreenShowsLines() {
        BMLog.LogD("AppTest", "hello log");
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = ((TextView) a.findViewById(R.id.textLog)).getText().toString();
        assertTrue(text, text.startsWith("Pechkin\n") && text.contains("hello log"));
    }

    @Test public void exportThenImportKeepsAddresses() throws Exception {
        String keys = "privsigningkey = 5Jnbdwc4u4DG9ipJxYLznXSvemkRFueQJNHujAQamtDDoX3N1eQ\n"
                + "privencryptionkey = 5JrDcFtQDv5ydcHRW6dfGUEvThoxCCLNEUaxQfy8LXXgTJzVAcq\n";
        try (FileWriter w = new FileWriter(new File(main.getFilesDir(), "keys.dat"))) {
            w.write("[bitmessagesettings]\nport = 8444\n[" + CHAN + "]\nlabel = general\nenabled = true\n" + keys
                    + "[BM-2cWy7cvHoq3f1rYMerRJp8PT653jjSuEdY]\n" + keys);
        }
        yes(DialogOpenFile.createImportDialog(main), null);
        assertEquals(1, BMPrivateData.getCountBMAddress());
        assertEquals("general", BMPrivateData.getName(CHAN));
        BMPrivateData.addBMAddress(new BMAddressUtils().createAddress());
        String[] before = {BMPrivateData.getBMAddress(0).getAddress(), BMPrivateData.getBMAddress(1).getAddress()};
        yes(DialogOpenFile.createExportDialog(main), null);
        BMConfig.setDir(dir.newFolder().getPath());
        BMPrivateData.init();
        yes(DialogOpenFile.createImportDialog(main), null);
        assertArrayEquals(before, new String[] {BMPrivateData.getBMAddress(0).getAddress(), BMPrivateData.getBMAddress(1).getAddress()});
        assertEquals("general", BMPrivateData.getName(CHAN));
        assertEquals(2, BMPrivateData.getCountBMAddress());
    }
}
