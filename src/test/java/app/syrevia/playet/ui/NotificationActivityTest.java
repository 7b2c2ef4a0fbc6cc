/*
 * Robolectric tests for NotificationActivity. Each test starts the activity with extras for the
 * title, the message, whether it may be dismissed and whether it fills the screen, then checks
 * which layout shows and how back behaves. A normal notice shows in a floating window; a
 * full-screen one uses its own layout sized to the display.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.syrevia.playet.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * setClass fills in the component on the caller's intent and keeps its extras; setup runs
     * create, start and resume.
     */
    private NotificationActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), NotificationActivity.class);
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndMessageAndCloses() {
        NotificationActivity activity = start(new Intent()
                .putExtra(NotificationActivity.EXTRA_DISPLAY_TITLE, "Notice")
                .putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, "Maintenance tonight"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notificationFullLayout).getVisibility());
        assertEquals("Notice", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Maintenance tonight", ((TextView) activity.findViewById(R.id.textBody)).getText().toString());
        // A floating window shows the notice as a dialog over whatever is beneath it.
        assertTrue("a dialog", activity.getWindow().isFloating());
        activity.onBackPressed();
        // Back dismisses a dismissible notice by finishing it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingTitleIsHidden() {
        NotificationActivity activity = start(new Intent()
                .putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, "Body only"));

        // With no title extra the title view is GONE, not just left empty.
        assertEquals(View.GONE, activity.findViewById(R.id.textTitle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textBody).getVisibility());
    }

    @Test
    public void fullScreenNotDismissibleBlocksBack() {
        NotificationActivity activity = start(new Intent()
                .putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, "Locked")
                .putExtra(NotificationActivity.EXTRA_DISMISSIBLE, false)
                .putExtra(NotificationActivity.EXTRA_FULL_SCREEN, true));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationFullLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notificationLayout).getVisibility());
        // In the full-screen layout the message is shown in textGroceries.
        assertEquals("Locked", ((TextView) activity.findViewById(R.id.textGroceries)).getText().toString());
        // It covers the whole screen.
        View full = activity.findViewById(R.id.notificationFullLayout);
        // The full-screen layout measures to the display's width and height in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, full.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, full.getHeight());
        activity.onBackPressed();
        // Not dismissible: back leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
