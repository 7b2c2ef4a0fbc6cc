/*
 * Shows the video details layout and then looks up the fragment that layout holds, using a tag
 * from string resources, keeping a typed reference to it. A long press of Back opens settings.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.syrevia.playet.R;

import base.BaseActivity;

/*
 * Details activity class that loads VideoDetailsFragment class
 */
public class VideoDetailsActivity extends BaseActivity {

    /**
     * Remains null when no fragment exists under the tag or it is not a VideoDetailsFragment, so
     * any code using it must check first.
     */
    private VideoDetailsFragment videoFragment;
    private boolean fragmentReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metauidetails_activity);
        // Bind to fragment
        FragmentManager fm = getSupportFragmentManager();
        // Runs after setContentView, since inflating the layout is what adds the tagged fragment.
        Fragment videoDetailsFragment = fm.findFragmentByTag(getString(R.string.videoFragmentTag));
        if (videoDetailsFragment instanceof VideoDetailsFragment){
            videoFragment = (VideoDetailsFragment) videoDetailsFragment;
        }
    }

    /**
     * Long-pressing Back opens settings with a scene transition and is reported as handled, so
     * Back's key-up does not finish this activity.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    Intent intent = new Intent(this, SettingsActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle();
                    startActivity(intent, bundle);
                    return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
