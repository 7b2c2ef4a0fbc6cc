package app.syrevia.playet.ui;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;

public class SettingsActivity extends FragmentActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    /**
     * onPause is called on the UI thread before a previous
     * activity is resumed.
     */
    @Override
    protected void onPause() {
        // Starts an async license refresh every time settings leaves the foreground, before
        // super.onPause().
        WeydGlobals.refreshLicenseAsync();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
