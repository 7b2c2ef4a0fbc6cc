/*
 * Hosts the watchlist screen. It sets a layout and a gradient window background, and rewrites
 * touch events so that a drag keeps the x position of its initial touch, which lets content scroll
 * vertically but never sideways. A long press of Back opens settings with a scene transition. The
 * three static strings are the intent extra key and its two values, which the watchlist fragment
 * reads to choose TV or movie content.
 */
package app.syrevia.playet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityOptionsCompat;

import app.syrevia.playet.R;

import base.BaseActivity;

public class TraktActivity extends BaseActivity {

    public static String loadExtra = "load";
    public static String tvType = "tv";
    public static String movieType = "movie";

    /**
     * Position of the last ACTION_DOWN; moved records whether any ACTION_MOVE has arrived since
     * then.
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
                // A zero downY counts as no recorded down, so the first move stores its own
                // position and is passed on unchanged.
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
                    // A drag's final UP is pinned to the same x as its moves; for example, down at
                    // (300, 200) and up at (500, 600) is delivered as (300, 600).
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
        setContentView(R.layout.trakt_activity);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_bottom_gradient);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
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
