/*
 * Main screen that lists messages, newest first, and addresses, own ones first. It starts
 * PechkinService, and other code refreshes it through the static handler, which acts on the
 * activity last stored in instance. The messages array and the addresses list are kept in the same
 * order as the rows shown, so a clicked position maps straight back to its message or address.
 * Tapping a message opens it, tapping an address starts a new message to it, and a long press
 * edits its label.
 */
package pro.valrolin.pechkin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import pro.valrolin.Bitmessage.BMAddressUtils;
import pro.valrolin.Bitmessage.BMMessage;
import pro.valrolin.Bitmessage.BMPrivateData;

/**
 * Главный экран: список сообщений и список адресов
 */
public class MainActivity extends AppCompatActivity implements PechkinConstant {
    private static MainActivity instance;
    /** 20 - обновить сообщения, 21 - адреса, 30 - мало памяти */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            if (instance == null) return;
            if (msg.what == 20) instance.showMessages();
            if (msg.what == 21) instance.showAddresses();
            if (msg.what == 30) Toast.makeText(instance, R.string.label_low_memory, Toast.LENGTH_LONG).show();
        }
    };
    private BMMessage[] messages = new BMMessage[0];
    private final ArrayList<String> addresses = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbarMain));
        instance = this;
        // Starting a service that is already running does not create a second instance, so this
        // can run on every creation of the screen.
        startService(new Intent(this, PechkinService.class));
        ListView list = findViewById(R.id.listMessages);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BMMessage msg = messages[position];
                startActivity(new Intent(MainActivity.this, ViewMessageActivity.class).putExtra("id", msg.getId())
                        .putExtra("type", msg.getStatus() == 1200 ? "send" : "view"));
            }
        });
        list = findViewById(R.id.listAddresses);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                compose(addresses.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String address = addresses.get(position);
                DialogLabelAddress.createLabelDialog(BMPrivateData.getName(address), address, BMPrivateData.getNames())
                        .show(getFragmentManager(), "label");
                return true;
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Both lists are reloaded on each return, so changes made on other screens show up.
        showMessages();
        showAddresses();
    }

    private void compose(String address) {
        startActivity(new Intent(this, ViewMessageActivity.class).putExtra("type", "send").putExtra("address", address));
    }

    private void showMessages() {
        messages = BMPrivateData.getMessages();
        ArrayList<String> rows = new ArrayList<>();
        for (BMMessage msg : messages) {
            // Received messages, status 1000, show the sender; all others show the recipient. The
            // special recipient SUBSCRIPTION is shown with a localized label instead of being
            // looked up in the book.
            String other = msg.getStatus() == 1000 ? msg.getAddressFrom() : msg.getAddressTo();
            other = "SUBSCRIPTION".equals(other) ? getString(R.string.label_subscription) : BMPrivateData.getName(other);
            rows.add(other + ": " + msg.getTitle() + " (" + status(msg.getStatus()) + ")");
        }
        show(R.id.listMessages, rows);
    }

    /**
     * Maps the status codes used here to short English words; an unknown code is shown as its
     * number.
     */
    private static String status(int status) {
        switch (status) {
            case 1000: return "received";
            case 1105: return "sending";
            case 1103: return "sent";
            case 1104: return "delivered";
            case 1200: return "draft";
        }
        return String.valueOf(status);
    }

    private void showAddresses() {
        // Own addresses come first in stored order, then book entries not already listed.
        // getAddress resolves a label to its first matching entry, so when two book entries share
        // one label, both resolve to the first address and only that one is listed.
        addresses.clear();
        for (int i = 0; i < BMPrivateData.getCountBMAddress(); i++) {
            addresses.add(BMPrivateData.getBMAddress(i).getAddress());
        }
        for (String name : BMPrivateData.getNames()) {
            String address = BMPrivateData.getAddress(name);
            if (!addresses.contains(address)) addresses.add(address);
        }
        ArrayList<String> rows = new ArrayList<>();
        // Each row shows the label when there is one, otherwise the raw address.
        for (String address : addresses) rows.add(BMPrivateData.getName(address));
        show(R.id.listAddresses, rows);
    }

    private void show(int list, ArrayList<String> rows) {
        ((ListView) findViewById(list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /** Подпись адреса в адресной книге (DialogLabelAddress) */
    public void setAddressBook(String address, String label) {
        BMPrivateData.addOrChangeAddressbok(address, label);
        // Messages are redrawn too, because their rows show labels.
        showAddresses();
        showMessages();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; only the result code matters. addBMAddress also calls
        // BMProcessObject.update, so processing picks up the new address.
        if (resultCode == RESULT_NEW_ADDRESS) {
            BMPrivateData.addBMAddress(new BMAddressUtils().createAddress());
            showAddresses();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuNewMessage)
            compose(BMPrivateData.getCountBMAddress() > 0 ? BMPrivateData.getBMAddress(0).getAddress() : "");
        if (id == R.id.menuSettings) startActivityForResult(new Intent(this, SettingActivity.class), 0);
        if (id == R.id.menuInfo) startActivity(new Intent(this, ActivityViewInfoBitmessage.class));
        if (id == R.id.menuSubscribe)
            DialogLabelAddress.createAddBroadcast("", "", BMPrivateData.getNames()).show(getFragmentManager(), "broadcast");
        return super.onOptionsItemSelected(item);
    }
}
