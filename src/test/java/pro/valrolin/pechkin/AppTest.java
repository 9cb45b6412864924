/*
 * Drives the Pechkin screens under Robolectric on top of a real Bitmessage store kept in a
 * temporary folder. Each test points BMConfig there, initialises BMPrivateData and starts
 * MainActivity. The helpers act as a user would: open clicks a menu item and reports the activity
 * it started, yes confirms the newest dialog (optionally after typing into its text field), and
 * rows refreshes a list and reads it back as text. The tests cover start-up, composing, drafts and
 * broadcasts, the log screen, chan creation, renaming, and key export and import.
 */
package pro.valrolin.pechkin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import pro.valrolin.Bitmessage.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The address createChan gives for "general"; the chan dialog test expects the same string to
     * show in the dialog.
     */
    static final String CHAN = "BM-2cW67GEKkHGonXKZLCzouLLxnLym3azS8r";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    MainActivity main;

    @Before public void setUp() {
        BMConfig.setDir(dir.getRoot().getPath());
        BMPrivateData.init();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void idle() {
        // Runs everything queued on the main looper, so posted list updates and dialog shows take
        // effect before the test reads the views.
        ShadowLooper.idleMainLooper();
    }

    void yes(String text) {
        // Idles first so that a dialog just requested is actually showing. android.R.id.button1 is
        // the dialog's positive button, and the second idle lets the work its click posts finish.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(R.id.dialogTextLabel)).setText(text);
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    void yes(DialogFragment f, String text) {
        // Shows the fragment under tag "d", then confirms it through the other yes.
        f.show(main.getFragmentManager(), "d");
        yes(text);
    }

    String rows(int list) {
        // The list is refreshed through ActivityUpdateGui before it is read, for the address list
        // as well as the message list.
        new ActivityUpdateGui().updateMessageList();
        idle();
        ListView l = main.findViewById(list);
        String s = "";
        // Appends each row's toString followed by "|", so rows a and b give "a|b|" and an empty
        // list gives "".
        for (int i = 0; i < l.getCount(); i++) s += l.getItemAtPosition(i) + "|";
        return s;
    }

    String open(int item) {
        shadowOf(main).clickMenuItem(item);
        Intent i = shadowOf(main).getNextStartedActivity();
        // Returns the short class name plus the "address" extra, so an intent without that extra
        // gives, for example, ".SettingActivitynull". Returns null when the item started no
        // activity.
        return i == null ? null : i.getComponent().getShortClassName() + i.getStringExtra("address");
    }

    @Test public void startsAndMenuOpensEachScreen() {
        // Setting up MainActivity is expected to start PechkinService.
        assertEquals(".PechkinService", shadowOf(main.getApplication()).getNextStartedService().getComponent().getShortClassName());
        assertEquals(".SettingActivitynull", open(R.id.menuSettings));
        assertEquals(".ActivityViewInfoBitmessagenull", open(R.id.menuInfo));
        // The subscribe item opens a dialog instead of an activity; confirming it with the chan
        // address subscribes to that address.
        assertNull(open(R.id.menuSubscribe));
        yes(CHAN);
        assertArrayEquals(new String[] {CHAN}, BMPrivateData.getSubscribed());
        // Delivers a result from SettingActivity with request code 25 and no data; after that the
        // test expects one own address in the store.
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), 25, null);
        String own = BMPrivateData.getBMAddress(0).getAddress();
        assertEquals(own + "|", rows(R.id.listAddresses));
        assertEquals(".ViewMessageActivity" + own, open(R.id.menuNewMessage));
    }

    /**
     * Opens a compose screen and fills in recipient and title. It then leaves either with back
     * (back true) or with the send menu item; both paths end in a dialog, which is then confirmed.
     */
    ViewMessageActivity send(String to, String title, boolean back) {
        ViewMessageActivity v = Robolectric.buildActivity(ViewMessageActivity.class,
                new Intent().putExtra("type", "send")).setup().get();
        ((EditText) v.findViewById(R.id.addressTo)).setText(to);
        ((EditText) v.findViewById(R.id.titleSendMessage)).setText(title);
        if (back) v.onBackPressed();
        else shadowOf(v).clickMenuItem(R.id.sendMessageSend);
        yes(null);
        return v;
    }

    @Test public void composeSendsBroadcastsAndSavesDraft() {
        send(CHAN, "Hi", false);
        // Using the localized subscription label as the recipient sends the message as a
        // broadcast.
        send(main.getString(R.string.label_subscription), "News", false);
        // Leaving with back and no recipient keeps the message as a draft.
        ViewMessageActivity v = send("", "Later", true);
        // Rows run newest first, each showing recipient, title and state.
        assertEquals(": Later (draft)|Subscription: News (sending)|" + CHAN + ": Hi (sending)|", rows(R.id.listMessages));
        BMMessage[] m = BMPrivateData.getMessages();
        ListView l = main.findViewById(R.id.listMessages);
        // Row 0 (the draft) reopens for editing as "send", while row 2 (the sent message) opens as
        // "view". The list order is expected to match getMessages.
        for (int i : new int[] {0, 2}) {
            l.performItemClick(null, i, 0);
            Intent n = shadowOf(main).getNextStartedActivity();
            assertEquals((i == 0 ? "send" : "view") + m[i].getId(), n.getStringExtra("type") + n.getLongExtra("id", -1));
        }
        for (String s : new String[] {CHAN, "", "Subs"}) {
            ((EditText) v.findViewById(R.id.addressTo)).setText(s);
            // The send item is visible only for a complete address. s == CHAN compares references,
            // which is exact here because the loop's chan string is the CHAN constant itself.
            assertEquals(s == CHAN, ((Toolbar) v.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.sendMessageSend).isVisible());
        }
        v = Robolectric.buildActivity(ViewMessageActivity.class, new Intent().putExtra("type", "send")).setup().get();
        ClipboardManager c = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting with an empty clipboard must not fail. Only the second paste, of a raw URI clip,
        // must reach the focused recipient field.
        c.clearPrimaryClip();
        shadowOf(v).setCurrentFocus(v.findViewById(R.id.addressTo));
        shadowOf(v).clickMenuItem(R.id.menuItemPasteData);
        c.setPrimaryClip(ClipData.newRawUri("", Uri.parse("x:y")));
        shadowOf(v).clickMenuItem(R.id.menuItemPasteData);
        assertTrue(((EditText) v.findViewById(R.id.addressTo)).getText().toString().contains("x:y"));
    }

    @Test public void logScreenShowsLines() {
        BMLog.LogD("AppTest", "hello");
        TextView t = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.textLog);
        // The log view starts with a "Pechkin" line, then any number of lines, and ends with the
        // entry in the form level/tag: text.
        assertTrue((t.getText() + "").matches("Pechkin\n(.+\n)*D/AppTest: hello"));
    }

    @Test public void chanAndLabelShowAndSurviveExportImport() throws Exception {
        DialogCreateChan.createChanDialog().show(main.getFragmentManager(), "d");
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The create button starts disabled. After typing "g", clearing it and typing "general",
        // it must be enabled and the dialog must show the chan's address.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        for (String s : new String[] {"g", "", "general"}) ((EditText) d.findViewById(R.id.dialogTextLabel)).setText(s);
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(CHAN, ((TextView) d.findViewById(R.id.dialogTextAddress)).getText() + "");
        yes(null);
        // The chan name must not show up in the log.
        assertFalse(String.join("", BMLog.getLog()).contains("general"));
        assertEquals("Chan:\"general\"|", rows(R.id.listAddresses));
        ListView l = main.findViewById(R.id.listAddresses);
        // A long click on the first address opens the rename dialog, which is then confirmed with
        // "Friends".
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        yes("Friends");
        assertEquals("Friends|", rows(R.id.listAddresses));
        yes(DialogOpenFile.createExportDialog(main), null);
        // keys.dat gets one section per address, holding its label and both keys in WIF: the same
        // strings that BMCoreTest checks.
        assertEquals("[" + CHAN + "]\nlabel = Friends\n"
                + "privsigningkey = 5Jnbdwc4u4DG9ipJxYLznXSvemkRFueQJNHujAQamtDDoX3N1eQ\n"
                + "privencryptionkey = 5JrDcFtQDv5ydcHRW6dfGUEvThoxCCLNEUaxQfy8LXXgTJzVAcq\n\n",
                new String(Files.readAllBytes(main.getFileStreamPath("keys.dat").toPath())));
        // Switching to a new empty folder and re-initialising empties the store, so the row shown
        // after the import comes only from keys.dat.
        BMConfig.setDir(dir.newFolder().getPath());
        BMPrivateData.init();
        yes(DialogOpenFile.createImportDialog(main), null);
        assertEquals("Friends|", rows(R.id.listAddresses));
    }
}
