/*
 * Hosts the screen for a single list. It sets its layout on a black window background and rewrites
 * touch events so that a drag keeps the x of its initial touch, allowing only vertical scrolling.
 * A long press of Back opens settings with a scene transition. The five static strings are the
 * intent extra keys the list fragment reads: name, id, type, sort field and sort order.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityOptionsCompat;

import app.syrevia.playet.R;

import base.BaseActivity;

public class TraktListActivity extends BaseActivity {

    public static String listNameExtra = "listName";
    public static String listIdExtra = "listId";
    public static String listTypeExtra = "listType";
    public static String sortByExtra = "sortBy";
    public static String sortOrderExtra = "sortOrder";

    /**
     * Position of the last ACTION_DOWN; moved notes whether a move followed it, so only dragged
     * gestures have their UP rewritten.
     */
    private float downY = 0f;
    private float downX = 0f;
    private boolean moved = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = motionEvent.getY();
                downX = motionEvent.getX();
                moved = false;
                return super.dispatchTouchEvent(motionEvent);
            case MotionEvent.ACTION_MOVE:
                moved = true;
                // A zero downY counts as no recorded down; the first move records its own position
                // and is dispatched unchanged.
                if (downY == 0f) {
                    downY = motionEvent.getY();
                    downX = motionEvent.getX();
                    return super.dispatchTouchEvent(motionEvent);
                }
                // Allow vertical scrolling but lock horizontal scrolling
                motionEvent.setLocation(downX, motionEvent.getY());
                return super.dispatchTouchEvent(motionEvent);
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Pins the UP to the drag's x; for example, down at x 300 and up at x 500 is
                    // delivered at x 300 with its own y.
                    motionEvent.setLocation(downX, motionEvent.getY());
                    moved = false;
                }
                return super.dispatchTouchEvent(motionEvent);
            default:
                return super.dispatchTouchEvent(motionEvent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trakt_list_activity);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Settings starts on a long press of Back, and the value returned is always super's
        // result.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    Intent intent = new Intent(this, SettingsActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle();
                    startActivity(intent, bundle);
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
