/*
 * Hosts a LinkResolveFragment that it receives through setFragment and forwards back presses and
 * long-press state to. Any long press sets the fragment's long-press flag, and a long press on
 * back also opens settings. The next onResume clears that flag.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.syrevia.playet.R;
import base.BaseActivity;

public class LinkResolveActivity extends BaseActivity {

    private LinkResolveFragment linkedFragment = null;

    /**
     * Records that the fragment was told about a long press, so that the next onResume can reset
     * it.
     */
    private boolean pendingLongPress = false;

    public void setFragment(LinkResolveFragment newFragment) {
        linkedFragment = newFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first, and then the default back behaviour still runs.
        if (linkedFragment!=null)       linkedFragment.handleBackPressed();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_resolve);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Any key's long press sets this, not only back.
        pendingLongPress = true;
        if (linkedFragment !=null)       linkedFragment.setLongPressActive(true);

        //a long press on back opens the settings
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            startActivity(new Intent(this, SettingsActivity.class), androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment's long-press flag is reset only when a long press set it, for example after
        // returning from settings.
        if (pendingLongPress) {
            pendingLongPress = false;

            if ( linkedFragment !=null) {

                linkedFragment.setLongPressActive(false);

            }

        }
    }

}
