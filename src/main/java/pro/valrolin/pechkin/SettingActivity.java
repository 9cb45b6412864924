/*
 * Shows the settings screen: buttons that hand back a new-address request, open dialogs for
 * creating a chan or for importing and exporting keys, or open AboutActivity, plus two switches
 * kept in the private "Pechkin" SharedPreferences file. Each switch reads its stored flag when the
 * screen is created, and every toggle commits the new value before sending a message code to
 * PechkinService.handler. The caller gets RESULT_CANCELED unless the new-address button is used.
 * onPause finishes the activity, so this screen does not survive going to the background.
 */
package pro.valrolin.pechkin;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import pro.valrolin.Bitmessage.BMUtils;

/**
 * Настройки программы
 */

public class SettingActivity extends AppCompatActivity implements PechkinConstant {

   private Intent intent;
   Button createChan;
   Button newAddress;
   /**
    * These switch keys are the SharedPreferences keys in the "Pechkin" file, so renaming
    * either one drops the value already stored.
    */
   public static final String labelConnect = "flagConnect";
   public static final String labelOnlyWifi = "flagConnectOnlyWifi";

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_setting);
      Toolbar toolbar = findViewById(R.id.toolbarSettings);
      setSupportActionBar(toolbar);
      newAddress = findViewById(R.id.buttonCreateNewAddress);
      newAddress.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // The caller reads RESULT_NEW_ADDRESS as "create a new address". Any other way of leaving
            // this screen keeps the RESULT_CANCELED set at the end of onCreate.
            setResult(RESULT_NEW_ADDRESS);
            finish();
         }
      });
      createChan = findViewById(R.id.buttonCreateChan);
      createChan.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            DialogFragment chanDialog = DialogCreateChan.createChanDialog();
            // The string is the tag the fragment manager stores with the dialog, not text shown to
            // the user; the import and export dialogs share the tag "chosen path".
            chanDialog.show(getFragmentManager(), "labeled address");
         }
      });
      utils = new BMUtils();
      Button impKey = findViewById(R.id.buttonImportAddress);
      impKey.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            DialogOpenFile dialog = DialogOpenFile.createImportDialog(getApplicationContext());
            dialog.show(getFragmentManager(), "chosen path");
         }
      });
      Button expButton = findViewById(R.id.buttonExportKeys);
      expButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            DialogOpenFile openFile = DialogOpenFile.createExportDialog(getApplicationContext());
            openFile.show(getFragmentManager(), "chosen path");
         }
      });
      Button viewLog = findViewById(R.id.buttonViewLog);
      viewLog.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            startActivityForResult(new Intent(getBaseContext(), AboutActivity.class), 0);
         }
      });
      Switch switchConnect = findViewById(R.id.switchConect);
      final SharedPreferences sPref = getSharedPreferences("Pechkin", Context.MODE_PRIVATE);
      // When nothing is stored yet, the connect flag defaults to off and the Wi-Fi-only flag
      // defaults to on. These defaults only set the initial switch state and are not written back
      // until the user toggles a switch.
      boolean flagConnect = sPref.getBoolean(labelConnect, false);
      final boolean flagConnectOnlyWifi = sPref.getBoolean(labelOnlyWifi, true);
      // setChecked runs before the listener is attached, so restoring the saved state neither
      // saves it again nor messages the service.
      switchConnect.setChecked(flagConnect);
      switchConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor edit = sPref.edit();
            edit.putBoolean(labelConnect, isChecked);
            // commit writes synchronously, so the new flag is stored before the service is told
            // about the change.
            edit.commit();
            // If PechkinService.handler is null, the resulting NullPointerException is swallowed.
            // The preference still changes, but no message reaches the service.
            try {
               if (isChecked) {
                  PechkinService.handler.sendEmptyMessage(1);
               } else {
                  PechkinService.handler.sendEmptyMessage(0);
               }
            } catch (NullPointerException e) {}
            Log.d("Pechkin.Setting", "Connect " + isChecked);
            try {
               Thread.sleep(500);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

         }
      });
      Switch switchConnectOnlyWifi = findViewById(R.id.connectOnlyWifi);
      switchConnectOnlyWifi.setChecked(flagConnectOnlyWifi);
      switchConnectOnlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor edit = sPref.edit();
            edit.putBoolean(labelOnlyWifi, isChecked);
            edit.commit();
            try {
               if (isChecked) {
                  // The Wi-Fi-only switch uses its own pair of codes, 3 when on and 2 when off,
                  // and handles a null handler the same way as the connect switch.
                  PechkinService.handler.sendEmptyMessage(3);
               } else {
                  PechkinService.handler.sendEmptyMessage(2);
               }
            } catch (NullPointerException e) {}
            Log.d("Pechkin.Setting", "Connect only wifi " + isChecked);
            try {
               Thread.sleep(500);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      });
      // RESULT_CANCELED stays in place unless the new-address button replaces it.
      setResult(RESULT_CANCELED);
   }

   @Override public void onPause() {
      super.onPause();
      // Finishing on every pause closes the settings on any move away, including opening
      // AboutActivity, so backing out of that screen lands on the activity below.
      finish();
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_simple, menu);
      return true;
   }

   @Override public void onBackPressed() {
      super.onBackPressed();
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.buttonReturnHome) {
         // The home menu item behaves like Back, and the call still falls through to the
         // superclass handler.
         onBackPressed();
      }
      return super.onOptionsItemSelected(item);
   }

   BMUtils utils;

}
