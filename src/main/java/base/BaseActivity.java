package base;

import androidx.fragment.app.FragmentActivity;

/**
 * Common superclass of the app's full-screen activities: a FragmentActivity, so each can host
 * androidx (leanback) fragments. Subclasses do their own key handling.
 */
public class BaseActivity extends FragmentActivity {
}
