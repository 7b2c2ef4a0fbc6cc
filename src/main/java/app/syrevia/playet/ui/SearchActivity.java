/*
 * Hosts the search fragment from its layout and adapts the search key, left key and back key to
 * that fragment's state. A long press of back opens SettingsActivity with a scene transition.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.syrevia.playet.R;

public class SearchActivity extends base.BaseActivity {
    private SearchFragment searchFragment;
    public static String IS_TOUCH_EXTRA = "isTouch";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onSearchRequested() {
        // With result rows shown, the search key opens a new SearchActivity; otherwise it starts
        // voice recognition. It always returns true, so the default search handling never runs.
        if (searchFragment.hasResultRows()) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            searchFragment.startRecognition();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Left with no result rows moves focus to the search bar, and the event still reaches
        // super.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if(!searchFragment.hasResultRows()){
                searchFragment.focusSearchBar();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // Back is swallowed while searchBarFocused is true, which the fragment sets from the text
        // field's focus and from keyboard visibility.
        if(!searchFragment.isSearchBarFocused())
            super.onBackPressed();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    this.startActivity(intent, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                }
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }
}
