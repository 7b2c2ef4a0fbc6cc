/*
 * Robolectric checks that the sign-in guided step shows its title and three actions in a fixed
 * order, that "Continue" leaves the activity open, and that "Recommended apps" shows a "Welcome!"
 * toast and finishes the activity.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void showsStepsAndRecommendedAppsCloses() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // Runs the posted work from setup so the guided step fragment is attached before it is
        // looked up; without this the lookup can find no current step.
        ShadowLooper.idleMainLooper();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());

        assertEquals("Next, check your phone", step.getGuidanceStylist().getTitleView().getText().toString());
        List<GuidedAction> actions = step.getActions();
        assertEquals(3, actions.size());
        assertEquals("Continue", actions.get(0).getTitle().toString());
        assertEquals("Cancel sign in", actions.get(1).getTitle().toString());
        assertEquals("Recommended apps", actions.get(2).getTitle().toString());

        // Actions are clicked through the fragment's own handler, so the test relies on the action
        // order asserted above: index 0 is Continue and index 2 is Recommended apps.
        step.onGuidedActionClicked(actions.get(0));
        assertTrue(!activity.isFinishing());
        step.onGuidedActionClicked(actions.get(2));
        assertEquals("Welcome!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
