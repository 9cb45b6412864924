/*
 * Shows the program name followed by every line of the BMLog journal in one text view, with a menu
 * whose single button returns to the previous screen.
 */
package pro.valrolin.pechkin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import pro.valrolin.Bitmessage.BMLog;

/**
 * Журнал программы
 */
public class AboutActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar(findViewById(R.id.toolbarAbout));
        StringBuilder text = new StringBuilder(getString(R.string.app_name));
        for (String line : BMLog.getLog()) text.append('\n').append(line);
        ((TextView) findViewById(R.id.textLog)).setText(text);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_simple, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The back action runs, and the item still goes on to the default handling.
        if (item.getItemId() == R.id.buttonReturnHome) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
