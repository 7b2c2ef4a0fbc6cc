/*
 * Hosts a PlaybackFragment, found by tag in onCreate, and turns remote, gamepad and analog trigger
 * input into calls on it; the other public methods pass straight through to the same fragment. Key
 * events go through dispatchKeyEvent, then onKeyDown and onKeyLongPress, and trigger axes arrive
 * in onGenericMotionEvent. On back it returns the playback position and total length to the caller
 * as the activity result. A long press of back opens SettingsActivity, and onResume then clears
 * the pending-action flag that the long press set on the fragment.
 */
package app.syrevia.playet.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.syrevia.playet.R;

public class PlaybackActivity extends base.BaseActivity {

    /**
     * Stays null if the tagged fragment is not a PlaybackFragment; only onKeyLongPress and
     * onResume check for null before using it.
     */
    private PlaybackFragment playbackFragment;
    /**
     * Latch for the analog triggers. It is set when a trigger crosses 0.5, so a held trigger gives
     * one jump, and it is cleared only once both triggers fall below 0.45.
     */
    private boolean stickPressed = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.playback_fragment_tag));
        if (fragment instanceof PlaybackFragment)
            playbackFragment = (PlaybackFragment) fragment;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 are consumed here. L2 and R2 call the same jump methods but still fall through
        // to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            playbackFragment.jumpForward();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            playbackFragment.jumpBack();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            playbackFragment.jumpForward();
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            playbackFragment.jumpBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void openSubtitlePicker() {
        playbackFragment.openSubtitlePicker();
    }

    public void cycleResizeMode() {
        playbackFragment.cycleResizeMode();
    }

    public void openAudioTrackPicker() {
        playbackFragment.openAudioTrackPicker();
    }

    public void setControlsLocked(boolean locked) {
        playbackFragment.setControlsLocked(locked);
    }

    public void showVideoInfo(){
        playbackFragment.showVideoInfo();
    }

    /**
     * Set by any long press and read in onResume, which clears it and the fragment's
     * pending-action flag.
     */
    private boolean longPressed = false;
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        longPressed = true;

        if(playbackFragment != null)
            playbackFragment.setActionPending(true);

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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only ACTION_DOWN events act. Rewind and fast-forward are consumed here; center, right
        // and left call the fragment and are still dispatched by super.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN){
            playbackFragment.showControls();
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND && event.getAction() == KeyEvent.ACTION_DOWN) {
            playbackFragment.rewind();
            return true;
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && event.getAction() == KeyEvent.ACTION_DOWN) {
            playbackFragment.fastForward();
            return true;
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            playbackFragment.stepForward();
        }
        else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            playbackFragment.stepBack();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        float rTrig = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        float lTrig = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);

        // The gap between 0.5 and 0.45 stops jitter from repeating a jump: a trigger resting at
        // 0.48 neither fires again nor resets the latch.
        if(lTrig > 0.5f && !stickPressed){
            playbackFragment.jumpForward();
            stickPressed = true;
        }
        else if(rTrig > 0.5f && !stickPressed){
            playbackFragment.jumpBack();
            stickPressed = true;
        }
        else if(lTrig < 0.45f && rTrig < 0.45f){
            stickPressed = false;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {

        // If reading the position or duration throws, the result is RESULT_CANCELED with an empty
        // intent. setExiting runs before super.onBackPressed closes the activity.
        Intent output = new Intent();

        try {
            output.putExtra("videoProgress", playbackFragment.getPosition());
            output.putExtra("totalLength", playbackFragment.getDuration());
            setResult(Activity.RESULT_OK, output);
        } catch (Exception ignored) {
            setResult(Activity.RESULT_CANCELED, output);
        }
        playbackFragment.setExiting(true);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(longPressed){
            longPressed = false;
            if(playbackFragment != null)
                playbackFragment.setActionPending(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Calling finish here ends the activity whenever it stops being visible, instead of
        // keeping it on the back stack. Clearing the flag lets the screen turn off again.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }
}
