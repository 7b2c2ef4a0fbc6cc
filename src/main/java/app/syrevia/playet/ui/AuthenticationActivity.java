/*
 * Shows a single guided-step screen that asks the user to check a phone and follow the
 * verification steps. The activity adds the step fragment as its root only on a fresh start, since
 * a recreated activity brings the fragment back itself. The fragment supplies the theme, the
 * guidance text and icon, and three actions. Clicking the action with id 2 shows a short toast and
 * closes the activity after its transition; the other two actions get no click handling here.
 */
package app.syrevia.playet.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.syrevia.playet.R;

import java.util.List;

public class AuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot( this, new AuthenticationFragment(), android.R.id.content );
        }
    }

    public static class AuthenticationFragment
            extends GuidedStepFragment {

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Authenticator_Guidance_Last_Page;
        }

        @Override
        public void onCreateActions(List actions, Bundle savedInstanceState) {
            GuidedAction cont = (new GuidedAction.Builder()).title(getString(R.string.continue_code_entry)).descriptionEditable(true).build();

            // Its description is edited as hidden password text, while the continue action's
            // description takes default text input.
            GuidedAction cancel = (new GuidedAction.Builder())
                    .title(getString(R.string.cancel_sign_in)).descriptionEditable(true)
                    .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).build();

            // Only this action has id 2, the one onGuidedActionClicked reacts to.
            GuidedAction toolbox =
                    (new GuidedAction.Builder()).id(2L).title(getString(R.string.recommended_apps)).build();

            actions.add(cont);
            actions.add(cancel);
            actions.add(toolbox);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.next_check_phone);
            String description = getString(R.string.follow_instructions_verify);
            Drawable icon = this.getActivity().getDrawable(R.drawable.tv_checking);
            // The breadcrumb is empty; the title, description and icon come from resources.
            return new GuidanceStylist.Guidance(title, description, "", icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 2L) {
                // Finishing after the transition lets the exit transition play before the activity
                // closes.
                Toast.makeText(this.getActivity(), "Welcome!", Toast.LENGTH_SHORT).show();
                this.getActivity().finishAfterTransition();
            }

        }
    }
}
