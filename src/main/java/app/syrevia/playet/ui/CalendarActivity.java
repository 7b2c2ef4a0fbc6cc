package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import app.syrevia.playet.R;

import base.BaseActivity;

/**
 * Hosts the calendar and moves its selection by date on left and right presses.
 */
public class CalendarActivity extends BaseActivity {

    private CalendarFragment calendarFragment = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The date jump runs before the normal dispatch, so it happens before focus moves. Only
        // key-down events jump, so each auto-repeated key-down jumps again and key-up does
        // nothing.
        if (calendarFragment != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    calendarFragment.selectNextDate();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    calendarFragment.selectPreviousDate();
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar);

        // The lookup must follow setContentView; if no matching fragment is found, the key
        // handling above is skipped.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_calendar));
        if (frag instanceof CalendarFragment) {
            calendarFragment = (CalendarFragment) frag;
        }
    }



    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back opens settings, and the event still goes on to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
