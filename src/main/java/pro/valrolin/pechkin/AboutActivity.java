package pro.valrolin.pechkin;

import android.support.v7.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
}
