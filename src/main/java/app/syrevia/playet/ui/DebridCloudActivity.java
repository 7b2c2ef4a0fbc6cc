/*
 * Shows the debrid cloud layout. A long press on back opens the settings screen with a scene
 * transition, and every long press still passes to the base class handler.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.syrevia.playet.R;
import base.BaseActivity;

public class DebridCloudActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debrid_cloud);

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        //a long press on back opens the settings
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            startActivity(new Intent(this, SettingsActivity.class), androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        }
        // The base handler's return value decides whether the long press counts as consumed.
        return super.onKeyLongPress(keyCode, event);
    }

}
