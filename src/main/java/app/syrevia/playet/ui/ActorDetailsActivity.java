/*
 * Hosts the actor details fragment and routes the back key through its state. onCreate finds the
 * fragment by its tag once the layout is set. onBackPressed asks the fragment first whether its
 * overview is expanded and collapses it instead of leaving. A long press of back opens the
 * settings screen.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import app.syrevia.playet.R;

import base.BaseActivity;

public class ActorDetailsActivity extends BaseActivity {

    private ActorDetailsFragment actorFragment = null;

    @Override
    public void onBackPressed() {

        // An expanded overview is collapsed and the screen stays; every other case finishes
        // through the base class.
        if (actorFragment.isHeaderExpanded()) {
            actorFragment.restoreDetails();
        } else if (actorFragment.getVerticalGridView().isInTouchMode() || actorFragment.isFirstRowFocused()) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.actor_details);

        // A fragment under that tag of any other type leaves the field null.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_actor_details));
        if (frag instanceof ActorDetailsFragment) {
            actorFragment = (ActorDetailsFragment) frag;
        }
    }



    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
